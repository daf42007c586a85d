/*
 * Maps each abstract element type to one concrete class: every create method only constructs its
 * implementation and passes the arguments through unchanged.
 */
package unnamed;

public final class EntryFactory {
    public final PointLayer createEntry() {
        return new SelectableItem();
    }

    public final StyledPolyline createPolyline(int x, byte b) {
        return new StrokeLine(x, b);
    }

    public final DrawableItem createDrawable(byte b) {
        return new TileItem(b);
    }

    public final Slot createSlot() {
        return new ImageDrawer();
    }

    public final ItemList2 createItemList(int n) {
        return new LineCanvas(n);
    }
}
