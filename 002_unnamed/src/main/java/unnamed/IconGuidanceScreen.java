/*
 * Shows turn-by-turn guidance: turn and street text, turn and junction icons, distance, a time row
 * that alternates between two values, detail and category text, and a status widget in the
 * bottom-right quarter. All of these are placed from AppConfig.instance. Callers push each
 * guidance tick through update, which picks the status widget and refreshes fields through helpers
 * that only touch a field when its text changes. paintContent adds separator lines and, while the
 * junction icon shows, an L-shaped marker beside it. The navigating flag chooses between a running
 * Spinner and SignalBars.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconGuidanceScreen extends BaseScreen {
    /**
     * Indexed by ByteUtil.sectorIndex(signalStrength) in update, so that result must stay below
     * this array's length; it is filled from UiStrings.compassPoints.
     */
    public static String[] labels;

    private ScrollTextItem primaryText = null;

    private ScrollTextItem secondaryText = null;

    private ScrollTextItem distanceText = null;

    private ScrollTextItem timeText = null;

    private ScrollTextItem detailText = null;

    private ScrollTextItem categoryText = null;

    private ScrollTextItem primaryIcon = null;

    private ScrollTextItem secondaryIcon = null;

    private Spinner routeBar = null;

    private SignalBars idleBar = null;

    /**
     * Cycles 0..9 in update: values 5..9 show the formatted duration, and 0..4 show the formatted
     * total distance.
     */
    private int updateCounter = 0;

    /**
     * When true the running routeBar is shown; when false idleBar is shown. Only setNavigating
     * assigns it.
     */
    private boolean navigating = false;

    /**
     * Sequence state: 0 idle, 1 after game action 2, and 2 after key code 53 follows that. Game
     * action 5 in state 2, or any other key, returns it to 0.
     */
    private int keyMode = 0;

    /**
     * Marker geometry is fixed once in initLayout and drawn in paintContent while secondaryIcon is
     * visible.
     */
    private int markerX = 0;

    private int markerTop = 0;

    private int markerBottom = 0;

    public IconGuidanceScreen() {
        super(true, false);
        this.initLayout();
    }

    private void initLayout() {
        super.needsRedraw = true;
        this.setBackgroundColor(AppConfig.instance.backgroundColor);

        ComponentContainer listRef = super.listLayer;
        int width = listRef.width;

        this.primaryText = new ScrollTextItem("");
        this.primaryText.alignment = 2;
        this.primaryText.backgroundColor = AppConfig.instance.backgroundColor;
        this.primaryText.setAnchor(AppConfig.instance.turnTextAnchor);
        this.primaryText.setBounds(0, AppConfig.instance.turnTextTop, width, AppConfig.instance.turnTextHeight);
        listRef.addChild(this.primaryText);

        this.secondaryText = new ScrollTextItem("");
        this.secondaryText.alignment = 2;
        this.secondaryText.backgroundColor = AppConfig.instance.backgroundColor;
        this.secondaryText.setAnchor(AppConfig.instance.streetTextAnchor);
        this.secondaryText.setBounds(0, AppConfig.instance.streetTextTop, width, AppConfig.instance.streetTextHeight);
        listRef.addChild(this.secondaryText);

        // Built with the byte constructor and filled later through setImage in updateFields; the
        // junction icon below works the same way and stays hidden until an image arrives.
        this.primaryIcon = new ScrollTextItem((byte) 1);
        this.primaryIcon.setBounds(AppConfig.instance.turnIconLeft, AppConfig.instance.turnIconTop, AppConfig.instance.turnIconWidth, AppConfig.instance.turnIconHeight);
        this.primaryIcon.alignment = 2;
        listRef.addChild(this.primaryIcon);

        this.secondaryIcon = new ScrollTextItem((byte) 1);
        this.secondaryIcon.setVisible(false);
        this.secondaryIcon.setBounds(AppConfig.instance.junctionIconLeft, AppConfig.instance.junctionIconTop, AppConfig.instance.junctionIconWidth, AppConfig.instance.junctionIconHeight);
        this.secondaryIcon.alignment = 2;
        listRef.addChild(this.secondaryIcon);

        this.distanceText = new ScrollTextItem("");
        this.distanceText.setAnchor(0);
        this.distanceText.alignment = 2;
        this.distanceText.setBounds(AppConfig.instance.distanceLeft, AppConfig.instance.distanceTop, width / 2, AppConfig.instance.distanceHeight);
        listRef.addChild(this.distanceText);

        this.detailText = new ScrollTextItem("");
        this.detailText.setAnchor(AppConfig.instance.infoAnchor);
        this.detailText.alignment = 2;
        this.detailText.setBounds(0, AppConfig.instance.detailTop, width, AppConfig.instance.detailHeight);
        listRef.addChild(this.detailText);

        this.timeText = new ScrollTextItem("");
        this.timeText.setAnchor(AppConfig.instance.infoAnchor);
        this.timeText.alignment = 2;
        this.timeText.setBounds(0, AppConfig.instance.timeTop, AppConfig.instance.timeWidth, AppConfig.instance.timeHeight);
        listRef.addChild(this.timeText);

        this.categoryText = new ScrollTextItem("");
        this.categoryText.setAnchor(AppConfig.instance.infoAnchor);
        this.categoryText.alignment = 2;
        this.categoryText.setBounds(AppConfig.instance.categoryLeft, AppConfig.instance.bottomBarTop, AppConfig.instance.categoryWidth, AppConfig.instance.bottomBarHeight);
        listRef.addChild(this.categoryText);

        // routeBar and idleBar share identical bounds, the right quarter of the bottom bar.
        // setNavigating and update keep only one of them visible, and routeBar starts hidden.
        this.routeBar = new Spinner();
        this.routeBar.setBounds(AppConfig.instance.screenWidth * 3 / 4, AppConfig.instance.bottomBarTop,
                AppConfig.instance.screenWidth / 4, AppConfig.instance.bottomBarHeight);
        listRef.addChild(this.routeBar);
        this.routeBar.setVisible(false);

        this.idleBar = new SignalBars();
        this.idleBar.setBounds(AppConfig.instance.screenWidth * 3 / 4, AppConfig.instance.bottomBarTop,
                AppConfig.instance.screenWidth / 4, AppConfig.instance.bottomBarHeight);
        listRef.addChild(this.idleBar);

        this.setLeftCommand(2);
        // The marker sits two pixels further left than the offset: for example, icon left 100 and
        // offset 4 give x = 94. Its bottom sits 2 pixels below the icon.
        this.markerX = AppConfig.instance.junctionIconLeft - AppConfig.instance.junctionMarkerOffset - 2;
        this.markerTop = AppConfig.instance.junctionIconTop;
        this.markerBottom = AppConfig.instance.junctionIconTop + AppConfig.instance.junctionIconHeight + 2;
    }

    public final void paintContent(Graphics g) {
        try {
            // Children paint first, then the separator lines, then overlays last so they sit above
            // the lines. Any Throwable goes to ErrorLog.logger.
            super.paintContent(g);

            g.setColor(AppConfig.instance.lineColor);

            // Horizontal rules run under the street, distance and time rows and along the top of
            // the bottom bar. Vertical dividers follow at half and three quarters of the width;
            // the latter matches the left edge of the status widgets.
            g.drawLine(0, AppConfig.instance.streetTextTop + AppConfig.instance.streetTextHeight,
                    AppConfig.instance.screenWidth, AppConfig.instance.streetTextTop + AppConfig.instance.streetTextHeight);

            g.drawLine(0, AppConfig.instance.distanceTop + AppConfig.instance.distanceHeight,
                    AppConfig.instance.screenWidth, AppConfig.instance.distanceTop + AppConfig.instance.distanceHeight);

            g.drawLine(0, AppConfig.instance.timeTop + AppConfig.instance.timeHeight,
                    AppConfig.instance.screenWidth, AppConfig.instance.timeTop + AppConfig.instance.timeHeight);

            g.drawLine(0, AppConfig.instance.bottomBarTop, AppConfig.instance.screenWidth, AppConfig.instance.bottomBarTop);

            g.drawLine(AppConfig.instance.screenWidth / 2, AppConfig.instance.bottomBarTop,
                    AppConfig.instance.screenWidth / 2, AppConfig.instance.bottomBarTop + AppConfig.instance.bottomBarHeight);

            g.drawLine(3 * AppConfig.instance.screenWidth / 4, AppConfig.instance.bottomBarTop,
                    3 * AppConfig.instance.screenWidth / 4, AppConfig.instance.bottomBarTop + AppConfig.instance.bottomBarHeight);

            if (this.secondaryIcon.visible) {
                // Resets the clip to the whole screen so the marker, which reaches the right edge,
                // is drawn in full.
                g.setClip(0, 0, AppConfig.instance.screenWidth, AppConfig.instance.screenHeight);
                // A vertical line runs from the icon's top to just below its bottom, then a
                // horizontal line runs from there to the right screen edge.
                g.drawLine(this.markerX, this.markerTop, this.markerX, this.markerBottom);
                g.drawLine(this.markerX, this.markerBottom,
                        AppConfig.instance.screenWidth, this.markerBottom);
            }

            super.paintOverlays(g);
        } catch (Throwable error) {
            ErrorLog.logger.handleError(error);
        }
    }

    private void updateFields(String turnText, String streetText, String junctionText, Image turnIcon, Image junctionIcon, int distance) {
        ScrollTextItem primary;
        int top;
        int height;
        // With street text, the street row shows and the turn box keeps turnTextHeight. Without
        // it, the street row is hidden and the turn box grows over it, e.g. 30 + 20 = 50 pixels
        // tall.
        if (streetText != null && streetText.length() != 0) {
            setTruncatedText(this.secondaryText, streetText);
            if (!this.secondaryText.visible) {
                this.secondaryText.setVisible(true);
            }

            primary = this.primaryText;
            top = AppConfig.instance.turnTextTop;
            height = AppConfig.instance.turnTextHeight;
        } else {
            if (this.secondaryText.visible) {
                this.secondaryText.setVisible(false);
            }

            primary = this.primaryText;
            top = AppConfig.instance.turnTextTop;
            height = AppConfig.instance.turnTextHeight + AppConfig.instance.streetTextHeight;
        }

        // A new or null turn text, or a box not in the scrolling layout (width screenWidth - 20),
        // resets the item to the full-width box. Otherwise its existing height is re-centred in
        // the new box at x = 10; e.g. top 40, box 60 and item 20 give y 60.
        if (turnText == null || !turnText.equals(primary.text)
                || primary.width != AppConfig.instance.screenWidth - 20) {
            primary.setBounds(0, top, AppConfig.instance.screenWidth, height);
        } else {
            primary.setBounds(10, top + (height - primary.height) / 2, primary.width, primary.height);
        }
        // Runs after the bounds are set, so setWrappedText measures against them; unchanged text
        // leaves the item untouched.
        setWrappedText(this.primaryText, turnText);
        setTruncatedText(this.detailText, junctionText);
        String distanceText = Formatter.formatDistance((long) distance);

        int suffixIndex;
        // A unit suffix found after position 0 is cut off, together with everything after it, and
        // replaced with "m" (first suffix) or "km" (second). A suffix at position 0, or no suffix,
        // leaves the text as formatted.
        if ((suffixIndex = distanceText.indexOf("\u7c73")) > 0) {
            distanceText = new StringBuffer().append(distanceText.substring(0, suffixIndex)).append("m").toString();
        } else if ((suffixIndex = distanceText.indexOf("\u516c\u91cc")) > 0) {
            distanceText = new StringBuffer().append(distanceText.substring(0, suffixIndex)).append("km").toString();
        }

        setFieldText(this.distanceText, distanceText);

        if (this.primaryIcon != null) {
            this.primaryIcon.setImage(turnIcon, false);
            this.primaryIcon.notifyChanged();
        }

        // A null junction icon hides the icon and its marker; this path repaints through
        // repaintIfVisible instead of notifyChanged.
        if (junctionIcon != null) {
            this.secondaryIcon.setImage(junctionIcon, false);
            this.secondaryIcon.setVisible(true);
            this.secondaryIcon.notifyChanged();
        } else {
            if (this.secondaryIcon.visible) {
                this.secondaryIcon.setVisible(false);
            }
            this.repaintIfVisible();
        }
    }

    public final void update(String turnText, String streetText, String junctionText, Image turnIcon, Image junctionIcon, int distance, long totalDistance, int etaMinutes, int signalStrength, int satelliteCount) {
        if (!this.navigating && !this.idleBar.visible) {
            this.idleBar.setVisible(true);
        }

        if (this.navigating && !this.routeBar.visible) {
            this.routeBar.start();
            this.routeBar.setVisible(true);
        }

        this.updateFields(turnText, streetText, junctionText, turnIcon, junctionIcon, distance);
        // From a fresh screen, calls 5 through 9 show the duration and the tenth call wraps the
        // counter back to 0.
        this.updateCounter = (this.updateCounter + 1) % 10;

        // alternates between the two values every five updates
        setFieldText(this.timeText,
                this.updateCounter >= 5
                        ? Formatter.formatDuration(etaMinutes)
                        : Formatter.formatDistance(totalDistance)
        );

        // A negative signalStrength leaves the category text as it was.
        if (signalStrength > -1) {
            String label = labels[ByteUtil.sectorIndex(signalStrength)];
            setFieldText(this.categoryText, label);
        }

        // satelliteCount feeds idleBar only while idleBar is the visible widget.
        if (!this.navigating) {
            this.idleBar.setLevel(satelliteCount);
        }
    }

    /**
     * Calls the superclass directly, which lets show and the overridden showMessageType route here
     * without recursing.
     */
    public final void goBack() {
        super.showMessageType(0);
    }

    public final void show() {
        this.goBack();
    }

    /**
     * The type argument is ignored: every call ends as super.showMessageType(0).
     */
    public final void showMessageType(int type) {
        this.show();
    }

    public final void hideMessage() {
        // Switches back to the idle widget before the superclass hides the message.
        this.setNavigating(false);
        super.hideMessage();
    }

    /**
     * Null, empty or unchanged text is ignored, so an empty string never clears a field and
     * repeated ticks cause no redraw.
     */
    private static void setFieldText(ScrollTextItem item, String text) {
        if (text != null && text.length() != 0 && !text.equals(item.text)) {
            item.setText(text, true);
            item.notifyChanged();
        }
    }

    private static void setTruncatedText(ScrollTextItem item, String text) {
        if (text != null && text.length() != 0 && !text.equals(item.text)) {
            Font font = AppConfig.getFont(item.anchor);
            // Text that is too wide is wrapped to width minus 30, and only its first line is kept
            // with " ..." appended; e.g. a 200-pixel item wraps at 170. Comparing the shortened
            // form with the current text avoids a redraw when it has not changed.
            if (font.stringWidth(text) > item.width) {
                Vector lines = AppConfig.wrapText(text, item.anchor, item.width - 30);
                String truncated = new StringBuffer().append((String) lines.elementAt(0)).append(" ...").toString();
                if (truncated.equals(item.text)) {
                    return;
                }

                text = truncated;
            }

            item.setText(text, true);
            item.notifyChanged();
        }
    }

    private static void setWrappedText(ScrollTextItem item, String text) {
        if (text != null && text.length() != 0 && !text.equals(item.text)) {
            // Any running scroll stops first; scrolling restarts only when the new text is too
            // wide.
            item.stopScroll();
            Font font = AppConfig.getFont(item.anchor);
            if (font.stringWidth(text) > item.width) {
                int oldHeight = item.height;
                int oldTop = item.top;
                item.setText(text, false);
                // The new height is centred within the old box: top 40, old height 60 and new
                // height 20 give top 60. The x = 10, width screenWidth - 20 layout is the one
                // updateFields checks for.
                int newTop = oldTop + (oldHeight - item.height) / 2;
                item.setBounds(10, newTop, AppConfig.instance.screenWidth - 20, item.height);
                item.notifyChanged();
                item.startScroll();
            } else {
                item.setText(text, true);
                item.notifyChanged();
            }
        }
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void onCommand(Command command, Displayable displayable) {
        // Soft-key commands go straight to the superclass keyPressed, because this class's
        // keyPressed drops soft keys.
        if (command == super.leftCommand) {
            super.keyPressed(AppConfig.instance.leftSoftKey);
        } else if (command == super.rightCommand) {
            super.keyPressed(AppConfig.instance.rightSoftKey);
        } else {
            super.onCommand(command, displayable);
        }
    }

    public final void keyPressed(int keyCode) {
        // Physical soft-key presses do nothing here; their actions arrive as commands via
        // onCommand.
        if (keyCode == AppConfig.instance.leftSoftKey || keyCode == AppConfig.instance.rightSoftKey) {
            return;
        }

        if (keyCode == AppConfig.instance.shortcutKey) {
            super.commandListener.notifyCommand(this, -116);
        } else {
            int gameAction = -1;
            // Only negative key codes are mapped to game actions. Positive codes such as 53, and a
            // failed lookup, keep -1.
            if (keyCode < 0) {
                try {
                    gameAction = ((Canvas) this).getGameAction(keyCode);
                } catch (Exception ignored) {
                }
            }

            if (gameAction == 5 && this.keyMode == 2) {
                this.keyMode = 0;
            } else if (gameAction == 2) {
                this.keyMode = 1;
            } else if (keyCode == 53 && this.keyMode == 1) {
                this.keyMode = 2;
            } else {
                this.keyMode = 0;
            }

            // Every key except the soft keys and the shortcut key still reaches the superclass.
            super.keyPressed(keyCode);
        }
    }

    public final void enableRepaint() {
        super.enableRepaint();

        if (super.commandListener != null) {
            // After repaint is enabled, the listener, if one is set, is told with action 38.
            super.commandListener.notifyCommand(this, 38);
        }
    }

    public final void clearOverlays() {
        super.clearOverlays();
        // Both clearOverlays and disableRepaint stop the spinner while navigating and stop the
        // detail text's scroll.
        if (this.navigating) {
            this.routeBar.stop();
        }

        this.detailText.stopScroll();
    }

    public final void disableRepaint() {
        super.disableRepaint();
        if (this.navigating) {
            this.routeBar.stop();
        }

        this.detailText.stopScroll();
    }

    private void setNavigating(boolean active) {
        // Setting the same value again is a no-op, so start and stop calls are not repeated.
        if (this.navigating == active) {
            return;
        }

        this.navigating = active;
        if (active) {
            this.idleBar.setVisible(false);
            this.routeBar.start();
            this.routeBar.setVisible(true);
        } else {
            this.routeBar.stop();
            this.routeBar.setVisible(false);
            this.idleBar.setVisible(true);
        }
    }

    static {
        labels = UiStrings.compassPoints;
    }
}
