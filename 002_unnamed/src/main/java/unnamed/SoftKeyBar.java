package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Soft-key bar showing a left and a right command label, with an optional
 * backing panel of further commands.
 *
 * <p>The select key sends the right command and the back key the left
 * command to the parent screen's command listener. Keys are passed to the
 * backing panel while it is shown.</p>
 */
public final class SoftKeyBar extends Widget {

    /** Font used for the labels. */
    private static final Font font = AppConfig.instance.fonts[2];

    /** Parent screen containing this component. */
    public BaseScreen parent = null;

    /** Command shown on the left and sent by the back key. */
    public int leftValue = -1;

    /** Command shown on the right and sent by the select key. */
    public int rightValue = -1;

    /** Command overriding the right label, or -1. */
    public int pendingIndex = -1;

    /** Dialog that receives the select key instead of the listener, or null. */
    private DialogPanel currentAction = null;

    /** Side on which the panel was opened: 0 left, 1 right, -1 none. */
    private byte state = -1;

    /** Whether the labels are shown and keys are handled. */
    private boolean enabled2 = true;

    /** Backing panel with further commands. */
    public ListLayout panel;

    /** Whether Up arrow key represents selection of the right slot. */
    private boolean allowUp = true;

    /** Whether Down arrow key represents selection of the left slot. */
    private boolean allowDown = true;

    /** Whether Left arrow key represents selection of the left slot. */
    private boolean allowLeft = false;

    /** Whether Right arrow key represents selection of the right slot. */
    private boolean allowRight = false;

    /** When enabled, the panel is cleared before a command is sent. */
    private boolean wrapping = false;

    /** Background image for the menu item. */
    private Image background;

    /** Whether this component currently has keyboard focus. */
    private boolean focused;

    /** Command id set on the side that opens the panel. */
    public int defaultIndex = 9;

    /** Loads the background image. */
    public SoftKeyBar() {
        // A null image skips the background in paint.
        background = ImageLoader.loadCachedImage(AppConfig.images.popupIcon);
    }

    /** Propagates focus state to the backing panel. */
    public final void setFocused(boolean focused) {
        this.focused = focused;
        if (panel != null) {
            panel.setEnabled(this.focused);
            // Losing focus also closes the panel.
            if (!this.focused) panel.unfocus();
        }
    }

    /** Drops the backing panel. */
    public final void clearPanel() {
        this.panel = null;
    }

    /**
     * Displays the panel with the given message body and index.
     *
     * @param message message body text to display
     * @param n       index key to associate with this menu entry
     */
    public final void showMessage(final String message, final int n) {
        showPanel(message, n, AppConfig.instance.defaultState);
    }

    /** Internal display method that lazily creates the backing panel and delegates to its showMessage. */
    private synchronized void showPanel(final String text, final int index, final byte state) {
        // State 0 opens the panel on the left side, any other value on the right; once a side is
        // chosen the other side is refused.
        if (state == 0) {
            if (this.state == 1) return;
            this.state = 0;
            // With swapped slots the left-side panel puts its command on the right key.
            if (AppConfig.instance.swapSlots)
                rightValue = defaultIndex;
            else
                leftValue = defaultIndex;
            if (panel == null) {
                // The panel is created once and reused on later calls, keeping its first mode and
                // position.
                panel = new ListLayout(ListLayout.MODE_LEFT, this.left, this.top);
                panel.canvas = parent;
            }
        } else {
            if (this.state == 0) return;
            this.state = 1;
            rightValue = defaultIndex;
            if (panel == null) {
                panel = new ListLayout(ListLayout.MODE_RIGHT, this.left + this.width, this.top);
                panel.canvas = parent;
            }
        }
        panel.addItem(text, index);
        if (parent != null) parent.setInfoPanel(panel);
    }

    /** Sets the dialog that receives the select key and the command shown on the right. */
    public synchronized final void setAction(DialogPanel con) {
        if (con == null) return;
        // A dialog with a cursor state supplies the right label and takes the select key; one with
        // only a page index takes the key but keeps the current label.
        if (con.cursorState != -1) {
            pendingIndex = con.cursorState;
            currentAction = con;
        } else if (con.pageIndex != -1) {
            pendingIndex = this.rightValue;
            currentAction = con;
        } else {
            pendingIndex = this.rightValue;
            currentAction = null;
        }
    }

    /** Routes arrow key events through handleKey as select or back keys, depending on the key bindings. */
    public final boolean handleKey2(final int keyCode) {
        // Arrow keys are only translated; handleKey2 never sends a command itself.
        final int l2 = this.getItemAt(keyCode);
        if (((keyCode == AppConfig.instance.keyUp) && allowUp) ||
            ((l2 == 5) && allowRight)) {
            if (this.handleKey(AppConfig.instance.keySelect)) return true;
        } else if (((keyCode == AppConfig.instance.keyDown) && allowDown) ||
                ((l2 == 2) && allowLeft)) {
            if (this.handleKey(AppConfig.instance.keyBack)) return true;
        }
        return false;
    }

