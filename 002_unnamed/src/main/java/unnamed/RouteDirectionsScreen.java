/*
 * Shows a route as a table of steps: four column header items, then rows of step number, distance,
 * turn icon and road name. Each row is a MenuRow whose widgets sit in listLayer. loadRows builds
 * the rows from route.segments, layoutRow stacks them 17 pixels apart from y 54, and openPopup
 * takes them out of the layer again before a reload. keyPressed moves firstRow by one when focus
 * reaches the top or bottom of the visible area. paintContent repaints the rows around the focused
 * one, draws the grid lines and shows scroll arrows when rows lie above or below. Throughout, the
 * focused item's text is read as a 1-based step number.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RouteDirectionsScreen extends BaseScreen {
    public MenuRow[] steps;
    public Route route;

    private ScrollTextItem stepHeader;
    private ScrollTextItem distanceHeader;
    private ScrollTextItem turnHeader;
    private ScrollTextItem roadHeader;
    private Image scrollUpImage;
    private Image scrollDownImage;
    private int rowY;
    private int firstRow;
    private int pageOffset;
    private int rowsPerPage;
    private int topLimit;
    private Widget lastFocused;
    private int routeCursor;
    private int visibleCount;
    // replaces the name shown on the last step when set
    public static String lastStepLabel;
    
    private int focusRow;

    private static String[] headers;

    static {
        headers = new String[] {"#","距离","转弯","下一道路"};
    }

    /**
     * Lists the steps of route: the column headers on the row from y 36 to 54, then one row per
     * step, 17 pixels apart, as far as the list reaches.
     */
    public RouteDirectionsScreen(Route route) {
        super(false, false);
        this.route = route;
        stepHeader = columnHeader(0, 0, MenuRow.labelX);
        distanceHeader = columnHeader(1, MenuRow.labelX, MenuRow.leftWidth);
        turnHeader = columnHeader(2, MenuRow.leftWidth, MenuRow.iconX);
        roadHeader = columnHeader(3, MenuRow.iconX, AppConfig.config.screenWidth);
        scrollUpImage = ImageLoader.loadCachedImage(AppConfig.imageIds.upArrowImageId);
        scrollDownImage = ImageLoader.loadCachedImage(AppConfig.imageIds.downArrowImageId);
        topLimit = 54;
        // Rows are 17 pixels tall below the 54-pixel header area, e.g. a 258-pixel layer fits (258
        // - 54) / 17 = 12 rows.
        rowsPerPage = (listLayer.height - topLimit) / 17;
        visibleCount = rowsPerPage;
        // One entry per step as counted by route.getSatelliteCount(); loadRows reads
        // route.segments by the same indexes.
        steps = new MenuRow[route.getSatelliteCount()];
        if (steps.length > 0) {
            loadRows(0, Math.min(rowsPerPage, steps.length));
        }
    }

    /**
     * Header label i, centred between the column lines at x1 and x2.
     */
    private ScrollTextItem columnHeader(int i, int x1, int x2) {
        ScrollTextItem header = new ScrollTextItem(headers[i]);
        header.alignment = 2;
        // The fixed band from y 36 to 54 matches the rule paintContent draws at y 36 and the
        // column lines that start at y 54.
        header.setBounds(x1, 36, x2 - x1, 18);
        listLayer.addChild(header);
        return header;
    }


    /**
     * start and end are only checked, and start is stored as firstRow. Rows are always rebuilt
     * from index 0 and laid out from topLimit, so callers must first remove the previous widgets,
     * as keyPressed does through openPopup. The loop covers indexes below steps.length - 2, and
     * the block after it fills the index where the loop stopped.
     */
    private void loadRows(int start, int end) {
        if(steps == null || start < 0 || end > steps.length) return;
        
        rowY = topLimit;
        firstRow = start;
        String nextName = "";
        // Seeded from segment 0, so the final row still has a road name when the loop does not
        // run.
        String name = route.segments[0].streetName;
        int i = 0;
        for (i = 0; i < steps.length - 2; i++) {
            PathRun step = route.segments[i];
            int heading = step.turnType;

            name = step.streetName;
            // Each row also shows the road after its step, read from segment i + 1.
            nextName = route.segments[i+1].streetName;

            int distanceM = step.distance;
            steps[i] = new MenuRow(i+1, heading, distanceM, nextName, 
                name, i);
            steps[i].canvas = this;
            layoutRow(steps[i]);
        }
        // the last row may show its own label
        if (steps.length > 0) {
            String name2 = name;
            int distanceM = route.segments[i].distance;
            int heading = route.segments[i].turnType;
            String nextName2 = nextName;
            if (lastStepLabel != null && lastStepLabel.length() > 0)
                name2 = lastStepLabel;
            
            // Here the current name, or lastStepLabel when it is non-empty, goes in the fourth
            // argument and the previous row's next name in the fifth.
            steps[i] = new MenuRow(i+1, heading, distanceM, name2, 
                nextName2, i);
            steps[i].canvas = this;
            layoutRow(steps[i]);
        }
    }
    
    /**
     * Detaches the four widgets of each built row from listLayer, from index start on, skipping
     * entries that were never built; the MenuRow objects stay in steps.
     */
    private void openPopup(int start) {
        ComponentContainer cc = listLayer;

        if(steps == null || start < 0) return;
        for (int i = start; i < steps.length; i++) {
            if (steps[i] == null) continue;
            cc.removeChild(steps[i].titleText);
            cc.removeChild(steps[i].amountText);
            cc.removeChild(steps[i].iconView);
            cc.removeChild(steps[i].labelText);
        }
    }

    
    private void layoutRow(MenuRow row) {
            ComponentContainer cc = listLayer;
            // Only the row whose number equals focusRow + 1 gets red (0xff0000) as its selected
            // colour; the others get 0.
            row.titleText.selectedColor = row.titleText.text.equals("" + (focusRow + 1)) ? 0xff0000 : 0;
            row.titleText.setBounds(0, rowY, MenuRow.labelX, 
                    distanceHeader.height);
            row.amountText.setBounds(MenuRow.labelX+2, rowY, 
                    MenuRow.iconX - MenuRow.labelX, turnHeader.height);
            row.labelText.setBounds(MenuRow.iconX + MenuRow.valueX, rowY, 
                    AppConfig.config.screenWidth - MenuRow.iconX - MenuRow.valueX, 
                    roadHeader.height);
            // The icon box starts at leftWidth and reaches the screen edge.
            row.iconView.setBounds(MenuRow.leftWidth, rowY, 
                    AppConfig.config.screenWidth - MenuRow.leftWidth, MenuRow.topY);
            cc.addChild(row.titleText);
            cc.addChild(row.amountText);
            cc.addChild(row.labelText);
            cc.addChild(row.iconView);
            // Advancing by 17 matches the divisor used for rowsPerPage.
            rowY += 17;
    }

    public final void paintContent(Graphics g){
        try {
            g.setColor(AppConfig.config.bgColor);
            Widget w = listLayer.getFocusedChild();
            // Work is done only when focus moves to a different text item. A title that is not a
            // number throws into the catch below, which logs the error and skips the rest of this
            // paint.
            if (w instanceof ScrollTextItem && !w.equals(lastFocused)) {
                lastFocused = w;
                int key = Integer.parseInt(((ScrollTextItem)w).text) -1;
                if (steps == null || steps.length <= 0 || steps[key] == null) ;
                else {
                    // When a previous row exists, row 0 and the previous row are repainted
                    // unfocused, then the next row, and the focused row last so that its look
                    // wins.
                    if( key-1 >=0 && steps[key -1] != null) {
                        steps[0].paintUnfocused(g);
                        steps[key-1].paintUnfocused(g);
                    }
                    if(key+1 < steps.length && steps[key + 1] != null) {
                        steps[key+1].paintUnfocused(g);
                    }
                    steps[key].paintFocused(g);
                }
            }
            super.paintContent(g);

            g.setColor(AppConfig.config.lineColor);
            ComponentContainer cc = listLayer;
            int b = cc.height;
            // The rule at y 36 tops the header band; the three column lines start at y 54, below
            // it.
            g.drawLine(0, 36, cc.width, 36);
            g.drawLine(MenuRow.labelX, 54 , MenuRow.labelX,  b );
            g.drawLine(MenuRow.leftWidth, 54 , MenuRow.leftWidth,  b );
            g.drawLine(MenuRow.iconX, 54 , MenuRow.iconX,  b );
            // The up arrow appears once the list has scrolled; the down arrow appears while
            // firstRow plus the visible count is short of the step count.
            if(firstRow > 0){
                g.drawImage(scrollUpImage, BaseScreen.screenWidth - scrollUpImage.getWidth(), 37, 
                        Graphics.TOP | Graphics.LEFT );
            }
            if(firstRow + visibleCount < route.getSatelliteCount()){
                g.drawImage(scrollDownImage, BaseScreen.screenWidth - scrollDownImage.getWidth(), 
                             b - 1, 
                            Graphics.BOTTOM | Graphics.LEFT );
            }

            super.paintOverlays(g);
            
        } catch (Throwable e) {
            ErrorLog.logger.handleError(e);
        }
    }
    
    /**
     * Stops every scrolling label and empties MenuRow's icon cache; clearOverlays does the same.
     */
    public final void disableRepaint() {
        super.disableRepaint();
        releaseRows();
        MenuRow.clearIconCache();
    }
    
    public final void clearOverlays(){
        super.clearOverlays();
        releaseRows();
        MenuRow.clearIconCache();
    }
    
    public final void enableRepaint(){
        super.enableRepaint();
        // Code 38 goes to the command listener each time repainting resumes, if a listener is set.
        if (super.commandListener != null)
            super.commandListener.notifyCommand(this, 38);
    }
    
    private void releaseRows() {
        stepHeader.stopScroll();
        if (steps != null)
            for(int i = 0; i < steps.length; i++) {
                if (steps[i] != null && steps[i].labelText != null) {
                    steps[i].labelText.stopScroll();
                }
            }
    }
    
    public final void keyRepeated(int key){
        // Held left, right and select keys do not repeat; other held keys act as fresh presses, so
        // holding up or down keeps scrolling.
        if (key == AppConfig.config.leftKey || key == AppConfig.config.rightKey
                 || key == AppConfig.config.selectKey) return;
        keyPressed(key);
    }
    
    public final void keyPressed(int key) {
        // left and right are ignored here
        if (key == AppConfig.config.leftKey || key == AppConfig.config.rightKey) return;
        if (key == AppConfig.config.backKey) {
            commandListener.notifyCommand(this, -116);
            return;
        }
        int keyAction = -1;
        // Only negative key codes are mapped to game actions; for other codes keyAction stays -1
        // and neither scroll branch below runs.
        if (key < 0) {
            keyAction = ((Canvas)this).getGameAction(key);
        }

        ComponentContainer cc;
        Widget w = (cc = listLayer).getFocusedChild();
        // Expects focus on a row title whose text is its 1-based step number.
        int i = Integer.parseInt(((ScrollTextItem)w).text) - 1;
        steps[i].labelText.startScroll();
        
        // check for popup
        if ( popup != null ) {
            if (popup.visible) {
                // A visible popup gets the key first and ends handling here if it consumes it.
                if(this.popup.handleKey(key)) return;
            }
        }
        // Select goes to the focused step's row before the base class sees it.
        if (key == AppConfig.config.selectKey && steps[i].handleKey(key)) return;
        
        super.keyPressed(key);
        
        if (keyAction == Canvas.UP) {
            routeCursor--;
            if (routeCursor < 0) 
                routeCursor = 0;
            // Scrolls up only when the item focused before super.keyPressed was at or above the
            // first row line and rows remain above. loadRows has already set firstRow to firstRow
            // - 1, so the focus call uses the new value.
            if(w.top <= topLimit) {
                if( w instanceof ScrollTextItem) {
                    if ( steps != null && firstRow - 1 >= 0) {
                        openPopup(0);
                        int end = firstRow + rowsPerPage > steps.length ? steps.length : firstRow + rowsPerPage;
                        loadRows(firstRow - 1, end);
                        cc.focusOn(steps[firstRow].titleText);
                        pageOffset--;
                    }
                }
                cc.notifyChanged();
            }
        } else if (keyAction == Canvas.DOWN) {
            routeCursor++;
            if (routeCursor >= route.getSatelliteCount()) 
                routeCursor = route.getSatelliteCount() - 1;
            // A row lower than 70 pixels above the screen bottom triggers a scroll down by one. k
            // is the focused row's 1-based number, which as an index names the row after it; near
            // the end of the list it is pulled back by one.
            if (w.top > AppConfig.config.screenHeight - 70) {
                if ( w instanceof ScrollTextItem) {
                    if (steps != null && steps.length > firstRow + 1) {
                        openPopup(0);
                        int end = firstRow + rowsPerPage > steps.length ? steps.length : firstRow + rowsPerPage;
                        loadRows(firstRow + 1, end);
                        int k = Integer.parseInt(((ScrollTextItem)w).text);
                        if (k >= steps.length - 1) k--;
                        cc.focusOn(steps[k].titleText);
                        pageOffset ++;
                    }
                }
                cc.notifyChanged();
            }
        }
    }
    
    public final void onCommand(Command command, Displayable disp){
        // Left and right go straight to the base class because keyPressed here discards those
        // keys.
        if(command == super.leftCommand){
            super.keyPressed(AppConfig.config.leftKey);
            return;
        } else if(command == super.rightCommand){
            super.keyPressed(AppConfig.config.rightKey);
            return;
        }
        super.onCommand(command, disp);
    }
    
    public final void show() {
    }

    public final void showMessageType(int messageType) {
    }

    public final void hideMessage(){
        super.hideMessage();
    }

    public final void setMessageType(int messageType) {
    }
}
