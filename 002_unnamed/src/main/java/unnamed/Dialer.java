package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * The screen shown while the phone calls a number: the number with a back command, whose commands
 * go to the owner under screenId. The call itself is asked of the phone through ListCache, which
 * tells the owner (onHide) when the application comes back from it.
 */
public final class Dialer {
    private Dialer() {
    }

    public static Displayable createDialScreen(NavHandler owner, int screenId, String phone) {
        BaseScreen screen = AppInfo.createFormWithStyle(screenId, "\u62e8\u6253\u7535\u8bdd",
                "\u6b63\u5728\u62e8\u6253 " + phone, 45, 2, owner, null);
        ListCache.getInstance().dialPhone(owner, phone);
        return screen;
    }
}
