/*
 * Turns a PathRun array into the table fields PagedListScreen expects and then calls buildLayout.
 * The table has one row per run plus a destination row, each row holding a distance, an icon and a
 * road name. The title and speed fields must be set before initContent runs. After up/down keys,
 * only the selected row's road-name cell keeps scrolling, and updateDetailForm opens a prompt
 * built from that row's three cells.
 */
package unnamed;

/**
 * Route listing screen: one row per segment with the distance, the
 * segment's icon and the road name, plus a final row for the destination.
 * The selected row's road name scrolls.
 */
public final class PathListScreen extends PagedListScreen {

    /**
     * Null or empty input yields an empty-state message, and list and cells stay null.
     */
    private PathRun[] items = null;
    /**
     * Tracks the road-name cell that is scrolling now, so it can be stopped when the selection
     * moves or overlays are cleared.
     */
    private ScrollTextItem selectedCell;

    public String title = "";
    public int speed = 0;

    // Text color of the start row
    private int highlightColor = 282318;

    // Last title shown; used as the name of the final row
    public static String sharedTitle;

    public PathListScreen(PathRun[] items, int hint) {
        super(hint);
        this.items = items;
    }

    public final void initContent() {
        // These heights must be set first because every position below is derived from them.
        headerHeight = AppConfig.theme.headerRowHeight;
        rowHeight = AppConfig.theme.rowHeightB;
        footerHeight = AppConfig.theme.footerRowHeight;

        pagingEnabled = true;

        // Recolor all three data columns on row change
        highlighted = new boolean[]{true, true, true};
        // Vertical separators between the columns
        separators = new boolean[]{true, true, true};
        // buildRow reads indexes 0 to 2 of this array, so it needs at least three entries.
        columnWidths = AppConfig.theme.columnWidths;

        // Table column titles
        columnTitles = new String[]{ UiStrings.infoLabels[0], UiStrings.infoLabels[1], UiStrings.infoLabels[2] };

        ComponentContainer content = listLayer;
        int contentWidth = content.width;

        // Build the 3-item info header block
        headers = new ScrollTextItem[3];

        // Row 1: title
        String segmentTitle = title;
        // The static field keeps the last title across instances; the destination row uses it
        // below.
        sharedTitle = segmentTitle;
        ScrollTextItem titleLine = new ScrollTextItem(UiStrings.infoLabels[3] + segmentTitle);
        titleLine.alignment = 0;
        titleLine.setAnchor(AppConfig.theme.defaultAnchor);
        // The header is split into two halves: the title on the top half, and length and speed on
        // the bottom half.
        titleLine.setBounds(0, 0, contentWidth, headerHeight / 2);
        titleLine.startScroll();
        headers[0] = titleLine;

        // Row 2: total length
        String totalLen = "";
        if (items != null && items.length > 0) {
            // The total length is read from the first run only.
            totalLen = Formatter.formatDistance((long) items[0].totalLength);
        }
        ScrollTextItem lengthInfo = new ScrollTextItem(UiStrings.infoLabels[4] + totalLen);
        lengthInfo.alignment = 0;
        lengthInfo.setAnchor(AppConfig.theme.defaultAnchor);
        lengthInfo.left = 0;
        lengthInfo.top = titleLine.height;
        lengthInfo.setHeight(headerHeight / 2);
        headers[1] = lengthInfo;

        // Row 2, right part: speed
        ScrollTextItem speedInfo = new ScrollTextItem(UiStrings.infoLabels[5] + Formatter.formatDuration(speed));
        speedInfo.alignment = 1;
        speedInfo.setAnchor(AppConfig.theme.defaultAnchor);
        // The speed text starts where the length text ends and fills the rest of the width.
        speedInfo.setBounds(lengthInfo.width, titleLine.height, contentWidth - lengthInfo.width, headerHeight / 2);
        headers[2] = speedInfo;

        // Content list
        if (items == null || items.length == 0) {
            // Empty-state display
            ScrollTextItem empty = new ScrollTextItem(UiStrings.infoLabels[6]);
            // The message sits below the column-title row, where the list would otherwise start.
            empty.setBounds(0, headerHeight + rowHeight, contentWidth, 60);
            empty.alignment = 2;
            content.addChild(empty);
        } else {
            list = new ComponentContainer();
            // The list fills the screen height left after the header, the footer and the
            // column-title row.
            list.setBounds(0, headerHeight + rowHeight, contentWidth,
                    AppConfig.theme.screenHeight - headerHeight - footerHeight - rowHeight);

            // One extra row is reserved for the destination.
            cells = new ScrollTextItem[items.length + 1][];

            // Build one row per segment
            int cumulativeLen = 0;
            int prevRoadIcon = 28;
            String lastRoadName = items[0].streetName;

            int i = 0;
            for (; i < items.length; i++) {
                lastRoadName = items[i].streetName;
                // Each row shows the previous run's offset and icon, so the values shift by one
                // row. Row 0 gets distance 0 and icon 28. For offsets 500 and 1200, the rows show
                // 0, 500 and 1200, with the last value on the destination row.
                ScrollTextItem[] row = buildRow(i, cumulativeLen, lastRoadName, prevRoadIcon);
                cumulativeLen = items[i].offset;
                cells[i] = row;
                prevRoadIcon = items[i].turnType;

                for (int j = 0; j < row.length; j++) {
                    list.addChild(row[j]);
                }
            }

            // Terminal row (destination)
            if (items.length > 0) {
                String finishName = lastRoadName;
                // Because sharedTitle was just set from title, the destination row shows the title
                // unless the title is null or empty, in which case it shows the last street name.
                if (sharedTitle != null && sharedTitle.length() > 0) {
                    finishName = sharedTitle;
                }
                ScrollTextItem[] finalRow = buildRow(i, cumulativeLen, finishName, prevRoadIcon);
                cells[i] = finalRow;
                for (int j = 0; j < finalRow.length; j++) {
                    list.addChild(finalRow[j]);
                }
            }
        }

        // buildLayout must run last: it adds list and selects startPage, reading the fields set
        // above.
        buildLayout();
    }

