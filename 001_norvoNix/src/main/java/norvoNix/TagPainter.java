package norvoNix;

import javax.microedition.lcdui.Graphics;

import localres.ResourceConfig;

/**
 * Draws one bracketed tag of an explanation; the tag that carries a sound gets a triangle after
 * it, the mark that the sound key plays it.
 */
public final class TagPainter {
	public static void drawTag(Graphics g, String tag, int x, int y, int audioId) {
		g.drawString(tag, x, y, Graphics.TOP | Graphics.LEFT);
		if (audioId >= 0) {
			ScreenPainter.drawImage(g, ResourceConfig.triangleIndex, x + g.getFont().stringWidth(tag) + 4, y + 4);
		}
	}
}
