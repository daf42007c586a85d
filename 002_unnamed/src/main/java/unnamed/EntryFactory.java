package unnamed;

/**
 * Maps each abstract item type to one concrete class; every call returns a new instance.
 */
public final class EntryFactory {
    public final PointLayer newNode() {
        return new SelectableItem();
    }

    public final Polyline3 newAnimation(int x, byte b) {
        return new StrokeLine(x, b);
    }

    public final DrawableItem newCounter(byte b) {
        return new TileItem(b);
    }

    public final Slot newTimer() {
        return new ImageDrawer();
    }

    public final ItemList2 newSlider(int n) {
        return new LineCanvas(n);
    }
}
