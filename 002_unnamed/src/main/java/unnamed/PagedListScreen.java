package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A reusable screen that shows a table of rows below a block of header
 * items and a row of column titles. Up and down move the selected row and
 * scroll the list so that the selected row stays visible.
 *
 * Subclasses populate the fields below and call {@link #buildLayout()}.
 */
public class PagedListScreen extends BaseScreen {

    // ---- subclass-populated fields ----

    /** Header items placed at the top, above the column titles. */
    public ScrollTextItem[] headers = null;

    /** Footer items placed at the bottom. */
    public ScrollTextItem[] footers = null;

    /** The scrollable content list (contains all row cells). */
    public ComponentContainer list = null;

    /** Cell matrix: cells[row][column]. */
    public ScrollTextItem cells[][] = null;

    /** Which columns are recolored when the selected row changes. */
    public boolean[] highlighted = null;

    /** Which columns have a vertical separator after their cell. */
    public boolean[] separators = null;

    /** Pixel width per column. */
    public int[] columnWidths = null;

    /** Column title labels. */
    public String[] columnTitles = null;

    /** Height of the header area; the column titles start at this y. */
    public int headerHeight = 0;

    /** Height of each row. */
    public int rowHeight = 0;

    /** Height of the footer bar area. */
    public int footerHeight = 0;

    // ---- Internal state ----

    private ScrollTextItem prevButton = new ScrollTextItem(ImageLoader.loadCachedImage(AppConfig.icons.iconPrev));
    private ScrollTextItem nextButton = new ScrollTextItem(ImageLoader.loadCachedImage(AppConfig.icons.iconNext));

    /** Currently selected row index (-1 = none). */
    public int currentPage = -1;

    /** Row selected on open; its cells keep a red text color. */
    public int startPage = 0;

    /** Whether the scroll indicators are shown. */
    public boolean pagingEnabled = false;

    /**
     * Starts with row 0 as the start row.
     */
    public PagedListScreen() {
        this(0);
    }

    public PagedListScreen(int page) {
        super(true, false);
        prevButton.setVisible(false);
        nextButton.setVisible(false);
        setCommandListener(this);
        startPage = page;
    }

    // ---- Layout builder ----

    /**
     * Assembles the screen from subclass-supplied components.
     *
     * Build order:
     *  1. Background color
     *  2. Column titles
     *  3. Header items
     *  4. Footer items (anchored bottom)
     *  5. Content list, then selection of the start row
     *  6. Scroll indicators
     */
    public final void buildLayout() {
        // All parts of the table go into the shared list layer; the content list is added as one
        // child, so its rows scroll inside it.
        ComponentContainer content = listLayer;
        needsRedraw = true;
        setBackgroundColor(AppConfig.theme.backgroundColor);

        int xOffset = 0;

        // Column-title cells
        for (int col = 0; col < columnTitles.length; col++) {
            // Title cells sit at headerHeight, one rowHeight tall, side by side; x advances by
            // each width, e.g. widths 40, 30, 90 put the titles at x = 0, 40 and 70.
            ScrollTextItem header = new ScrollTextItem(columnTitles[col]);
            header.setBounds(xOffset, headerHeight, columnWidths[col], rowHeight);
            header.backgroundColor = 1266120;
            header.alignment = 2;
            header.selectedColor = 16777215;
            content.addChild(header);
            xOffset += columnWidths[col];
        }

        // Custom header items
        for (int i = 0; i < headers.length; i++) {
            ScrollTextItem item = headers[i];
            item.backgroundColor = 13463;
            item.selectedColor = 16777215;
            content.addChild(item);
        }

        // Footer items
        if (footers != null && footerHeight > 0) {
            for (int i = 0; i < footers.length; i++) {
                ScrollTextItem footer = footers[i];
                footer.alignment = 0;
                footer.setAnchor(AppConfig.theme.defaultAnchor);
                // Footers are pinned to the bottom of the screen, so their top is fixed and does
                // not follow the content.
                footer.top = AppConfig.theme.screenHeight - footerHeight;
                footer.setHeight(footerHeight);
                content.addChild(footer);
            }
        }

        // Content list
        if (list != null) {
            content.addChild(list);
            // Must come after the list is added and before the indicators are placed; openPopup
            // reads list.offset and sets the indicators' visibility.
            openPopup(startPage);
        }

        // Scroll indicators
        prevButton.left = content.width - prevButton.width;
        // The up indicator sits in the right corner of the column-title row, one pixel above its
        // bottom edge.
        prevButton.top = headerHeight + rowHeight - prevButton.height - 1;
        content.addChild(prevButton);

        // Both indicators use prevButton's size, so the two icons are expected to be the same
        // size.
        nextButton.left = content.width - prevButton.width;
        nextButton.top = content.height - prevButton.height;
        content.addChild(nextButton);

        setMessageType(2);
    }

    // ---- Selection ----

    /**
     * Selects the given row, updating the cell colors, scrolling the list
     * so the row is visible and showing/hiding the scroll indicators.
     */
    public final void openPopup(int page) {
        // Selecting the row already selected does nothing: no recolor, no scroll.
        if (page == currentPage) return;

        for (int col = 0; col < highlighted.length; col++) {
            if (!highlighted[col]) continue;

            // Indices outside cells are skipped, so -1 (no selection) can be passed or held
            // without an index error.
            if (page >= 0 && page < cells.length) {
                cells[page][col].backgroundColor = AppConfig.theme.activeColor;
                cells[page][col].highlightColor = AppConfig.theme.inactiveColor;
                cells[page][col].selectedColor = AppConfig.theme.inactiveColor;
            }
            if (currentPage >= 0 && currentPage < cells.length) {
                cells[currentPage][col].backgroundColor = AppConfig.theme.inactiveColor;
                cells[currentPage][col].selectedColor = AppConfig.theme.activeColor;
            }

            // The start row always keeps red text
            cells[startPage][col].selectedColor = 16711680;
        }

        currentPage = page;

        int offset = list.scrollY;
        // Scrolls just enough to keep the row in view. With rowHeight 20, list height 100 and
        // offset 0, row 6 ends at 140, so offset becomes 40; going back up to row 1 sets offset to
        // 20.
        if ((currentPage + 1) * rowHeight - offset > list.height) {
            offset = (currentPage + 1) * rowHeight - list.height;
        } else if (offset > currentPage * rowHeight) {
            offset = currentPage * rowHeight;
        }
        list.scrollY = offset;

        prevButton.setVisible(pagingEnabled && offset > 0);
        // The down indicator shows while content remains below: total rows times rowHeight, minus
        // offset, exceeds the list height.
        nextButton.setVisible(pagingEnabled && list.height < rowHeight * cells.length - offset);
    }

    // ---- Drawing ----

    public final void paintContent(Graphics g) {
        super.paintContent(g);

        g.setColor(-14921022);

        // Header bottom border
        if (headers != null && headerHeight > 0) {
            g.drawLine(0, headerHeight, getWidth(), headerHeight);
        }

        // List grid: vertical and horizontal dividers
        if (list != null) {
            // The grid is drawn in list coordinates, so y 0 is the list top; the translate is
            // undone below.
            g.translate(0, list.top);
            int x = 0;
            // No separator after the last column, which ends at the right edge.
            for (int col = 0; col < columnWidths.length - 1; col++) {
                x += columnWidths[col];
                if (separators != null && separators[col]) {
                    g.drawLine(x, 0, x, list.height);
                }
            }
            int topY = list.height - 1;
            // Horizontal lines at multiples of rowHeight from the list top and ignore the scroll
            // offset; a rowHeight of 0 would loop forever.
            for (int y = 0; y < topY; y += rowHeight) {
                g.drawLine(0, y, list.width, y);
            }
            g.translate(0, -list.top);
        }

        // Footer top border
        if (footers != null && footerHeight > 0) {
            int y = AppConfig.theme.screenHeight - footerHeight;
            g.drawLine(0, y, getWidth(), y);
        }

        // Overlays are painted last so they cover the grid lines.
        super.paintOverlays(g);
    }

    // ---- Lifecycle ----

    public final void disableRepaint() {
        super.disableRepaint();
    }

    public void clearOverlays() {
        super.clearOverlays();
    }

    public void enableRepaint() {
        super.enableRepaint();
        if (commandListener != null) {
            // Tells the listener the screen is shown again, after the base class has re-enabled
            // drawing.
            commandListener.notifyCommand(this, 38);
        }
    }

    public final void resetMode() {
        super.setMode(0);
    }

    public final void handleAction(int action) {
    }

    public final void hideMessage() {
        super.hideMessage();
    }

    // ---- Input ----

    public void keyRepeated(int keyCode) {
        // Paging, OK and Back act once per press; only the other keys repeat while held.
        if (keyCode == AppConfig.theme.keyPageUp || keyCode == AppConfig.theme.keyPageDown
                || keyCode == AppConfig.theme.keyOk || keyCode == AppConfig.theme.keyBack) {
            return;
        }
        keyPressed(keyCode);
    }

    public void keyPressed(int keyCode) {
        // Back → close screen
        if (keyCode == AppConfig.theme.keyBack) {
            commandListener.notifyCommand(this, -116);
            return;
        }

        int gameAction = -1;
        // Game actions are looked up only for negative key codes; for other codes gameAction stays
        // -1 and up/down do nothing here.
        if (keyCode < 0) {
            gameAction = getGameAction(keyCode);
        }

        // A visible popup gets the key first and can consume it.
        if (popup != null && popup.visible && popup.handleKey(keyCode)) {
            return;
        }

        // OK → confirm
        if (keyCode == AppConfig.theme.keyOk && !locked) {
            commandListener.notifyCommand(this, 4);
            return;
        }

        // Base handling runs before the lock check, so it still sees keys while the screen is
        // locked.
        super.keyPressed(keyCode);

        if (locked) return;

        if (gameAction == 1) {
            // Clamped to the first row; from -1 it still selects row 0.
            openPopup(Math.max(0, currentPage - 1));
            list.notifyChanged();
        } else if (gameAction == 6) {
            // Clamped to the last row, which for a route list is the destination row.
            openPopup(Math.min(cells.length - 1, currentPage + 1));
            list.notifyChanged();
        }
    }
}