    // Table row builder
    private ScrollTextItem[] buildRow(int rowIndex, int cumulativeDistance,
                                       String road, int roadIcon) {
        ScrollTextItem[] row = new ScrollTextItem[3];
        int columnX = 0;
        // Row tops are relative to the list; e.g. with rowHeight 20, row 3 starts at y 60.
        int rowTop = rowHeight * rowIndex;
        String dist = "";
        // A negative distance leaves the distance cell blank.
        if (cumulativeDistance >= 0) {
            dist = Formatter.formatDistance((long) cumulativeDistance);
        }

        ScrollTextItem distCell = new ScrollTextItem(" " + dist);
        distCell.setBounds(columnX, rowTop, columnWidths[0], rowHeight);
        distCell.alignment = 3;
        row[0] = distCell;
        columnX += columnWidths[0];

        ScrollTextItem iconCell = new ScrollTextItem(ImageLoader.getSpecialImage(roadIcon));
        iconCell.setBounds(columnX, rowTop, columnWidths[1], rowHeight);
        iconCell.alignment = 2;
        row[1] = iconCell;
        columnX += columnWidths[1];

        ScrollTextItem roadCell = new ScrollTextItem(" " + road);
        roadCell.setBounds(columnX, rowTop, columnWidths[2], rowHeight);
        roadCell.alignment = 3;
        row[2] = roadCell;

        // Mark the start row
        if (rowIndex == startPage) {
            row[0].selectedColor = highlightColor;
            row[2].selectedColor = highlightColor;
        }

        return row;
    }

    // Input handling
    public final void keyPressed(int keyCode) {
        // The superclass handles the key first and updates currentPage, which the code below
        // reads.
        super.keyPressed(keyCode);

        // Skip digit keys
        if (keyCode >= '0' && keyCode <= '9') {
            return;
        }

        // On up/down, scroll the road name of the newly selected row
        int gameAction = getGameAction(keyCode);
        if (gameAction == 1 || gameAction == 6) {
            // Cells were added to the list three per row in column order, so child row*3 is the
            // distance, +1 the icon and +2 the road name.
            ScrollTextItem textCell = (ScrollTextItem) list.getChild(currentPage * 3 + 2);
            // If the selection did not move, for example pressing up on row 0, the same cell keeps
            // scrolling.
            if (textCell != selectedCell) {
                if (selectedCell != null) {
                    selectedCell.stopScroll();
                }
                selectedCell = textCell;
                selectedCell.startScroll();
            }
        }
    }

    // Navigation prompt for the selected row
    public final void updateDetailForm() {
        if (!locked) {
            NavigationPromptView form = new NavigationPromptView();
            form.canvas = this;
            int flag = 2;
            // Flag 0 marks the first row, 1 the destination row at index items.length, and 2 any
            // row between.
            if (currentPage == 0) {
                flag = 0;
            } else if (currentPage == items.length) {
                flag = 1;
            }
            form.announce(flag,
                    ((ScrollTextItem) list.getChild(currentPage * 3)).text,
                    ((ScrollTextItem) list.getChild(currentPage * 3 + 2)).text,
                    ((ScrollTextItem) list.getChild(currentPage * 3 + 1)).image);
            // Assigning popup lets PagedListScreen.keyPressed send keys to the prompt while it is
            // visible.
            popup = form;
            popup.focus();
        }
    }

    public final void clearOverlays() {
        if (selectedCell != null) {
            selectedCell.stopScroll();
        }
        // This stops the title scroll started in initContent.
        if (headers[0] != null) {
            headers[0].stopScroll();
        }
        super.clearOverlays();
    }

    public final void enableRepaint() {
        if (items != null && items.length > 0) {
            // Restarts scrolling on the selected row's road name before the superclass sends
            // command 38 to the listener.
            selectedCell = (ScrollTextItem) list.getChild(currentPage * 3 + 2);
            if (selectedCell != null) {
                selectedCell.startScroll();
            }
        }
        super.enableRepaint();
    }
}
