/*
 * A framed panel container that takes over the screen's soft keys and locks its BaseScreen while
 * shown, then gives both back when hidden. The frame is either plain (1-pixel sizes, theme
 * frameColor) or built from eight cached images whose sizes the constructor stores as bytes for
 * paintFrame to tile with clips. focus and unfocus flip visible, mark the panel dirty and call
 * notifyChanged, which repaints the whole screen after a change of visibility and only the panel's
 * own rectangle otherwise. AppConfig.theme and textIds must be set before a panel is constructed.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Component extends ComponentContainer {
    /**
     * Index into UiStrings.buttonLabels for the left soft key, or -1 for none; handed to
     * canvas.setCommands when the panel is shown.
     */
    public int leftCommandId;
    public int rightCommandId;
    /**
     * When false, the screen's soft keys are cleared while the panel is visible.
     */
    public boolean dismissible = true;
    public Command leftCommand;
    public Command rightCommand;
    /**
     * Built once per panel, from label 3, as soon as the field initialisers run.
     */
    public Command okCommand = AppConfig.makeLeftCommand(3);
    /**
     * True means the next notifyChanged repaints the whole screen instead of just this panel's
     * rectangle; it starts true and focus and unfocus set it again.
     */
    public boolean dirty = true;
    public Image cornerTopLeft;
    public Image cornerTopRight;
    public Image cornerBottomLeft;
    public Image cornerBottomRight;
    public Image edgeTop;
    public Image edgeLeft;
    public Image edgeRight;
    public Image edgeBottom;
    /**
     * Stored as bytes, so an image side above 127 pixels would wrap to a negative size.
     */
    public byte cornerTopLeftWidth;
    public byte cornerTopLeftHeight;
    public byte cornerTopRightWidth;
    public byte cornerTopRightHeight;
    public byte cornerBottomLeftWidth;
    public byte cornerBottomLeftHeight;
    public byte cornerBottomRightHeight;
    public byte edgeTopHeight;
    public byte edgeLeftWidth;
    public byte edgeRightWidth;
    public byte edgeRightHeight;
    public byte edgeBottomWidth;
    public byte edgeBottomHeight;
    public int fillColor;
    /**
     * 1 in plain mode, otherwise the larger side of the top-left corner image.
     */
    public int padding;

    /**
     * Every panel starts hidden and with no soft-key ids; plain mode gives every frame size 1 so
     * paintFrame's arithmetic still works without images.
     */
    public Component() {
        this.visible = false;
        this.leftCommandId = -1;
        this.rightCommandId = -1;
        if (AppConfig.theme.plainFrames) {
            this.padding = 1;
            this.cornerTopLeftWidth = 1;
            this.cornerTopLeftHeight = 1;
            this.cornerTopRightWidth = 1;
            this.cornerTopRightHeight = 1;
            this.cornerBottomLeftWidth = 1;
            this.cornerBottomLeftHeight = 1;
            this.cornerBottomRightHeight = 1;
            this.edgeTopHeight = 1;
            this.edgeLeftWidth = 1;
            this.edgeRightWidth = 1;
            this.edgeRightHeight = 1;
            this.edgeBottomWidth = 1;
            this.edgeBottomHeight = 1;
            this.fillColor = AppConfig.theme.frameColor;
        } else {
            this.cornerTopLeft = ImageLoader.loadCachedImage(AppConfig.textIds.frameTopLeft);
            this.cornerTopRight = ImageLoader.loadCachedImage(AppConfig.textIds.frameTopRight);
            this.cornerBottomLeft = ImageLoader.loadCachedImage(AppConfig.textIds.frameBottomLeft);
            this.cornerBottomRight = ImageLoader.loadCachedImage(AppConfig.textIds.frameBottomRight);
            this.edgeTop = ImageLoader.loadCachedImage(AppConfig.textIds.frameTop);
            this.edgeLeft = ImageLoader.loadCachedImage(AppConfig.textIds.frameLeft);
            this.edgeRight = ImageLoader.loadCachedImage(AppConfig.textIds.frameBottom);
            this.edgeBottom = ImageLoader.loadCachedImage(AppConfig.textIds.frameRight);
            this.padding = Math.max(this.cornerTopLeft.getWidth(), this.cornerTopLeft.getHeight());
            this.cornerTopLeftWidth = (byte)this.cornerTopLeft.getWidth();
            this.cornerTopLeftHeight = (byte)this.cornerTopLeft.getHeight();
            this.cornerTopRightWidth = (byte)this.cornerTopRight.getWidth();
            this.cornerTopRightHeight = (byte)this.cornerTopRight.getHeight();
            this.cornerBottomLeftWidth = (byte)this.cornerBottomLeft.getWidth();
            this.cornerBottomLeftHeight = (byte)this.cornerBottomLeft.getHeight();
            this.cornerBottomRight.getWidth();
            this.cornerBottomRightHeight = (byte)this.cornerBottomRight.getHeight();
            this.edgeTop.getWidth();
            this.edgeTopHeight = (byte)this.edgeTop.getHeight();
            this.edgeLeftWidth = (byte)this.edgeLeft.getWidth();
            this.edgeLeft.getHeight();
            this.edgeRightWidth = (byte)this.edgeRight.getWidth();
            this.edgeRightHeight = (byte)this.edgeRight.getHeight();
            this.edgeBottomWidth = (byte)this.edgeBottom.getWidth();
            this.edgeBottomHeight = (byte)this.edgeBottom.getHeight();
            this.fillColor = 16777215;
        }
    }

    /**
     * Only stores the id and its Command; the screen sees the new id at the next focus, or at
     * setDismissible(true) while visible.
     */
    public final void setLeftCommandId(int commandId) {
        this.leftCommandId = commandId;
        this.leftCommand = AppConfig.makeLeftCommand(commandId);
    }

    public final void setRightCommandId(int commandId) {
        this.rightCommandId = commandId;
        this.rightCommand = AppConfig.makeRightCommand(commandId);
    }

    /**
     * Does nothing when the value is unchanged, and touches the screen's commands only while the
     * panel is attached and visible.
     */
    public final void setDismissible(boolean enabled) {
        if (this.dismissible == enabled) {
            return;
        }
        this.dismissible = enabled;
        if (this.canvas != null && this.visible) {
            if (this.dismissible) {
                this.canvas.setCommands(this.leftCommandId, this.rightCommandId);
            } else {
                this.canvas.setCommands(-1, -1);
            }
        }
    }

    /**
     * Returns true whatever the panel's state; isFocused2 is the one that reports visibility.
     */
    public final boolean isFocused() {
        return true;
    }

    /**
     * A soft key whose command id is 36 closes the panel. Every other key goes to the container
     * first, and the method always returns true, so no key passes beyond an open panel.
     */
    public boolean handleKey(int keyCode) {
        if (keyCode == AppConfig.theme.leftSoftKey && this.leftCommandId == 36) {
            this.unfocus();
            return true;
        }
        if (keyCode == AppConfig.theme.rightSoftKey && this.rightCommandId == 36) {
            this.unfocus();
            return true;
        }
        if (!super.handleKey(keyCode)) {
            // wrap focus around at the first and last child
            int action = this.getItemAt(keyCode);
            // Example with 3 children: action 1 at index 0 moves focus to index 2, and action 6 at
            // index 2 moves it back to 0.
            if (action == 1 && this.focusIndex == 0) {
                this.setFocus(this.children.size() - 1);
                this.notifyChanged();
            } else if (action == 6 && this.focusIndex == this.children.size() - 1) {
                this.setFocus(0);
                this.notifyChanged();
            }
        }
        return true;
    }

    public final boolean handleAction(int keyCode) {
        super.handleAction(keyCode);
        return true;
    }

    /**
     * Does nothing when already hidden. It unlocks the screen, puts back the commands the screen
     * had before, and marks the panel dirty so the whole screen repaints without it.
     */
    public void unfocus() {
        if (!this.visible) {
            return;
        }
        BaseScreen scr = this.getScreen();
        if (scr != null) {
            scr.locked = false;
        }
        this.dirty = true;
        this.visible = false;
        if (this.canvas != null) {
            this.canvas.restoreCommands();
        }
        this.notifyChanged();
    }

    /**
     * Mirror of unfocus: locks the screen and installs this panel's command ids, even when
     * dismissible is false.
     */
    public void focus() {
        if (this.visible) {
            return;
        }
        BaseScreen scr = this.getScreen();
        if (scr != null) {
            scr.locked = true;
        }
        this.dirty = true;
        this.visible = true;
        if (this.canvas != null) {
            this.canvas.setCommands(this.leftCommandId, this.rightCommandId);
        }
        this.notifyChanged();
    }

    public final void toggleFocus() {
        if (this.visible) {
            this.unfocus();
        } else {
            this.focus();
        }
    }

    public final boolean isFocused2() {
        return this.visible;
    }

    public final BaseScreen getScreen() {
        BaseScreen screen = this.canvas;
        return screen;
    }

    /**
     * Without a canvas nothing is repainted and dirty stays set, so the first repaint after
     * attaching covers the whole screen.
     */
    public final void notifyChanged() {
        if (this.canvas != null) {
            if (this.dirty) {
                this.canvas.repaintIfVisible();
                this.dirty = false;
            } else {
                this.canvas.repaintRegion(this.left, this.top, this.width, this.height);
            }
        }
    }

    /**
     * Empty hook that subclasses override to react to a chosen item.
     */
    public void onItemSelected(int itemIndex) {
    }

    /**
     * Plain mode fills the panel and outlines it in frameColor. Image mode fills the inner band,
     * tiles the four edges with the clip limited to the span between corners, then draws the
     * corners on top so they cover the tile ends.
     */
    public final void paintFrame(Graphics g) {
        if (AppConfig.theme.plainFrames) {
            g.setColor(this.fillColor);
            g.fillRect(0, 0, this.width, this.height);
            g.setColor(AppConfig.theme.frameColor);
            g.drawRect(0, 0, this.width, this.height);
            return;
        }
        g.setColor(this.fillColor);
        // The fill starts 1 pixel above the top corner's lower edge and runs 2 pixels taller than
        // the gap between corners, overlapping the edge images by a pixel on each side.
        g.fillRect(0, (int)this.cornerTopLeftHeight - 1, this.width, this.height - (int)this.cornerTopLeftHeight - (int)this.cornerBottomLeftHeight + 2);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int edgeW = this.width - (int)this.cornerTopLeftWidth - (int)this.cornerTopRightWidth;
        int edgeH = this.height - (int)this.cornerTopLeftHeight - (int)this.cornerBottomLeftHeight;
        int x = this.cornerBottomLeftWidth;
        // Example: width 100, corners 8 wide and a tile step of 10 draw tiles at x = 8, 18, ...,
        // 88; the clip from 8 to 92 trims the last tile.
        while (x < this.width - this.cornerBottomLeftWidth) {
            g.setClip(this.cornerTopLeftWidth, 0, edgeW, this.edgeTopHeight);
            g.drawImage(this.edgeTop, x, 0, 20);
            g.setClip(this.cornerBottomLeftWidth, this.height - (int)this.edgeRightHeight, edgeW, this.edgeRightHeight);
            g.drawImage(this.edgeRight, x, this.height, 36);
            x += (int)this.edgeRightWidth;
        }
        int y = this.cornerTopRightHeight;
        while (y < this.height - (int)this.cornerBottomRightHeight) {
            g.setClip(0, (int)this.cornerTopLeftWidth, (int)this.cornerTopLeftWidth, edgeH);
            g.drawImage(this.edgeLeft, 0, y, 20);
            g.setClip(this.width - (int)this.cornerTopRightWidth, (int)this.cornerBottomLeftWidth, (int)this.cornerTopRightWidth, edgeH);
            g.drawImage(this.edgeBottom, this.width, y, 24);
            y += (int)this.edgeBottomHeight;
        }
        // The saved clip is restored before the corners, which lie outside the edge clips, and for
        // whatever the caller draws next.
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(this.cornerTopLeft, 0, 0, 20);
        g.drawImage(this.cornerTopRight, this.width, 0, 24);
        g.drawImage(this.cornerBottomLeft, 0, this.height, 36);
        g.drawImage(this.cornerBottomRight, this.width, this.height, 40);
    }
}
