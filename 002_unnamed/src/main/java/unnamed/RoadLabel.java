/*
 * A named road shape that paints itself through an OverlayPainter and can be deep-copied.
 */
package unnamed;

import java.util.Vector;

public final class RoadLabel extends CachedLabel implements Copyable {

    public String name;
    public byte kind;
    public Vector pointSets;
    public boolean modified = false;
    private OverlayPainter handler;

    public RoadLabel(String n, byte k, Vector shape, OverlayPainter h) {
        name = n;
        kind = k;
        // The constructor's shape goes into the inherited points field, not into pointSets.
        points = shape;
        handler = h;
    }

    public final void paint(Object arg) {
        if (handler != null) {
            handler.paintWith(arg, this);
        }
    }

    /**
     * Copies each pointSets array element by element into a pooled int[], keeping null entries as
     * null. The copy is built with a null shape, so its points field stays null, and pointSets
     * must be non-null here.
     */
    public final Object copy() {
        RoadLabel pr = new RoadLabel(name, kind, null, handler);
        pr.modified = modified;
        pr.pointSets = new Vector();
        int i = 0;
        while (i < pointSets.size()) {
            int[] src = (int[]) pointSets.elementAt(i);
            int[] copy = null;
            if (src != null) {
                copy = IntArrayPool.acquire();
                int j = 0;
                while (j < src.length) {
                    copy[j] = src[j];
                    j++;
                }
                pr.pointSets.addElement(copy);
            } else {
                pr.pointSets.addElement(null);
            }
            i++;
        }
        pr.minLevel = minLevel;
        return pr;
    }
}