    /** Relays key events to the backing panel, routing select and back keys to the parent command listener. */
    public final boolean handleKey(final int keyCode) {
        if (this.parent == null) return false;
        if (!enabled2) return false;

        // Select or back opens the panel only when that key's command is defaultIndex or 36.
        final boolean select = ((keyCode == AppConfig.instance.keySelect) &&
                ((this.rightValue == defaultIndex) ||
                 (this.rightValue == 36)));

        final boolean back = ((keyCode == AppConfig.instance.keyBack) &&
                ((this.leftValue == defaultIndex) ||
                 (this.leftValue == 36)));

        if ((!select && !back) || (panel == null)) {
            if ((panel != null) &&
                ((Widget) panel).visible && ((Widget) panel).enabled) {
                panel.handleKey(keyCode);
                // With wrapping on, select and back go to the panel and then also through to the
                // command routing below.
                if (!wrapping || ((keyCode != AppConfig.instance.keySelect) &&
                            (keyCode != AppConfig.instance.keyBack)))
                    return true;
            }

            if (keyCode == AppConfig.instance.keySelect) {
                int cmd = (this.pendingIndex != -1)
                        ? this.pendingIndex
                        : this.rightValue;
                // The label override counts for this check, but the command sent is rightValue.
                if (cmd == -1) return false;
                if ((currentAction == null) &&
                        (this.parent.commandListener != null)) {
                    if (wrapping && (panel != null) &&
                            ((Widget) panel).visible)
                        panel.unfocus();
                    if (this.rightValue == -1) return false;
                    this.parent.commandListener.notifyCommand(
                            (BaseScreen )this.parent,
                            this.rightValue);
                } else if (currentAction != null) {
                    // The dialog is marked submitted and then given keyUp, so it sees the select
                    // as its own confirm.
                    currentAction.submitted = true;
                    currentAction.handleKey((int)AppConfig.instance.keyUp);
                }
                return true;
            }

            if (keyCode == AppConfig.instance.keyBack) {
                if (this.parent.commandListener != null) {
                    if (this.leftValue == -1) return false;
                    if (wrapping && (panel != null) &&
                            ((Widget) panel).visible)
                        panel.unfocus();
                    this.parent.commandListener.notifyCommand((BaseScreen )this.parent, this.leftValue);
                }
                return true;
            }
            return false;
        }

        /* copy the labels onto the panel; the opening key gets 36 and 37 while it is hidden */
        if (back && !((Widget) panel).visible) {
            ((Component) panel).leftCommandId = 36;
            panel.rightCommandId = 37;
        } else {
            ((Component) panel).leftCommandId = this.leftValue;
        }
        if (select && !((Widget) panel).visible) {
            panel.rightCommandId = 36;
            ((Component) panel).leftCommandId = 37;
        } else if (!back || ((Widget) panel).visible) {
            panel.rightCommandId = this.rightValue;
        }
        panel.toggleFocus();
        final BaseScreen f = (BaseScreen )this.parent;
        if (!((Widget) panel).visible) {
            // onEnter runs only when the panel was hidden before this key.
            f.onEnter();
        }
        return true;
    }

    /** {@inheritDoc} Draws the tiled background and the left and right labels. */
    public final void paint(final Graphics g) {
        g.translate(this.left, this.top);

        g.setColor(0);
        g.setFont(SoftKeyBar.font);

        // Draw background
        if (background != null) {
            // One more tile than fits whole covers any leftover width.
            for (int i = 0; i < ((width / background.getWidth()) + 1); i++) {
                g.drawImage(background, i * background.getWidth(),
                        0, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (enabled2) {
            final int fh = AppConfig.getFont(this.anchor).getHeight();
            if ((leftValue >= 0) &&
                    (leftValue < UiStrings.buttonLabels.length))
                g.drawString(UiStrings.buttonLabels[leftValue], 4,
                        (this.height - fh) / 2,
                        Graphics.LEFT | Graphics.TOP);

            int line = -1;
            if ((pendingIndex >= 0) &&
                    (pendingIndex < UiStrings.buttonLabels.length))
                line = pendingIndex;
            else if ((rightValue >= 0) &&
                    (rightValue < UiStrings.buttonLabels.length))
                line = rightValue;

            // Index 0 is never drawn on the right, though it is allowed on the left.
            if (line > 0) {
                g.drawString(UiStrings.buttonLabels[line], this.width - 4,
                        (this.height - fh) / 2,
                        Graphics.RIGHT | Graphics.TOP);
            }
        }

        // Translation is undone so later widgets draw at their own positions.
        g.translate(-this.left, -this.top);
    }

    /** Requests the parent screen repaint the item's region and syncs the backing panel's bounds. */
    public final void notifyChanged() {
        if (this.parent == null) return;
        this.parent.repaintRegion(this.left, this.top, this.width, this.height);
        if ((panel != null) &&
                ((Widget) panel).visible) {
            // Applying the panel's current bounds again makes it lay out once more while shown.
            panel.applyBounds(
                    ((Widget) panel).left, ((Widget) panel).top,
                    ((Widget) panel).width, ((Widget) panel).height);
        }
    }

}
