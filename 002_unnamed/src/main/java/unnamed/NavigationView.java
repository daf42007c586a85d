/*
 * A centered dialog holding a title, an optional arrow image, a stack of menu rows and a "<n>"
 * countdown label. layoutRows places the rows up from the bottom edge, puts the label above them
 * and the arrow and title at the top, and grows the dialog when the title does not fit. It runs
 * again on each paint. focus schedules this view on the shared TimerQueue for timeoutSeconds;
 * awaitMillis rewrites the countdown and cancel presses the dismiss key. Moving focus between
 * items stops the countdown. Mode 3 adds a text line and enables setInstruction; float mode (2)
 * counts down for 2 seconds with the label hidden.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NavigationView extends Component implements Lifecycle {

    public final static int MODE_FIXED = 0;
    public final static int MODE_FLOAT = 2;
    public static TimerQueue timerQueue = TimerQueue.getInstance();
    public int mode;
    /**
     * Seconds passed to the timer on focus and shown in the label when it is first built.
     */
    public int timeoutSeconds = 7;
    public ScrollTextItem arrowImage;
    private ScrollTextItem titleBar;
    private ScrollTextItem countLabel;
    private boolean countVisible = false;
    private Vector rows;
    private int defaultFont = 5;

    public NavigationView() {
        this(MODE_FIXED);
    }

    public NavigationView(int type) {
        rows = new Vector();
        mode = type;
        // Fixed mode and mode 3 start with one row of height 27.
        if (mode == MODE_FIXED || mode == 3) {
            addRow(27, 27);
        }
        if (mode == MODE_FLOAT) {
            setCountVisible(true);
            // In float mode the countdown still runs, but layoutRows keeps its label hidden.
            timeoutSeconds = 2;
            if (countLabel != null) {
                countLabel.visible = false;
            }
        }
        visible = false;
        width = AppConfig.theme.dialogWidth;
        height = AppConfig.theme.dialogHeight;
        if (mode == 3) {
            // Mode 3 adds one line of the theme font chosen by anchor for the instruction text.
            height += AppConfig.theme.fonts[anchor].getHeight();
        }
        // Subtraction binds tighter than the shift, so this centers the dialog: a screen of 240
        // and a width of 200 give 20.
        left = AppConfig.theme.screenWidth - width >> 1;
        top = AppConfig.theme.screenHeight - height >> 1;
        fillColor = 0xFFFFFF;
    }

    public void setInstruction(int turnType, String distance, String street, Image image) {
        // Only mode 3 shows turn instructions.
        if (mode != 3) {
            return;
        }
        StringBuffer title = null;
        // Turn type 1 reads as a start, an empty or zero distance reads as an arrival, and
        // anything else reads as "on street - go distance".
        if (turnType == 1) {
            title = new StringBuffer().append("Start at " + street + " - go ").append(distance);
        } else if (distance.trim().length() == 0 || distance.trim().equals("0ft") || distance.trim().equals("0 ft")) {
            int index = street.indexOf("@");
            if (index > 0) {
                String streetA = street.substring(0, index);
                // "Main@5th" becomes "Main, 5th"; an "@" at index 0 is left as is.
                String streetB = street.substring(index + 1);
                street = streetA + ", " + streetB;
            }
            title = new StringBuffer().append("Arrive at ").append(street);
        } else {
            title = new StringBuffer().append(" on " + street + " - go ").append(distance);
        }
        StringBuffer instruction = title;
        if (arrowImage != null) {
            // Any earlier arrow image child is removed before the new one is added.
            removeChild(arrowImage);
            arrowImage = null;
        }
        if (image != null) {
            arrowImage = new ScrollTextItem(image);
            addChild(arrowImage);
        }
        setTitle(instruction.toString());
    }

    public final void setCountVisible(boolean visible) {
        countVisible = visible;
        if (countLabel != null) {
            countLabel.visible = countVisible;
        }
    }

    public final void setTitle(String title) {
        setTitle(title, defaultFont);
    }

    public final void setTitle(String title, int anchor) {
        if (title == null) {
            return;
        }
        if (titleBar == null) {
            // Leaves room for the left and bottom edges and three 6-pixel paddings.
            int fillWidth = width - edgeLeftWidth - edgeBottomWidth - 6 - 6 - 6;
            titleBar = new ScrollTextItem(title, anchor, fillWidth);
            titleBar.active = false;
            addChild(titleBar);
        } else {
            titleBar.setText(title, false);
            titleBar.setAnchor(anchor);
        }
        titleBar.selectedColor = AppConfig.theme.highlightColor;
        titleBar.alignment = 2;
        titleBar.active = false;
        layoutRows();
    }

    public final void addRow(int fontHeight, int backgroundHeight) {
        MenuItem row = new MenuItem(fontHeight, backgroundHeight);
        row.backColorId = AppConfig.theme.itemBackColor;
        row.colorCfgKey = AppConfig.theme.itemFocusBackColor;
        row.colorKey = AppConfig.theme.itemForeColor;
        row.fontCfgId = AppConfig.theme.highlightColor;
        rows.addElement(row);
        addChild(row);
        layoutRows();
    }

    private void layoutRows() {
        if (titleBar != null) {
            titleBar.updateSize();
        }
        // Rows are stacked upward from the bottom edge, so the last row added sits lowest; y ends
        // at the top of the stack.
        int y = height - cornerBottomLeftHeight;
        for (int i = rows.size() - 1; i >= 0; i--) {
            Widget row = (MenuItem) rows.elementAt(i);
            y -= row.height;
            row.left = edgeLeftWidth;
            row.top = y;
        }
        // Built once, on the first layout, with the timeoutSeconds of that moment.
        if (countLabel == null) {
            StringBuffer customScrollText = new StringBuffer().append("<").append(timeoutSeconds).append(">");
            countLabel = new ScrollTextItem(customScrollText.toString());
            countLabel.selectedColor = AppConfig.theme.highlightColor;
            countLabel.active = false;
            addChild(countLabel);
        }
        // The label takes room above the rows only when shown and not in float mode.
        if (countVisible && mode != MODE_FLOAT) {
            y -= countLabel.height;
            countLabel.visible = true;
            countLabel.left = width - countLabel.width >> 1;
            countLabel.top = y;
        } else {
            countLabel.visible = false;
        }
        int OFFSET = 2;

        int offset = 0;
        if (arrowImage != null) {
            y -= arrowImage.height;
            // The arrow pushes the title down by its height plus 2 pixels.
            offset = arrowImage.height + OFFSET;
            int CENTER_HORIZONTAL = 2;
            arrowImage.left = (width - arrowImage.width) / CENTER_HORIZONTAL;
            arrowImage.top = 1;
        }
        if (titleBar != null) {
            int PADDING = 6;
            titleBar.left = edgeLeftWidth + PADDING;
            titleBar.top = cornerTopLeftHeight + offset;
            // The title is stretched to fill the space down to y.
            if (titleBar.height <= y - titleBar.top) {
                titleBar.height = y - titleBar.top;
            } else {
                // the text does not fit: grow the dialog and push the lower items down
                int extra = titleBar.height - (y - cornerTopLeftHeight);
                // Example with no arrow: title height 80 and 60 pixels of room give extra 20 and
                // gap 22, so the dialog grows by 22.
                int gap = extra + OFFSET;
                height += gap;

                countLabel.top += gap;
                for (int i = rows.size() - 1; i >= 0; i--) {
                    Widget row = (MenuItem) rows.elementAt(i);
                    row.top += gap;
                }

            }
        }
        if (arrowImage != null && titleBar != null) {
            int extra = arrowImage.height;
            // The arrow sits one pixel above the title.
            arrowImage.top = titleBar.top - extra - 1;
        }
        int OVERFLOW = 0;
        // A dialog that runs off the bottom of the screen is moved up, but never above 0.
        if (top + height + cornerBottomLeftHeight > AppConfig.theme.screenHeight) {
            top = AppConfig.theme.screenHeight - height - cornerBottomLeftHeight;
            if (top < 0) {
                top = OVERFLOW;
            }
        }
    }

    public final void focus() {
        super.focus();
        if (countVisible) {
            // The timer takes milliseconds.
            timerQueue.schedule(this, timeoutSeconds * 1000);
        }
    }

    public final void unfocus() {
        super.unfocus();
        timerQueue.cancel(this);
    }

    public final void onItemSelected(int action) {
        unfocus();
        if (canvas != null) {
            canvas.commandListener.notifyCommand(canvas, action);
        }
    }

    /**
     * The focused child sees the key first. softDismissKey is turned into dismissKey by calling
     * this method again. getItemAt maps the key to an action: 1 and 6 move focus and stop the
     * countdown, and 5 dismisses. Every key is reported as handled.
     */
    public final boolean handleKey(int key) {
        if (focusIndex >= 0) {
            Widget child = getChild(focusIndex);
            if (child.handleKey(key)) {
                return true;
            }
        }

        if (key == AppConfig.theme.softDismissKey) {
            handleKey(AppConfig.theme.dismissKey);
            return true;
        }
        int action = getItemAt(key);
        if (action == 1) {
            if (focusPrevious()) {
                timerQueue.cancel(this);
                setCountVisible(false);
                notifyChanged();
                return true;
            }
        } else if (action == 6) {
            if (focusNext()) {
                timerQueue.cancel(this);
                setCountVisible(false);
                notifyChanged();
                return true;
            }
        } else if (action == 5) {
            handleKey(AppConfig.theme.dismissKey);
            return true;
        }
        return true;
    }

    public final void cancel() throws Exception {
        handleKey(AppConfig.theme.dismissKey);
        if (mode == MODE_FLOAT) {
            BaseScreen screen = getScreen();
            if (screen != null && screen.commandListener != null) {
                // Float mode also sends command -113 to the owning screen and gives up focus.
                screen.commandListener.notifyCommand(screen, -113);
            }
            unfocus();
        }
    }

    public final void awaitMillis(long millis) throws Exception {

        int MS_PER_SECOND = 1000;
        int OFFSET_AFTER_LEFT = 1;
        // The seconds are rounded down, then 1 is added for display, so 1500 ms shows "<2>".
        int seconds = (int)millis / MS_PER_SECOND;

        StringBuffer customScrollText = new StringBuffer().append("<").append(seconds + OFFSET_AFTER_LEFT).append(">");
        countLabel.setText(customScrollText.toString(), true);
        notifyChanged();
    }

    public final void paint(Graphics g) {
        layoutRows();
        g.translate(left, top);
        paintFrame(g);
        super.paint(g);
        g.translate(-left, -top);
    }
}
