package unnamed;

/**
 * Value holder with width and height hints whose work is passed to an
 * {@link OverlayPainter}.
 */
public final class ValueHolder implements Copyable {

    /** Preferred width hint used during layout. */
    public int width = 10;

    /** Preferred height hint used during layout. */
    public int height = 15;

    /** Returns this holder itself. */
    public final Object copy() { return (Object)this; }

    /** Painter that receives the calls of this holder. */
    private OverlayPainter target = null;

    /**
     * Create a value holder with size hints and a target painter.
     *
     * @param p painter that receives the calls of this holder
     * @param w preferred layout width
     * @param h preferred layout height
     */
    public ValueHolder(OverlayPainter p, final int w, final int h) {
        this.target = (OverlayPainter)p;
        this.width = w;
        this.height = h;
    }

    /** Delegate to {@link OverlayPainter#drawScale(Object, ValueHolder)}. */
    public final void paint(Object arg) {
        // Without a painter paint does nothing.
        if (target != null)
            target.drawScale(arg, this);
    }

    /** Always 0. */
    public final int getPriority() {
        return 0;
    }

}
