package norvoNix;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a line of text from its top-left corner in the colour already set.
 */
public final class TextPainter {
	public static void drawText(Graphics g, Font font, String text, int x, int y) {
		g.setFont(font);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
