package unnamed;

import java.util.Vector;

/**
 * Base for a style-tagged polyline, tracking its style, a length value
 * and an offset width computed from the style.
 *
 * <p>The base class provides a projection via
 * {@link #toFramePath(EntryFactory)} and associated helpers
 * ({@link #getPriority()}, {@link #computeOffsets(Vector, int, Vector, Vector)}).</p>
 */
public abstract class StyledPolyline implements Copyable {

    /** Length value; for style 3 it selects the offset width. */
    public int length = 0;

    /** Style type used by {@link #getPriority()} and {@link #toFramePath(EntryFactory)}. */
    public byte style = 0;

    public int tag;

    /** Collected coordinate vertices for this shape. */
    public Vector points = new Vector();

    /** Offset width used to compute the edge vertices. */
    public int smoothing = 0;

    public abstract Object copy();

    /** Copy the vertices into a single-element array of vectors; null vertices stay null. */
    public final Vector[] getPointArrays() {
        // Each vertex is copied into an array from IntArrayPool, so later changes to points do not
        // reach the copy.
        Vector[] copy = new Vector[1];
        copy[0] = new Vector();

        if ((points != null)) {
            for (int i = 0; i < points.size(); i++) {
                final int[] p = (int[]) points.elementAt(i);
                if ((p != null)) {
                    int[] q = IntArrayPool.acquire();
                    for (int j = 0; j < p.length; j++)
                        q[j] = p[j];
                    copy[0].addElement(q);
                } else {
                    copy[0].addElement(null);
                }
            }
        }

        return copy;
    }

    /**
     * Construct a fresh shape with the given length and style type.
     */
    public StyledPolyline(int n, byte style) {
        this.length = n;
        this.style = style;

        // Style 3 takes half the width of style 2 when length exceeds 100, otherwise half the
        // width of style 3.
        if (style == 3) {
            smoothing = ((n > 100)
                    ? (StyleTable.getWidthForType((byte) 2) >> 1)
                    : (StyleTable.getWidthForType((byte) 3) >> 1));
            return;
        }

        // Styles above 3 use the width of style 0; other styles use their own width less two.
        smoothing = StyleTable.getWidthForType((style > 3)
                        ? (byte) 0 : style) - 2;
    }

    /** The current style type. */
    public final int getPriority() {
        return (int) style;
    }

    /**
     * Project this shape into a render-ready {@link PointLayer}:
     * allocates a vertex vector from the supplied factory, populates its
     * type and primary point list, then computes the offset edge vertices.
     */
    public final PointLayer toFramePath(EntryFactory factory) {
        PointLayer buffer = null;
        try {
            buffer = factory.createEntry();
            buffer.modified = false;
            buffer.type = style;
            // The layer shares this shape's vertex vector rather than a copy.
            buffer.primaryPoints = this.points;
            computeOffsets(this.points, smoothing,
                    buffer.secondaryPoints,
                    buffer.tertiaryPoints);
        } catch (Exception ex) {}
        return buffer;
    }

    /**
     * Compute left- and right-edge offsets for the polyline's vertex list.
     *
     * @param pts     input vertex list (a copy of the first vertex is
     *                inserted at the head and of the last at the tail, and
     *                both are removed again before returning)
     * @param offset  total distance between the two edges (typically
     *                {@link #smoothing})
     * @param list0   output list that receives the left-offset vertices
     * @param list1   output list that receives the right-offset vertices
     */
    public static void computeOffsets(
            Vector pts, int offset, Vector list0, Vector list1) {
        /* must contain at least two vertices */
        final int tot = pts.size();
        // Fewer than two vertices leave pts and both output lists unchanged.
        if (tot < 2)
            return;

        /** Insert first adjacent vertex at head for tangent continuity */
        pts.insertElementAt(pts.elementAt(0), 0);

        /** Insert last adjacent vertex at tail for tangent continuity */
        pts.addElement(pts.elementAt(pts.size() - 1));

        /**
         * For each interior vertex, derive the perpendicular offset
         * from central-difference tangent.
         */
        int size = pts.size();
        try {
        // The duplicated ends make the first and last vertices use a one-sided difference, so each
        // output list gets one entry per original vertex.
        for (int i = 1; i < size - 1; i++) {
            int[] prev_pt = (int[]) pts.elementAt(i - 1);
            int[] this_pt = (int[]) pts.elementAt(i);
            int[] next_pt = (int[]) pts.elementAt(i + 1);

            int x1 = prev_pt[0];
            int y1 = prev_pt[1];
            int x2 = this_pt[0];
            int y2 = this_pt[1];
            int x3 = next_pt[0];
            int y3 = next_pt[1];

            int xf = x3 - x1;
            int yf = y3 - y1;

            int mag = ByteUtil.distance(xf, yf);
            int x, y;

            if (mag == 0) {
                /** Degenerate tangent -- offset collapses to zero */
                x = (y = 0);
            } else {
                /** Project offset perpendicular to tangent direction */
                x = (offset * xf / mag) >> 1;
                y = (offset * yf / mag) >> 1;
            }

            // Rotating the scaled tangent by 90 degrees gives the perpendicular, added for one
            // edge and subtracted for the other.
            int x4 = x2 + y, y4 = y2 - x;
            int x5 = x2 - y, y5 = y2 + x;

            int[] v2 = new int[] { x4, y4 };
            int[] v3 = new int[] { x5, y5 };

            list0.addElement(v2);
            list1.addElement(v3);
        }
        } finally {
        /** Remove artificial head and tail boundary vertices */
        pts.removeElementAt(0);
        pts.removeElementAt(pts.size() - 1);
        }
    }

    public abstract void paint(Object objArray);
}
