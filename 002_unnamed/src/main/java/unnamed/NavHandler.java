/*
 * Base for handlers that each own a run of screens on the shared ScreenStack. The screens are
 * built by the subclass's createScreen and counted in depth, so each handler pops only what it
 * pushed. One static lock serializes stack changes across all handlers, and static helpers forward
 * messages, dialogs and option lists to the top BaseScreen. Commands from screens arrive in
 * notifyCommand, which handles the home action itself and passes the rest to dispatchAction.
 * showNavMenu builds the action menu chosen by the static mode.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public abstract class NavHandler implements FrameCallback {
    /**
     * This is the handler whose screens replace the stack when the home action -211 arrives.
     */
    public static NavHandler instance = null;
    public NavHandler parent;
    /**
     * Selects the first entry of showNavMenu: values 1 to 6 pick a labeled action, 7 omits it, and
     * any other value acts like 1.
     */
    public static byte mode = 1;

    private static Object lock = new Object();
    /**
     * Counts the screens this handler has pushed and not yet removed.
     */
    public int depth = 0;

    public NavHandler(NavHandler parent) {
        this.parent = parent;
    }

    public static void refreshDisplay() {
        ScreenStack.refresh();
    }

    public static Displayable currentDisplayable() {
        return ScreenStack.peekScreen();
    }

    public final void showScreen(int screenId) {
        // popAll takes the lock on its own, so clearing and pushing are two separate locked steps.
        this.popAll();
        synchronized (lock) {
            Displayable screen;
            if ((screen = this.createScreen(screenId)) != null) {
                ScreenStack.push(screen);
                ++this.depth;
            }
        }
    }

    public final void popAll() {
        synchronized (lock) {
            // discardTop skips the overlay clearing that popScreen performs on the removed screen.
            while (this.depth > 0) {
                ScreenStack.discardTop();
                --this.depth;
            }
        }
    }

    public final void popOne() {
        synchronized (lock) {
            if (this.depth > 0) {
                ScreenStack.popScreen();
                --this.depth;
                // An alert left exposed by the pop is removed as well, and it does not count
                // against depth.
                if (ScreenStack.screenCount() > 0 &&
                    ScreenStack.peekScreen() instanceof AlertScreen) {
                    ScreenStack.popScreen();
                }
                // Leaving the last search screen forgets its root category and sends key -2 to the
                // parent handler.
                if (this.depth == 0 && this instanceof PoiSearchScreen) {
                    ((PoiSearchScreen) this).rootCategory = null;
                    if (this.parent != null) {
                        this.parent.onKey(-2);
                    }
                }
            }
        }
    }

    public final void popScreens(int count) {
        synchronized (lock) {
            // The loop stops early when the stack empties. Depth drops for each removed screen but
            // never below zero, so screens pushed by other handlers can be removed too.
            for (int i = 0; i < count && ScreenStack.screenCount() > 0; ++i) {
                ScreenStack.discardTop();
                if (this.depth > 0) {
                    --this.depth;
                }
            }
        }
    }

    public final void pushScreen(int screenId) {
        synchronized (lock) {
            Displayable screen;
            if ((screen = this.createScreen(screenId)) != null) {
                ScreenStack.push(screen);
                ++this.depth;
            }
        }
    }

    public static boolean handleResult(SettingsStore store) {
        if (store == null) {
            return false;
        } else {
            boolean ok = true;
            // An exception while reading ends the loop, and the status gathered so far is
            // returned.
            try {
                // The result list is stored under the key SettingsStore.defaultSize and must hold
                // TxNode entries.
                Vector vector = (Vector) store.get(SettingsStore.defaultSize);

                for (int i = 0; i < vector.size(); ++i) {
                    TxNode node = (TxNode) vector.elementAt(i);
                    // any result with status 47 or 58 makes the whole batch fail
                    ok = ok && node.getSecondValue() != 47 &&
                        node.getSecondValue() != 58;
                    String message = node.getMessage(0);
                    if (node.getSecondValue() == 58) {
                        // Status 58 also sets the flag that saves the list cache on exit.
                        ListCache.saveOnExit = true;
                    }

                    // Every node's message reaches the top screen, even after the batch has
                    // already failed.
                    sendMessage(message);
                }
            } catch (Exception ignored) {
            }

            return ok;
        }
    }

    public static void sendMessage(String text) {
        Displayable screen;
        // Nothing happens when the stack is empty or the top screen is not a BaseScreen.
        if ((screen = ScreenStack.peekScreen()) instanceof BaseScreen) {
            ((BaseScreen) screen).showText(text);
        }

    }

    public static void sendData(String title, int[] items, int[] ids, boolean flag) {
        Displayable screen;
        if ((screen = ScreenStack.peekScreen()) instanceof BaseScreen) {
            ((BaseScreen) screen).showOptions(title, items, ids, flag);
        }

    }

    public void onEvent(ObjectCache cache, int code) {
    }

    public void onKey(int keyCode) {
    }

    /**
     * A list of places found for a query (QueryThread, RemoteSearch); handlers that show such
     * lists override it (RouteNavigationPage).
     */
    public void onResults(Vector results, int type, boolean modeFlag, String key) {
    }

    public abstract Displayable createScreen(int screenId);

    public static void hideDialog() {
        dialogResult(0);
    }

    public static void dialogResult(int i) {
        BaseScreen screen;
        // The cast assumes the top screen is a BaseScreen or absent; with an empty stack nothing
        // happens.
        if ((screen = (BaseScreen) currentDisplayable()) != null) {
            screen.showMessageType(i);
        }

    }

    public static void showToast(String text) {
        showMessageBox(0, text, null);
    }

    public static void showImage(Image image) {
        showImage(0, image);
    }

    public static void showMessageBox(int type, String text, Image image) {
        BaseScreen screen;
        if ((screen = (BaseScreen) currentDisplayable()) != null) {
            screen.showMessageBox(type, text, image);
        }

    }

    public static void showImage(int type, Image image) {
        BaseScreen screen;
        if ((screen = (BaseScreen) currentDisplayable()) != null) {
            screen.showMessageBox(type, null, image);
        }

    }

    public static void refreshView() {
        BaseScreen screen;
        if ((screen = (BaseScreen) ScreenStack.peekScreen()) != null) {
            screen.hideMessage();
        }

    }

    public final void notifyCommand(BaseScreen screen, int actionId) {
        switch (actionId) {
            case -211:

                onShow();
                // The static instance, not this handler, receives the home screen -111 after
                // onShow.
                instance.showScreen(-111);
                refreshDisplay();
                break;
            default:
                dispatchAction(screen, actionId);
        }

    }

    public void onShow() {
    }

    public void onHide() {
    }

    public abstract void dispatchAction(BaseScreen screen, int i);

    /**
     * Entries are appended after the overlay panel is cleared, so their order is the menu order:
     * the mode entry, map view 209, details 237, an extra destination entry 239 in modes 1, 6 and
     * 7, and then home.
     */
    public static void showNavMenu(PagedMenuScreen screen) {
        SoftKeyBar menu;
        (menu = screen.getOverlay(true)).clearPanel();

        String label;
        switch (mode) {
            case 1:
                menu.showMessage("GPS导航", 235);
                break;
            case 2:
                menu.showMessage("设为参考点", 236);
                break;
            case 3:
                menu.showMessage("设为始发地", 210);
                break;
            case 4:
                menu.showMessage("设为途经点", 233);
                break;
            case 5:
                menu.showMessage("设为目的地", 207);
                break;
            case 6:
                menu.showMessage("设为家", 238);
                break;
            case 7:
                break;
            default:
                menu.showMessage("GPS导航", 235);
        }

        menu.showMessage("查看地图", 209);
        menu.showMessage("查看详情", 237);
        if (mode == 1 || mode == 6 || mode == 7) {
            menu.showMessage("设为目的地", 239);
        }
        // in mode 7 the home entry is an ordinary action; otherwise -211 is handled by handleAction
        if (mode == 7) {
            label = "返回首页";
            menu.showMessage(label, 211);
        } else {
            label = "返回首页";
            menu.showMessage(label, -211);
        }

        // Index 44 becomes both the menu default and the screen's right command.
        menu.defaultIndex = 44;
        ((BaseScreen) screen).setRightCommand(44);
    }
}
