/*
 * Draws a RoadLabel by calling drawChar once per point with the label character at the same index;
 * drawChar does nothing in this class.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextPainter {
    public static byte ALIGN_DEFAULT = 0;
    public static int X_INDEX = 0;
    public static int Y_INDEX = 1;
    public static int Z_INDEX = 2;
    public Graphics graphics;

    public TextPainter(int width, int height, byte style) {
        new Vector();
    }

    public void drawChar(char ch, int x, int y) {
    }

    public final void drawText(RoadLabel path) {
        if (path == null || path.pointSets == null) {
            return;
        }

        // name must have at least as many characters as pointSets has points.
        for (int index = 0; index < path.pointSets.size(); ++index) {
            int[] point = (int[]) path.pointSets.elementAt(index);
            int x = point[X_INDEX];
            int y = point[Y_INDEX];
            drawChar(path.name.charAt(index), x, y);
        }

    }
}
