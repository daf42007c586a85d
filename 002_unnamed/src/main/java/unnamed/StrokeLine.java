package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StrokeLine extends StyledPolyline {

    /**
     * Returns a new StrokeLine with the same length and style, the first array from getPointArrays
     * as its points, and the same tag.
     */
    public final Object copy() {
        StyledPolyline result =
            new StrokeLine(this.length, this.style);
        result.points = super.getPointArrays()[0];
        result.tag = this.tag;
        return result;
    }

    public StrokeLine(int length, byte style) {
        super(length, style);
    }

    public final void paint(Object target) {
        Graphics g = (Graphics) target;
        int idx = 0;
        // Each pass draws the segment from point idx to idx+1, so fewer than two points draws
        // nothing.
        while (idx < points.size() - 1) {
            drawThickSegment(g,
                (int[]) points.elementAt(idx),
                (int[]) points.elementAt(idx + 1),
                smoothing);
            idx++;
        }
    }

    // draws a segment "width" pixels wide as parallel lines offset across its main direction
    private static void drawThickSegment(Graphics g, int[] p1, int[] p2, int width) {
        // Steep segments are widened along x and the others along y. For example, width 3 gives
        // offsets -1, 0 and 1, and width 4 gives -2 to 1. A width of 0 or less draws nothing.
        if (Math.abs(p2[1] - p1[1]) > Math.abs(p2[0] - p1[0])) {
            int offset = p1[0] - width / 2;
            int offset2 = p2[0] - width / 2;
            for (int w = 0; w < width; w++)
                g.drawLine(offset + w, p1[1], offset2 + w, p2[1]);
        }
        else {
            int offset = p1[1] - width / 2;
            int offset2 = p2[1] - width / 2;
            for (int w = 0; w < width; w++)
                g.drawLine(p1[0], offset + w, p2[0], offset2 + w);
        }
    }
}
