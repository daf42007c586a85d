/*
 * Keeps a static stack of screens that are shown through one MainCanvas. The canvas is created on
 * the first refresh that finds a screen and is then made current on the stored Display. Callers
 * push and pop freely, but nothing changes on screen until refresh points the canvas at the new
 * top screen and stops repaint on the previous one. setDisplay must run before that first refresh.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ScreenStack {
    private static Stack screenStack = new Stack();
    private static Display display;
    /**
     * Holds the screen the canvas last showed; refresh compares against it to skip redundant
     * switches.
     */
    public static Displayable currentScreen = null;
    private static MainCanvas rootScreen = null;

    public static void setDisplay(Display newDisplay) {
        display = newDisplay;
    }

    public static Display getDisplay() {
        return display;
    }

    public static void refresh() {
        if (screenCount() != 0) {
            Displayable top;
            if ((top = peekScreen()) != currentScreen) {
                if (currentScreen != null &&
                    currentScreen instanceof BaseScreen) {
                    ((BaseScreen) currentScreen).disableRepaint();
                }

                if (top != null && top instanceof BaseScreen) {
                    ((BaseScreen) top).enableRepaint();
                }

                if (top != null) {
                    currentScreen = top;
                    if (rootScreen == null) {
                        rootScreen = new MainCanvas();
                        display.setCurrent(rootScreen);
                    }

                    // The top is cast to BaseScreen, so any other Displayable on top throws here.
                    rootScreen.setScreen((BaseScreen) top);
                }
            }
        }
    }

    public static void push(Displayable screen) {
        screenStack.push(screen);
    }

    /**
     * Unlike discardTop, this clears overlays on the removed BaseScreen before popping it.
     */
    public static Displayable popScreen() {
        if (screenCount() > 0) {
            Displayable top;
            if ((top = peekScreen()) != null &&
                top instanceof BaseScreen) {
                ((BaseScreen) top).clearOverlays();
            }

            return (Displayable) screenStack.pop();
        } else {
            return null;
        }
    }

    public static Displayable discardTop() {
        return screenCount() > 0
               ? (Displayable) screenStack.pop()
               : null;
    }

    public static Displayable peekScreen() {
        return screenCount() > 0
               ? (Displayable) screenStack.peek()
               : null;
    }

    public static int screenCount() {
        return screenStack.size();
    }

    public static boolean hasNonRootScreen() {
        return screenStack.size() == 0
               ? false
               : (screenStack.peek() != rootScreen.screen);
    }

    public static int indexOfId(int id) {
        // Index 0 is the bottom of the stack, so the lowest matching screen wins.
        for (int i = 0; i < screenStack.size(); ++i) {
            Displayable screen;
            BaseScreen baseScreen;
            if ((screen = (Displayable) screenStack.elementAt(i)) instanceof
                BaseScreen &&
                (baseScreen = (BaseScreen) screen).pendingCommandId == id) {
                return i;
            }
        }

        return -1;
    }

    public static void removeRange(int from, int to) {
        if (to >= from) {
            // Both ends are inclusive, and removing from the top index down keeps the lower
            // indices valid.
            for (int i = to; i >= from; --i) {
                screenStack.elementAt(i);
                screenStack.removeElementAt(i);
            }

        }
    }

    public static void clearStack() {
        if (screenStack.size() > 0) {
            screenStack.removeAllElements();
        }

    }

    public static void resetCurrent() {
        // Clearing it makes the next refresh show the top screen again even if it has not changed.
        currentScreen = null;
    }
}
