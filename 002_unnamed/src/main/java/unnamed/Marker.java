/*
 * Holds an overlay marker's coordinate values and attributes, draws itself by passing itself to
 * its OverlayPainter, and duplicates itself through copy using IntArrayPool.
 */
package unnamed;

public final class Marker
        implements Copyable {
    public int[] values;
    public int kind = 3;
    public OverlayPainter listener;
    public int id = 0;
    public String label = "";
    public int priority = 0;
    public int flags = 0;
    public int startOffset;
    public int endOffset;

    public Marker(OverlayPainter layer, int id) {
        listener = layer;
        this.id = id;
    }

    public Marker(OverlayPainter layer, int id, String label) {
        listener = layer;
        this.id = id;
        this.label = label;
    }

    public final void paint(Object point) {
        // Drawing needs a painter and at least two values.
        if (listener != null && values != null && values.length >= 2) {
            listener.drawMarker(point, this);
        }

    }

    public final int getPriority() {
        return 0;
    }

    public final Object copy() {
        Marker overlayLayer;
        (overlayLayer = new Marker(listener, id)).kind = kind;
        overlayLayer.priority = priority;
        overlayLayer.label = label;
        overlayLayer.flags = flags;
        int index = 0;
        // Every field is carried over; values are copied element by element into a pooled array,
        // so values must not be null and that array must hold at least values.length entries.
        overlayLayer.values = IntArrayPool.acquire();

        while (index < values.length) {
            overlayLayer.values[index] = values[index];
            ++index;
        }

        overlayLayer.startOffset = startOffset;
        overlayLayer.endOffset = endOffset;
        return overlayLayer;
    }
}
