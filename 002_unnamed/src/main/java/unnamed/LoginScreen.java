/*
 * Drives the login step: on construction it either restores a saved session or shows a
 * phone-and-password form. A stored login sets the cached device id, copies saved rule arrays into
 * AppConfig2 and reports success to the parent with onKey(0). Form commands are validated here and
 * handed to the LoginController created in the constructor. That controller's events come back
 * through onEvent, which pops the screens on success or shows the error text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class LoginScreen extends NavHandler {

    private LoginController controller;

    public LoginScreen(NavHandler parent) {
        super(parent);
        controller = new LoginController(this);
        loadSession();
    }

    private void loadSession() {
        Vector creds = null;
        // Any exception while reading the stored login is treated as no saved session, so the form
        // is shown instead.
        try {
            creds = PrefStore.getLoginInfo();
        } catch (Exception ignored) {
        }
        if (creds != null) {
            AppInfo.cachedDeviceId = (String) creds.elementAt(0);
            Vector rules = PrefStore.getRules();
            applyConfig(rules);
            if (parent != null) {
                parent.onKey(0);
            }
        } else {
            showScreen(0);
            NavHandler.refreshDisplay();
        }
    }

    /**
     * Expects the saved rules vector to hold int[] values at positions 1 and 2 and an int[][] at
     * position 4. A null vector leaves AppConfig2 untouched.
     */
    private static void applyConfig(Vector info) {
        if (info == null) {
            return;
        }
        Object unused = info.elementAt(1);
        Object unusedB = info.elementAt(2);
        AppConfig2.getInstance().ids = (int[]) info.elementAt(1);
        AppConfig2.getInstance().palette = (int[]) info.elementAt(2);
        AppConfig2.getInstance().gains = (int[][]) info.elementAt(4);
    }

    /**
     * Only id 0 builds a screen: the login form, with left command 7 and right command 4. Any
     * other id returns null.
     */
    public final Displayable createScreen(int id) {
        Displayable screenView = null;
        switch (id) {
            case 0:
                PagedMenuScreen screen = new PagedMenuScreen();
                screen.pendingCommandId = 0;
                screen.setTitle("登 录");
                screen.setLeftCommand(7);
                screen.setRightCommand(4);
                screen.commandListener = this;
                screen.addLine("请输入您的手机号码:", "", 1, 11);
                screen.addLine("密码(任意四位数字):", "", 1, 4);
                screen.showMessage("完成", 4);
                screenView = screen;
                break;
            default:
                break;
        }
        return screenView;
    }

    public final void dispatchAction(BaseScreen screen, int action) {
        if (screen == null) {
            return;
        }
        // Commands are routed by the screen's pendingCommandId, which createScreen sets to 0 for
        // the login form.
        switch (screen.pendingCommandId) {
            case 0:
                PagedMenuScreen form = (PagedMenuScreen) screen;
                switch (action) {
                    case 7:
                        parent.onKey(-7);
                        break;
                    case 4:
                    case 12:
                        String phone = null;
                        String code = null;
                        phone = form.getLabelAt(0);
                        code = form.getLabelAt(1);
                        long phoneNum = 0;
                        // The phone field must be exactly 11 characters and parse as a
                        // non-negative long. For example, '1380013800' fails the length test, and
                        // the 11-character '-1234567890' parses but is negative.
                        if (phone == null || phone.length() != 11) {
                            form.showText("输入有误.请重新输入十一位手机号码");
                            break;
                        }
                        try {
                            phoneNum = Long.parseLong(phone);
                            if (phoneNum < 0) {
                                form.showText("输入有误.请重新输入十一位手机号码");
                                return;
                            }
                        } catch (NumberFormatException nfe) {
                            form.showText("输入有误.请重新输入十一位手机号码");
                            break;
                        }
                        // The password is accepted when it is null or exactly four characters. The
                        // login then runs in the controller, and its outcome arrives through
                        // onEvent.
                        if (code == null || code.length() == 4) {
                            NavHandler.showToast("登录中...");
                            controller.startLogin(phone, code);
                        } else {
                            form.showText("输入有误.请重新输入四位数字密码");
                        }
                        break;
                    case 3:
                        controller.pause();
                        NavHandler.refreshView();
                        break;
                }
                break;
            default:
                break;
        }
    }

    public final void onEvent(ObjectCache source, int type) {
        // Events from any source other than this screen's own controller are ignored.
        if (source != controller) {
            return;
        }
        switch (type) {
            // Type 0 is a completed login: every screen is popped and the parent is told with
            // onKey(0), the same signal a restored session sends.
            case 0:
                popAll();
                parent.onKey(0);
                return;
            case -6:
                NavHandler.refreshView();
                ScreenStack.peekScreen();
                NavHandler.showToast("正在存储数据...");
                break;
            case 1:
                String msg = (String) controller.get(LoginController.errorMessageKey);
                // A missing or empty controller message falls back to a fixed English text, which
                // is shown on the top screen if one exists.
                if (msg == null || msg.length() == 0) {
                    msg = "Unable to login. Please try again.";
                }
                BaseScreen bs = (BaseScreen) ScreenStack.peekScreen();
                if (bs != null) {
                    bs.showText(msg);
                }
                break;
        }
    }
}
