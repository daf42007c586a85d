/*
 * Builds one focusable list row from four child items laid out side by side at height topY: the
 * row id, a formatted amount, a label and an icon. Icons come from a static cache shared by every
 * row until clearIconCache empties it. On each paint the row checks its focus, switches the
 * children's background and the label's scrolling, then lets the container paint the children.
 * Pressing the open key builds a NavigationView from the row's id, amount text, caption and icon
 * and shows it as the canvas popup.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuRow extends ComponentContainer {
    /**
     * These layout constants are copied from UiTheme.config once, when the class initializes, so
     * later config changes don't move existing or new rows.
     */
    public static final int labelX = UiTheme.config.labelX;
    public static final int valueX = UiTheme.config.valueX;
    public static final int iconX = UiTheme.config.iconX;
    public static final int topY = UiTheme.config.topY;
    public static final int rowMargin = UiTheme.config.rowMargin;
    /**
     * Width between labelX and iconX; for example labelX 20 and iconX 60 give 40.
     */
    public static final int leftWidth = UiTheme.config.iconX - UiTheme.config.labelX;
    public int rowId = 0;
    public ScrollTextItem titleText = new ScrollTextItem("");
    public ScrollTextItem amountText = new ScrollTextItem("");
    public ScrollTextItem labelText;
    public ScrollTextItem iconView;
    public String caption;
    public Image icon;
    private static Hashtable imageCache = new Hashtable();

    /**
     * layout runs before caption is assigned, which is fine because layout never reads caption.
     */
    public MenuRow(int id, int amount, int iconCode, String label, String caption, int extra) {
        this.labelText = new ScrollTextItem("", UiTheme.config.screenWidth - iconX);
        this.iconView = null;
        this.caption = "";
        this.rowId = id;
        this.layout(id, amount, iconCode, label);
        this.caption = caption;
    }

    /**
     * Negative codes return null without touching the cache; other codes are first folded onto a
     * shared code, so for example 81 and 82 both load and cache the image under 18. Synchronized
     * so two threads can't load the same code at the same moment.
     */
    private static synchronized Image cachedIcon(int code) {
        if (code < 0) return null;
        // Several codes share one icon.
        switch (code) {
            case 67:
                code = 26;
                break;
            case 70:
                code = 27;
                break;
            case 80:
            case 83:
            case 87:
                code = 19;
                break;
            case 81:
            case 82:
                code = 18;
                break;
            case 84:
            case 85:
            case 86:
                code = 17;
                break;
            case 16:
            case 88:
            case 113:
            case 114:
                code = 11;
        }
        Integer key = new Integer(code);
        Image img = (Image) imageCache.get(key);

        // The first request for a code loads it through ImageLoader.getSpecialImage; every later
        // request returns that same Image object.
        if (img == null) {
            img = ImageLoader.getSpecialImage(code);
            imageCache.put(key, img);
        }

        return img;
    }

    public static void clearIconCache() {
        imageCache.clear();
    }

    /**
     * Adds the children in a fixed order (title, amount, label, icon), each at y 0 with height
     * topY.
     */
    private void layout(int index, int amount, int iconCode, String label) {

        int bg = UiTheme.config.backgroundColor;
        // The title shows the id as decimal text, for example 7 becomes "7".
        this.titleText.setText("" + index, false);
        this.titleText.alignment = 3;
        this.titleText.backgroundColor = UiTheme.config.backgroundColor;
        this.titleText.setAnchor(6);
        this.titleText.active = true;
        this.titleText.enabled = true;
        this.titleText.visible = true;
        this.titleText.highlightBackgroundColor = 16777215;
        this.titleText.selectedColor = 0;
        this.titleText.highlightColor = 0;
        this.titleText.setBounds(0, 0, labelX, topY);
        this.addChild(this.titleText);

        ScrollTextItem text;
        // A negative amount shows as empty text; zero or more goes through
        // Formatter.formatDistance as a long.
        if (amount >= 0) {
            text = this.amountText;
            String s = Formatter.formatDistance((long) amount);
            text.setText(s, false);
        } else {
            text = this.amountText;
            String s = "";
            text.setText(s, false);
        }

        this.amountText.alignment = 3;
        this.amountText.backgroundColor = bg;
        this.amountText.setAnchor(6);
        this.amountText.active = false;
        this.amountText.setBounds(labelX + 2, 0, leftWidth - labelX, topY);
        this.addChild(this.amountText);

        this.labelText.setText(label, false);
        this.labelText.alignment = 3;
        this.labelText.backgroundColor = bg;
        this.labelText.setAnchor(6);
        this.labelText.multiLine = false;
        this.labelText.active = false;
        // The label starts at iconX + valueX and runs to the right edge of the screen.
        this.labelText.setBounds(iconX + valueX, 0, UiTheme.config.screenWidth - iconX - valueX, topY);
        this.addChild(this.labelText);

        // The icon is kept in a field so handleKey can pass it on to the dialog.
        this.icon = cachedIcon(iconCode);
        this.iconView = new ScrollTextItem(this.icon);
        this.iconView.active = false;
        this.iconView.alignment = 2;
        this.iconView.backgroundColor = bg;
        this.iconView.setBounds(leftWidth, 0, iconX - leftWidth, topY);
        this.addChild(this.iconView);
    }

    public final void onSizeChanged() {
        super.onSizeChanged();
    }

    public final void onStateChanged() {
        super.onStateChanged();
    }

    public final void paint(Graphics graphics) {
        if (this.isFocused()) {
            this.paintFocused(graphics);
        } else {
            this.paintUnfocused(graphics);
        }

    }

    /**
     * Only the amount, label and icon backgrounds change, here to the rowMargin value; the title
     * keeps the background set in layout.
     */
    public final void paintFocused(Graphics graphics) {
        this.applyTextColor(rowMargin);
        this.labelText.startScroll();
        super.paint(graphics);
    }

    private void applyTextColor(int color) {
        this.amountText.backgroundColor = color;
        this.labelText.backgroundColor = color;
        this.iconView.backgroundColor = color;
    }

    /**
     * Restores the theme background and stops the label scrolling that paintFocused started.
     */
    public final void paintUnfocused(Graphics graphics) {
        this.applyTextColor(UiTheme.config.backgroundColor);
        this.labelText.stopScroll();
        super.paint(graphics);
    }

    /**
     * Keys are not consumed while the canvas info panel is showing. Only openKey is handled; every
     * other key returns false.
     */
    public final boolean handleKey(int keyCode) {
        if (canvas.infoPanel != null && canvas.infoPanel.visible) {
            return false;
        }

        if (keyCode == UiTheme.config.openKey) {

            // The dialog gets the amount as currently displayed, so a negative amount arrives as
            // an empty string.
            NavigationView dialog = new NavigationView(3);
            dialog.canvas = canvas;
            dialog.setInstruction(this.rowId, this.amountText.text, this.caption, this.icon);

            canvas.popup = dialog;
            canvas.popup.focus();

            return true;
        } else {
            return false;
        }
    }
}
