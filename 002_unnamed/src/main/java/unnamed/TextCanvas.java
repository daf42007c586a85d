/*
 * A TextPainter that draws each character twice, first in white one pixel to the right and then in
 * black on top, using anchor 65 (BASELINE | HCENTER). charWidth and fontHeight measure with the
 * small bold proportional font (face 64, style 1, size 8). They fall back to 26 and 20 when
 * Font.getFont returns null.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextCanvas extends TextPainter {

    public TextCanvas(int prompt, int readerType) {
        super(prompt, readerType, ALIGN_DEFAULT);
        new Hashtable();
    }

    public final void drawChar(char ch, int x, int y) {
        Graphics g = this.graphics;
        // 16777215 is white (0xFFFFFF) and 0 is black.
        g.setColor(16777215);
        g.drawChar(ch, x + 1, y, 65);
        g.setColor(0);
        g.drawChar(ch, x, y, 65);
    }

    public static int charWidth(char ch) {
        int FONT_STYLE_BOLD = 1;
        int FONT_SIZE_SMALL = 8;
        Font f = Font.getFont(64, FONT_STYLE_BOLD, FONT_SIZE_SMALL);
        if (f != null) {
            return f.charWidth(ch);
        }
        return 26;
    }

    public static int fontHeight() {
        int FONT_STYLE_BOLD = 1;
        int FONT_SIZE_SMALL = 8;
        Font f = Font.getFont(64, FONT_STYLE_BOLD, FONT_SIZE_SMALL);
        if (f != null) {
            return f.getHeight();
        }
        return 20;
    }
}
