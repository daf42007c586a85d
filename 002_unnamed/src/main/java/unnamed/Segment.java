package unnamed;

import java.util.Vector;

/**
 * A straight line between two map points, drawn red by OverlayPainter.drawSegment once prepare has
 * projected both ends. Copies take their point arrays from IntArrayPool, like the other signs.
 */
public final class Segment extends CachedLabel implements Copyable {
    private OverlayPainter painter;

    /** start and end are map points {latitude, longitude}. */
    public Segment(int[] start, int[] end, OverlayPainter painter) {
        this.painter = painter;
        points.addElement(start);
        points.addElement(end);
    }

    private Segment(OverlayPainter painter) {
        this.painter = painter;
    }

    public final Object copy() {
        Segment copy = new Segment(painter);
        copy.points = copyPoints(points);
        copy.translatedPoints = copyPoints(translatedPoints);
        copy.minLevel = minLevel;
        return copy;
    }

    public final void paint(Object graphics) {
        if (painter != null) {
            painter.drawSegment(graphics, this);
        }
    }

    private static Vector copyPoints(Vector source) {
        Vector copy = new Vector();
        for (int i = 0; source != null && i < source.size(); i++) {
            int[] point = (int[]) source.elementAt(i);
            int[] pooled = null;
            if (point != null) {
                pooled = IntArrayPool.acquire();
                System.arraycopy(point, 0, pooled, 0, point.length);
            }
            copy.addElement(pooled);
        }
        return copy;
    }
}
