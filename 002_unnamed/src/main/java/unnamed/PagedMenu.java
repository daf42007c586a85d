/*
 * Lays out a vertical list of DialogPanel rows, plus table and option widgets, either as one
 * scrolling column or split into pages of which only one page's rows are attached as children at a
 * time. Most append methods build a row and route it through addItem, which stacks it at
 * contentHeight, numbers it with a badge and, in paged mode, starts a new page when the height or
 * item limit is reached. setHeight must run once the view height is known: it re-flows the pages
 * or clamps the scrolling view to whole rows. handleKey then moves focus and scrollY, wrapping
 * across sibling menus in the parent, while setFocus keeps the focused row visible and passes it
 * to the screen's status bar or screen config.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PagedMenu extends ComponentContainer {
    /**
     * Last row passed to setFocus(DialogPanel); handleKey uses its top and height to scroll down
     * far enough that the row's bottom edge is visible.
     */
    private DialogPanel focusedItem; // currently selected child

    // Multi-page support
    public Vector pages = null;
    /**
     * The page that addItem is filling, always the last element of pages; the page on screen is
     * given by currentPageIndex instead.
     */
    public Vector currentPage = null;
    private boolean paged = false;
    public int pageCount;
    public int currentPageIndex;
    /**
     * Running y for the next added row: the total stacked height in scrolling mode, but only the
     * height of the last page in paged mode, since it restarts at 0 on each new page.
     */
    public int contentHeight = 0;
    /**
     * Height available to the menu as passed to setHeight; in scrolling mode it is rounded down to
     * whole rows of the first row's height.
     */
    public int viewHeight;
    /**
     * Count of consecutive appendTitle calls made while the screen was dirty; reset to 0
     * otherwise.
     */
    public int typedCount = 0;
    /**
     * Per-page row limit in paged mode: 0 means no limit so height alone splits pages, a positive
     * value caps each page, and a negative value starts a new page for every added row.
     */
    public int maxPageItems;

    // Arrow indicator geometry
    private static final int arrowOffset = AppConfig.metrics.itemHeight >> 2;

    /**
     * Next badge number handed to setBadge; starts at 1 and restarts at 1 on each new page, so
     * numbering runs per page in paged mode.
     */
    private int itemIndex = 1;

    // Visual options
    public boolean showSeparator = false;
    private boolean suppressSeparator = false;
    /**
     * Direction of the last navigation key seen by handleKey: 0 for moving back, 1 for moving
     * forward.
     */
    public int navDirection;

    /**
     * A paged menu starts with one empty page that is both the first entry of pages and the page
     * being filled; a scrolling menu leaves pages null.
     */
    public PagedMenu(boolean isPaged) {
        paged = isPaged;

        if (paged) {
            pages = new Vector();
            currentPage = new Vector();
            pages.addElement(currentPage);

            pageCount = 1;
            currentPageIndex = 0;
            contentHeight = 0;
            viewHeight = 0;
        }
    }

    /**
     * The row is kept in focusedItem even when no canvas is attached, so handleKey can still
     * scroll to it; with a canvas, that canvas is cast to PagedMenuScreen and BaseScreen.
     */
    public final void setFocus(DialogPanel child) {
        boolean isOverlay = child.mode == 3;

        // Don't steal focus from overlays unless child is also an overlay
        if ((canvas != null) && (((PagedMenuScreen) canvas).overlayActive) && !isOverlay) {
            return;
        }

        focusedItem = child;

        if (canvas != null) {
            if (((BaseScreen) canvas).legacyMode) {
                // Update status bar directly
                canvas.statusBar.setAction(child);
                canvas.repaintIfVisible();
            } else {
                // Delegate to canvas setScreenConfig()
                canvas.setScreenConfig(child);
            }
        }
    }

    /**
     * A nested menu counts as focused only when its parent is focused and has this menu as its
     * focused child; a top-level menu attached straight to a canvas is always focused, and a
     * detached one never is.
     */
    public final boolean isFocused() {
        if (container != null) {
            if ((container.isFocused()) && (container.getFocusedChild() == this)) {
                return true;
            }

            return false;
        } else if (canvas != null) {
            return true;
        }

        return false;
    }

    /**
     * Arrows are drawn only in scrolling mode: up whenever scrollY is above 0, down while content
     * extends below scrollY + height; e.g. scrollY 0, height 90 and contentHeight 150 give only
     * the down arrow.
     */
    public final void paint(Graphics g) {
        super.paint(g);

        if (!paged) {
            if (scrollY > 0) {
                // Draw up arrow
                g.drawImage(ImageLoader.loadCachedImage(AppConfig.images.upArrow), width - 4,
                        arrowOffset,
                        Graphics.VCENTER | Graphics.RIGHT);
            }

            if ((scrollY + height < contentHeight)) {
                // Draw down arrow
                g.drawImage(ImageLoader.loadCachedImage(AppConfig.images.downArrow), width - 4,
                        height - arrowOffset,
                        Graphics.VCENTER | Graphics.RIGHT);
            }
        }

        // The bottom separator is skipped when height is 0 or 1 and once a table has been
        // appended.
        if ((showSeparator) && (height > 1) && (!suppressSeparator)) {
            g.setColor(0);
            g.drawLine(0, height - 1, width, height - 1);
        }
    }

    /**
     * Wires a new row to this container and places it at contentHeight below the earlier rows. On
     * a mode 2 screen every row is attached at once, the menu grows to fit all content and the
     * screen's onCreate is rerun; otherwise the row goes to the scrolling column or to the current
     * page. count records the row's position among the children, or within its page when paged.
     */
    private void addItem(DialogPanel child) {
        child.container = this;
        child.left = 0;

        PagedMenuScreen listScreen = ((PagedMenuScreen) canvas);

        if (((BaseScreen) listScreen).mode == 2) {
            child.top = contentHeight;
            child.count = super.children.size();
            child.setBadge(itemIndex);

            itemIndex++;
            addChild(child);

            contentHeight += child.height;
            height = contentHeight;

            listScreen.onCreate();
        } else {
            if (!paged) {
                // Vertical scrolling panel - arrows visible
                child.top = contentHeight;
                child.count = super.children.size();
                child.setBadge(itemIndex);
                itemIndex++;

                addChild(child);

                contentHeight += child.height;
            } else {
                // Paged panel - arrows hidden, paging handles navigation
                if ((contentHeight + child.height > viewHeight) ||
                        (((currentPage.size() >= maxPageItems) || (maxPageItems <= 0)) &&
                                (maxPageItems != 0))) {
                    // New page
                    pageCount++;
                    // Reached when the row would overflow viewHeight or the page is full by
                    // maxPageItems; e.g. viewHeight 100, 30 px rows and no limit put rows at tops
                    // 0, 30 and 60, and the fourth (90 + 30 > 100) opens a new page at top 0. Rows
                    // on later pages stay only in their Vector until setPage attaches them.
                    currentPage = new Vector();
                    pages.addElement(currentPage);

                    contentHeight = 0;
                    child.top = contentHeight;
                    contentHeight += child.height;
                    child.count = currentPage.size();
                    // Badge numbering restarts at 1 on every page.
                    itemIndex = 1;
                    child.setBadge(itemIndex);
                    itemIndex++;

                    currentPage.addElement(child); // Add to new page only
                } else {
                    // Same page
                    child.top = contentHeight;
                    contentHeight += child.height;
                    child.count = currentPage.size();
                    child.setBadge(itemIndex);

                    itemIndex++;
                    currentPage.addElement(child);

                    if (pageCount == 1) {
                        // Only the first page is shown right away
                        height = contentHeight;
                        addChild(child);
                    }
                }
            }
        }
    }

    /**
     * Records the view height and, except on mode 2 screens where the menu always matches its
     * content, re-lays the rows. Paged menus are split again for the new height; a scrolling menu
     * rounds the view down to whole rows of its first row's height and shows at most that much.
     * Example: maxHeight 100 with 30 px rows gives 3 rows and viewHeight 90, so 150 px of rows
     * leaves height at 90.
     */
    public final void setHeight(int maxHeight) {
        viewHeight = maxHeight;

        if (((BaseScreen) canvas).mode == 2) {
            return;
        }

        if (paged) {
            rebuildPages();
        } else {
            int actualH = 0;
            int itemH = 0;
            Widget firstChild = getItem(0);
            int len = getItemCount();

            for (int i = 0; i < len; i++) {
                itemH = ((Widget) getChild(i)).height;
                actualH += itemH;
            }

            // With no rows, or a first child that is not a DialogPanel, viewHeight keeps the raw
            // maxHeight and height is not changed.
            if (firstChild == null) {
                return;
            }
            itemH = firstChild.height;

            int itemsForPixel;
            // A row taller than the view still counts as one row, so the view height never rounds
            // down to zero.
            if ((itemsForPixel = maxHeight / itemH) == 0) {
                itemsForPixel = 1;
            }
            maxHeight = itemsForPixel * itemH;
            viewHeight = maxHeight;
            height = actualH;

            if (height > viewHeight) {
                height = viewHeight;
            }
        }

    }

    /**
     * Detaches everything and feeds every stored row back through addItem in its old order, so
     * pages, tops and badges are recomputed for the current viewHeight and maxPageItems; only rows
     * kept in pages come back, and only those of the new first page are attached.
     */
    private void rebuildPages() {
        if (!paged) {
            return;
        }

        removeAll();

        // The old page list serves only as the source of rows; the fresh pages Vector fills up as
        // addItem runs.
        Vector oldPages = pages;
        Vector lastPage = null;
        DialogPanel item;

        pages = new Vector();
        currentPage = new Vector();
        pages.addElement(currentPage);

        pageCount = 1;
        itemIndex = 1;
        contentHeight = 0;

        for (int i = 0; i < oldPages.size(); i++) {
            lastPage = (Vector) oldPages.elementAt(i);

            for (int j = 0; j < lastPage.size(); j++) {
                item = (DialogPanel) lastPage.elementAt(j);
                addItem(item);
            }
        }
    }

    /**
     * Shows page pageNo: the focused row is told its state changed before being detached, then the
     * page's rows are attached with their tops restacked from 0 and the menu's height set to their
     * sum. Out-of-range numbers and scrolling menus are ignored.
     */
    public final void setPage(int pageNo) {
        if ((paged) && (pageNo >= 0) && (pageNo < pageCount)) {
            if (focusIndex >= 0) {
                getChild(focusIndex).onStateChanged();
            }

            removeAll();

            Vector page = (Vector) pages.elementAt(pageNo);
            DialogPanel child = null;
            height = 0;

            for (int i = 0; i < page.size(); i++) {
                child = (DialogPanel) page.elementAt(i);
                child.top = height;
                height += child.height;
                addChild(child);
            }

            currentPageIndex = pageNo;
        }
    }

    public final void appendTaggedEntry(String title, String text, String imagePath, int pixelsWidth, int pixelsHeight) {
        DialogPanel item = new DialogPanel(pixelsWidth, pixelsHeight);
        item.layoutLines(title, text, imagePath);

        addItem(item);
    }

    public final void appendSubtitledEntry(String title, String text, String imagePath, int pixelsWidth, int pixelsHeight) {
        DialogPanel item = new DialogPanel(pixelsWidth, pixelsHeight);
        item.active = false;

        item.layoutHeader(title, text, imagePath);

        addItem(item);
    }

    public final void appendTaggedEntryEx(String title, String valueOn, String valueOff, int pixelsWidth, int pixelsHeight,
            boolean checked) {
        DialogPanel item = new DialogPanel(pixelsWidth, pixelsHeight);

        item.layoutPair(title, valueOn, valueOff);

        addItem(item);
    }

    public final void appendValueEntry(String title, String valueOn, String valueOff, int pixelsWidth, int pixelsHeight,
            Vector items) {
        DialogPanel item = new DialogPanel(pixelsWidth, pixelsHeight);
        item.layoutList(title, valueOn, valueOff, items);

        addItem(item);
    }

    public final void appendRow(String title, String commands, int pixelsWidth, int pixelsHeight) {
        DialogPanel item = new DialogPanel(pixelsWidth, pixelsHeight);

        item.layoutSingle(title, commands);

        addItem(item);
    }

    public final void appendFooterRow(String title, String commands, int pixelsWidth, int pixelsHeight) {
        DialogPanel item = new DialogPanel(pixelsWidth, pixelsHeight);
        item.mode = 11;
        item.layoutSingle(title, commands);

        addItem(item);

        // In scrolling mode addItem does not grow height, so the footer enlarges the visible area
        // by its own height here.
        height += item.height;
    }

    /**
     * Builds a default-sized row in mode 11, the same mode appendFooterRow uses, with no size
     * arguments.
     */
    public final void appendPair(String fontId, String title) {
        DialogPanel item = new DialogPanel();

        item.mode = 11;
        item.layoutSingle(fontId, title);
        showSeparator = false;

        addItem(item);
    }

    public final void appendTitle(String title, int pixelsWidth, int pixelsHeight) {
        // Consecutive calls on a dirty screen count up; any call on a clean screen resets the
        // count to 0.
        typedCount = ((PagedMenuScreen) getScreen()).dirty ? typedCount + 1 : 0;

        DialogPanel item = new DialogPanel(pixelsWidth, pixelsHeight);
        // The second argument grows with the number of digits in typedCount: 0 when it is 0, 10
        // for 1 to 9, 16 for 10 to 99 and 24 from 100 up; e.g. typedCount 12 gives 16.
        item.layoutFormatted(title, typedCount > 0 && typedCount < 10 ? 10 : (typedCount >= 10 && typedCount < 100) ? 16
                : (typedCount >= 100) ? 24 : 0);
        addItem(item);

        // Only a non-zero count is put on the row.
        if (typedCount > 0) {
            item.setCount(typedCount);
        }
    }

    public final void appendMessage(String imagePath, int tilesX, int tilesY) {
        DialogPanel item = new DialogPanel(tilesX, tilesY);

        item.width = AppConfig.metrics.itemWidth;
        item.setMessage(imagePath);
        item.left = 0;
        item.top = height;

        addItem(item);
    }

    /**
     * Types 4 and 5 get the constructor sizes (22, -1) and (-1, -1); any other type gets the
     * default row.
     */
    public final void appendTitledMessage(String title, int type, String items) {
        DialogPanel item = type == 4 ? new DialogPanel(22, -1)
                : type == 5 ? new DialogPanel(-1, -1) : new DialogPanel();

        item.setOption(title, items, type);
        addItem(item);
    }

    public final void appendEntry(String title, String value, int type, int alignment, boolean isPassword,
            int fontType, int numRows) {
        DialogPanel item = (type == 4) ? new DialogPanel(22, -1)
                : (type == 5) ? new DialogPanel(-1, -1) : new DialogPanel();

        // Type 4 only selects the (22, -1) row size; the layout then treats it as type 3.
        if (type == 4) {
            type = 3;
        }

        // The width is forced to the configured item width before initLayout runs.
        item.width = AppConfig.metrics.itemWidth;

        item.initLayout(title, value, type, alignment, isPassword, fontType, numRows);
        addItem(item);
    }

    /**
     * Tables bypass addItem and paging: they are appended below the rows, the view growing with
     * them while it has room, and the bottom separator is turned off for good.
     */
    public final void appendIndexedItems(int[] values, int index, int[] extraValues, String[] labels) {
        TableItem table = new TableItem(10, 10);
        Widget tableWidget = table;

        table.layoutItems(values, index, extraValues, labels);
        tableWidget.left = 0;
        tableWidget.top = contentHeight;
        addChild(tableWidget);
        contentHeight += tableWidget.height;
        if (height + tableWidget.height <= viewHeight)
            height += tableWidget.height;

        suppressSeparator = true;
    }

    /**
     * Option rows bypass addItem: they are attached directly at the current height, get no badge
     * and are never stored in pages, so in paged mode getItemCount and getItem do not see them.
     * The row is sized by setChoices before its height is added, and on a mode 2 screen onCreate
     * is rerun as addItem does.
     */
    public final void appendOptions(String title, String[] choiceLabels, int selectedIndex) {
        DialogPanel item = new DialogPanel();

        addChild(item);

        item.setChoices(title, choiceLabels, selectedIndex);
        item.left = 0;
        item.top = height;
        height += item.height;

        PagedMenuScreen listScreen;

        if (((BaseScreen) (listScreen = ((PagedMenuScreen) canvas))).mode == 2) {
            listScreen.onCreate();
        }
    }

    /**
     * Paged menus count every row on every page, attached or not; scrolling menus count all
     * attached children, tables and option rows included.
     */
    public final int getItemCount() {
        int len = 0;

        if (paged) {
            Vector thisPage;

            for (int i = 0; i < pages.size(); i++) {
                thisPage = (Vector) pages.elementAt(i);
                len += thisPage.size();
            }
        } else {
            if (super.children != null) {
                len = super.children.size();
            }
        }

        return len;
    }

    /**
     * Returns a position across all rows: in paged mode the rows of earlier pages are added to the
     * focus within the current page; e.g. two pages of 4 rows, the second page shown and
     * focusIndex 2 give 6.
     */
    public final int getSelectedIndex() {
        int selectedIndex = 0;

        if (!paged) { // A focused index
            selectedIndex = focusIndex;
        } else { // Count the items on the earlier pages
            selectedIndex = 0;
            Vector thisPage;

            for (int i = 0; (i < pages.size()) && (i < currentPageIndex); i++) {
                thisPage = (Vector) pages.elementAt(i);
                selectedIndex += thisPage.size();
            }

            selectedIndex += focusIndex;
        }

        return selectedIndex;
    }

    /**
     * Sums the heights of the attached children that are visible; hidden ones take no space.
     */
    public final int getSelectableHeight() {
        int limitH = 0;
        Widget child;

        for (int i = 0; i < super.children.size(); i++) {
            if ((child = getChild(i)).visible) {
                limitH += child.height;
            }
        }

        return limitH;
    }

    /**
     * Scrolling menus index attached children and return null for a bad index or a non-DialogPanel
     * child; paged menus count through the pages in order, so index 5 with pages of 4 rows is the
     * second row of the second page, and null comes back past the end.
     */
    public final DialogPanel getItem(int index) {
        DialogPanel result = null;

        if (!paged) {
            if ((index < 0) || (index >= super.children.size())) {
                return null;
            }
            if (!(getChild(index) instanceof DialogPanel)) {
                return null;
            }
            result = (DialogPanel) getChild(index);
        } else {
            int tempIndex = 0;
            Vector thisPage;

            for (int i = 0; i < pages.size(); i++) {
                thisPage = (Vector) pages.elementAt(i);

                for (int j = 0; j < thisPage.size(); j++) {
                    if (index == tempIndex) {
                        return ((DialogPanel) thisPage.elementAt(j));
                    }

                    tempIndex++;
                }
            }
        }

        return result;
    }

    /**
     * Gives the focused child the first chance at the key. Digit keys (codes 48 to 57) select by
     * number instead of moving focus. Otherwise getItemAt's result picks the direction: 1 moves
     * back, 6 moves forward. When focus cannot move within this menu the parent container is
     * asked, and failing that focus wraps around; each move adjusts scrollY so the focused row
     * stays in view.
     */
    public final boolean handleKey(int code) {
        if (focusIndex >= 0) {
            Widget focused = getChild(focusIndex);

            if (focused.handleKey(code)) {
                return true;
            }
        }

        DialogPanel item = null;
        int itemID = getItemAt(code);
        boolean navigateNumber = (code >= 48) && (code <= 57);

        // Digit keys pick the item carrying the matching number
        if (navigateNumber && (getScreen() != null)
                && (((BaseScreen) getScreen()).mode != 4)) {
            // E.g. code 51 is the '3' key and matches a mode 6 row whose counter text is "3"; that
            // row then receives the confirm key. Screens in mode 4 skip this lookup.
            int index = code - 48;

            for (int i = 0; i < super.children.size(); i++) {
                Widget w = getChild(i);

                if (w instanceof DialogPanel) {
                    item = (DialogPanel) w;

                    if ((item.mode == 6) && (item.counterItem != null) && (item.counterItem.text.equals(String.valueOf(index)))) {
                        item.requestPaint();
                        item.handleKey(AppConfig.metrics.confirmKey);
                        return true;
                    }
                } else if (w instanceof TableItem) {
                    TableItem tableItem = (TableItem) w;

                    if (index >= 0 && index <= 9) {
                        tableItem.requestPaint();
                        tableItem.handleKey(code);
                    }
                }
            }
        }

        if ((itemID == 1) && (!navigateNumber)) {
            navDirection = 0;

            // A move within this menu only needs the top-edge check, bringing a row above the view
            // back to its top.
            if (focusPrevious()) {
                if (((Widget) getFocusedChild()).top < scrollY) {
                    scrollY = ((Widget) getFocusedChild()).top;
                    notifyChanged();
                }

                return true;
            } else if (container != null) {
                // The parent moved focus to a sibling, so the row left behind here is told its
                // state changed.
                if (container.focusPrevious()) {
                    if (focusIndex >= 0) {
                        getChild(focusIndex).onStateChanged();
                    }

                    if (((Widget) getFocusedChild()).top < scrollY) {
                        scrollY = ((Widget) getFocusedChild()).top;
                        notifyChanged();
                    }
                    return true;
                } else if (!((BaseScreen) getScreen()).initialized) {
                    return true;
                } else if (container.getChildCount() > 1
                        && ((ComponentContainer) (PagedMenu) container.getChild(1)).children.size() > 0) {
                    // Wrap from the top: this menu, the container's second child (which must be a
                    // PagedMenu) and the container all focus their last entry.
                    ComponentContainer secondPagedMenu = (PagedMenu) container.getChild(1);
                    if (secondPagedMenu.children.size() > 0) {
                        if (focusIndex >= 0) {
                            getChild(focusIndex).onStateChanged();
                        }

                        this.focusLast();
                        secondPagedMenu.focusLast();

                        container.focusLast();
                    }
                } else if (this == container.getFocusedChild() && this.getChildCount() > 1) {
                    // A menu that is the parent's focused child and has more than one row wraps to
                    // its own last row.
                    this.focusLast();

                    if (focusIndex >= 0) {
                        getChild(focusIndex).onStateChanged();
                    }
                }

                // After any wrap, scroll so the focused row's top is visible, then so the bottom
                // of focusedItem fits.
                if (((Widget) getFocusedChild()).top < scrollY) {
                    scrollY = ((Widget) getFocusedChild()).top;
                    notifyChanged();
                }

                if (focusedItem != null) {
                    if (focusedItem.top + focusedItem.height > height + scrollY) {
                        // E.g. a row at top 200, 40 high, in a 120 px view gives scrollY 120.
                        scrollY = focusedItem.top + focusedItem.height - height;
                        notifyChanged();
                    }
                }

                return true;
            }
        } else if ((itemID == 6) && (!navigateNumber)) {
            navDirection = 1;

            if (focusNext()) {
                // Moving forward only needs the bottom edge: scrollY moves until the row's bottom
                // lines up with the view's bottom.
                if (focusedItem != null && focusedItem.top + focusedItem.height > height + scrollY) {
                    scrollY = focusedItem.top + focusedItem.height - height;
                    notifyChanged();
                }

                return true;
            } else if (container != null) {
                if (container.focusNext()) {
                    if (focusIndex >= 0) {
                        getChild(focusIndex).onStateChanged();
                    }

                    if (focusedItem != null) {
                        if (focusedItem.top + focusedItem.height > height + scrollY) {
                            scrollY = focusedItem.top + focusedItem.height - height;
                            notifyChanged();
                        }
                    }

                    return true;
                } else if (container.getChildCount() > 1) {
                    if (focusIndex >= 0) {
                        getChild(focusIndex).onStateChanged();
                    }

                    // Wrap from the bottom: this menu, the container's first child (cast to
                    // PagedMenu) and the container all focus their first entry.
                    this.focusFirst();

                    PagedMenu firstPagedMenu = (PagedMenu) container.getChild(0);

                    firstPagedMenu.focusFirst();

                    container.focusFirst();
                } else if (this == container.getFocusedChild() && this.getChildCount() > 1) {
                    this.focusFirst();

                    if (focusIndex >= 0) {
                        getChild(focusIndex).onStateChanged();
                    }
                }

                if (((Widget) getFocusedChild()).top < scrollY) {
                    scrollY = ((Widget) getFocusedChild()).top;
                    notifyChanged();
                }

                if (focusedItem != null) {
                    if (focusedItem.top + focusedItem.height > height + scrollY) {
                        scrollY = focusedItem.top + focusedItem.height - height;
                        notifyChanged();
                    }
                }

                return true;
            }
        }

        // Digit keys, other codes and moves with no parent container end here unused.
        return false;
    }

    /**
     * Sends command id to the canvas's listener; -1 stands for the right soft command and sends
     * its command type instead. Nothing happens without a canvas, a listener or, for -1, a right
     * command.
     */
    public final void fireCommand(int id) {
        if (canvas == null) {
            return;
        }

        if (canvas.commandListener == null) {
            return;
        }

        if (id != -1) {
            canvas.commandListener.notifyCommand(canvas, id);
        } else if (canvas.rightCommand != null) {
            canvas.commandListener.notifyCommand(canvas, canvas.rightCommand.getCommandType());
        } else {
            return;
        }
    }

    /**
     * Indexes outside the attached children are ignored. Scrolling menus move scrollY by the least
     * amount that shows the whole row, e.g. a row at top 120, 30 high, with scrollY 0 and height
     * 90 gives scrollY 60.
     */
    public final synchronized void setFocus(int index) {
        if ((index < 0) || (index >= super.children.size())) {
            return;
        }

        // In scrolling mode the focused item is brought fully into view.
        if (paged) {
            super.setFocus(index);
            return;
        }

        Widget item = getChild(index);

        if (item.top < scrollY) {
            scrollY = item.top;
        }

        if (item.top + item.height > scrollY + height) {
            scrollY = item.top + item.height - height;
        }

        super.setFocus(index);
    }

    /**
     * Tells the focused row its state changed without moving focus; focusIndex stays as it is.
     */
    public final void clearSelection() {
        if (focusIndex >= 0) {
            getChild(focusIndex).onStateChanged();
        }
    }

    /**
     * Gives the focused item its focus back once an overlay has closed: the item takes the soft
     * keys again (see setFocus(DialogPanel)) and resumes scrolling its text.
     */
    public final void restoreFocus() {
        Widget focused = getFocusedChild();
        if (focused != null) {
            focused.onSizeChanged();
        }
    }

    /**
     * Stretches every attached child to this menu's current width; rows on pages not shown are
     * left unchanged.
     */
    public final void refreshStyle() {
        Widget item;

        for (int i = 0; i < super.children.size(); i++) {
            item = getChild(i);
            item.width = width;
        }
    }
}
