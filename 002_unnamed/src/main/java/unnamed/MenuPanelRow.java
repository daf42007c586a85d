/*
 * Draws one 18-pixel menu row across the screen width: its label, an optional state icon and, when
 * focused, a highlight band with a right-aligned arrow. The theme colors are copied into static
 * fields once, when the class loads. Size changes are checked against the enclosing MenuPanel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanelRow extends Widget {
    public static final int highlightFill;
    public static final int highlightLine;
    public static final int textColor;
    public boolean selected = false;
    /**
     * Only state 1 draws an icon; any other value leaves the row without one.
     */
    private int iconState = 0;
    public String label = null;

    public MenuPanelRow(String label, int anchor) {
        this.label = label;
        this.anchor = anchor;
        this.setHeight(18);
        this.width = AppConfig.theme.screenWidth;
    }

    public final void setIconState(int state) {
        this.iconState = state;
        this.width = AppConfig.theme.screenWidth;
    }

    public final void paint(Graphics g) {
        Image icon;
        if (this.iconState == 1 &&
            (icon = ImageLoader.loadCachedImage(this.selected
                                                ? AppConfig.images
                                                .selectedIconId
                                                : AppConfig.images
                                                .normalIconId)) != null) {
            // Anchor 6 is LEFT plus VCENTER, so the icon's vertical center sits at half the row
            // height.
            g.drawImage(icon, 0, this.height / 2, 6);
        }

        int textX = AppConfig.theme.textPadding + 10;
        g.setFont(AppConfig.getFont(this.anchor));
        if (this.isFocused()) {
            g.setColor(highlightFill);
            int offset = 0;

            // sum up the horizontal offsets of all enclosing containers
            Widget widget;
            for (widget = this; widget.container != null;
                 widget = (Widget) widget.container) {
                offset += ((Widget) widget.container).left;
            }

            // The band and its two lines start at the text's x, which leaves the icon area
            // unhighlighted.
            g.fillRect(textX, 0,
                       AppConfig.theme.screenWidth,
                       this.height);
            g.setColor(highlightLine);
            g.drawLine(textX, 0,
                       AppConfig.theme.screenWidth,
                       0);
            g.drawLine(textX, this.height - 1,
                       AppConfig.theme.screenWidth,
                       this.height - 1);
            // Enclosing containers shift this row to the right, so subtracting their summed
            // offsets keeps the arrow 11 pixels from the real screen edge. For example, a row
            // inside a container at left 20 draws the arrow 20 pixels further left in its own
            // coordinates.
            g.drawString(">",
                         AppConfig.theme.screenWidth -
                         11 - offset,
                         (this.height -
                          AppConfig.getFont(this.anchor)
                                  .getHeight()) / 2, 24);
        } else {
            g.setColor(textColor);
        }

        // Anchor 20 is LEFT plus TOP, and the y value centers the font: a row height of 18 and a
        // font height of 12 give y 3.
        g.drawString(this.label, textX,
                     (this.height -
                      AppConfig.getFont(this.anchor).getHeight()) /
                     2,
                     20);
    }

    public final void onSizeChanged() {
        // Listeners are notified only when the MenuPanel's hitTest rejects the row's current top
        // and height.
        if (!this.hitTest(this.top, this.height)) {
            this.notifyChanged();
        }

    }

    private boolean hitTest(int y, int height) {
        // The container must be a MenuPanel; any other container type throws a ClassCastException
        // here.
        return ((MenuPanel) this.container).hitTest(y, height);
    }

    static {
        highlightFill = AppConfig.theme.highlightFill;
        highlightLine = AppConfig.theme.highlightLine;
        textColor = AppConfig.theme.textColor;
    }
}
