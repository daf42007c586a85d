/*
 * Keeps one ScrollTextItem of the current page scrolling: enableRepaint starts it, up or down
 * navigation hands scrolling to the item now in that slot, and clearOverlays stops it.
 */
package unnamed;

public final class MenuScreen extends PagedListScreen {
    private MenuEntry[] items;
    private ScrollTextItem currentMenu;

    public final void keyPressed(int key) {
        super.keyPressed(key);
        ScrollTextItem newMenu;
        // Digit keys 48 to 57 are skipped; game actions 1 and 6 are the MIDP UP and DOWN actions.
        if ((key < 48 || key > 57) && (getGameAction(key) == 1 || getGameAction(key) == 6)) {
            newMenu = (ScrollTextItem) (super.list.getChild(5 * super.currentPage + 3));
            if (newMenu == currentMenu || currentMenu == null)
                return;
            // currentMenu is set in enableRepaint; nothing scrolls before that.
            currentMenu.stopScroll();
            currentMenu = newMenu;
            currentMenu.startScroll();
        }
    }

    public final void clearOverlays() {
        if (currentMenu != null) {
            currentMenu.stopScroll();
        }

        super.clearOverlays();
    }

    public final void enableRepaint() {
        if (items != null && items.length > 0) {
            currentMenu = (ScrollTextItem) super.list.getChild(5 * super.currentPage + 3);
            currentMenu.startScroll();
        }

        super.enableRepaint();
    }
}
