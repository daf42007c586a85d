/*
 * Shows a centered dialog with a title row above a list of selectable option rows, and reports the
 * choice through the canvas's command listener. The constructor sizes the dialog for the title
 * alone. setOptions then stacks MenuItem rows under the title, widening the dialog to the widest
 * row and recentering it. nextOption and previousOption cycle the focus over the rows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OptionPicker extends Component {
    private String title;
    private int titleFont;
    /**
     * Holds the starting dialog width, which is three quarters of the screen width.
     */
    private int rowHeight;
    public String[] options;
    private ScrollTextItem titleItem;
    private boolean initialized;

    public OptionPicker(String title, DialogPanel panel) {
        this.titleFont = AppConfig.theme.titleFontIndex;
        this.rowHeight = AppConfig.theme.screenWidth * 3 / 4;
        this.initialized = false;
        this.title = title;
        this.titleItem = new ScrollTextItem(title);
        this.titleItem.setAnchor(this.titleFont);
        this.titleItem.alignment = 2;
        this.titleItem.selectedColor = AppConfig.theme.selectedColor;
        this.titleItem.left = padding;
        this.titleItem.top = edgeTopHeight;
        this.addChild(this.titleItem);
        this.setWidth(this.rowHeight);
        // The height is the title font height plus edgeTopHeight and edgeRightHeight. setOptions
        // takes edgeRightHeight back off before appending rows and adds it again after them.
        this.height = AppConfig.getFont(this.titleFont)
                              .getHeight() +
                      edgeTopHeight + edgeRightHeight;
        // Centers the dialog vertically, then lifts it 10 pixels above center.
        this.top = (AppConfig.theme.screenHeight - this.height) / 2 - 10;
        this.setLeftCommandId(36);
    }

    public final void paint(Graphics g) {
        if (this.visible && this.enabled) {
            g.translate(this.left, this.top);
            this.paintFrame(g);
            super.paint(g);
            g.translate(-this.left, -this.top);
        }
    }

    public final void setOptions(String[] labels, int[] ids) {
        this.options = labels;
        // Rows start where the current content ends, so the trailing edge is removed first and
        // added back after the last row. Each call appends rows below any that already exist.
        this.height -= edgeRightHeight;
        int i;
        if (AppConfig.getFont(this.titleFont).stringWidth(this.title) +
            (padding << 1) >
            this.width) {
            this.setWidth(AppConfig.getFont(this.titleFont)
                                  .stringWidth(this.title) +
                          (padding << 1));
        }

        // labels and ids are read at the same index, so ids needs at least as many entries as
        // labels.
        for (i = 0; i < labels.length; ++i) {
            Widget item;
            (item = new MenuItem(labels[i], ids[i],
                                 1)).left = this.edgeLeftWidth;
            item.top = this.height;
            this.height += item.height;
            // A wider row grows the dialog, and setWidth restretches every row already added; a
            // narrower row is stretched to the inner width. For example, with a width of 180 and
            // both edges 4, a row of 190 makes the dialog 198 wide.
            if (item.width + this.edgeLeftWidth + edgeBottomWidth >
                this.width) {
                this.setWidth(item.width +
                              this.edgeLeftWidth + edgeBottomWidth);
            } else {
                item.width = this.width - this.edgeLeftWidth -
                             edgeBottomWidth;
            }

            this.addChild(item);
        }

        this.height += edgeRightHeight;
        this.top = (AppConfig.theme.screenHeight - this.height) / 2 - 10;
    }

    /**
     * Ids are the indices 0..n-1, and the initialized flag makes onItemSelected report only -101.
     */
    public final void setOptionList(String[] labels) {
        int[] ids = new int[labels.length];

        for (int i = 0; i < ids.length; ++i) {
            ids[i] = i;
        }

        this.setOptions(labels, ids);
        this.initialized = true;
    }

    private void setWidth(int width) {
        this.width = width;
        this.titleItem.width = this.width - (padding << 1);

        // child 0 is the title, the rest are option rows
        for (int i = 1; i < this.children.size(); ++i) {
            MenuItem item;
            (item = (MenuItem) this.children.elementAt(i)).width = this.width -
                                                                   this.edgeLeftWidth -
                                                                   edgeBottomWidth;
        }

        // Horizontal centering is redone whenever the width changes.
        this.left = (AppConfig.theme.screenWidth - this.width) / 2;
    }

    public final String currentOption() {
        // The title holds child index 0, so focus index 1 maps to option 0.
        return this.options[this.focusIndex - 1];
    }

    public final void onItemSelected(int actionId) {
        this.unfocus();
        if (this.canvas != null) {
            this.canvas.commandListener.notifyCommand(this.canvas,
                                                    -101);
            if (!this.initialized) {
                this.canvas.commandListener.notifyCommand(this.canvas,
                                                        actionId);
            }
        }

    }

    public final String nextOption() {
        ++this.focusIndex;
        if (this.focusIndex >= this.children.size()) {
            // With three options there are four children, so moving past index 3 wraps to 1.
            this.focusIndex = 1;
        }

        return this.currentOption();
    }

    public final String previousOption() {
        --this.focusIndex;
        if (this.focusIndex < 1) {
            // Wraps to the last row, whose focus index equals the option count.
            this.focusIndex = this.options.length;
        }

        return this.currentOption();
    }
}
