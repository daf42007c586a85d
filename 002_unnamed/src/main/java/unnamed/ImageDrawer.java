/*
 * Slot that paints the cached image named by the text-id table's imageId, anchored top-left at the
 * slot's first cell; copy returns the same instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImageDrawer extends Slot {

    public final Object copy() {
        return this;
    }

    public final void paint(Object target) {
        ((Graphics)target).drawImage(ImageLoader.loadCachedImage(AppConfig.textIds.imageId), super.cells[0][0], super.cells[0][1], Graphics.LEFT | Graphics.TOP);
    }
    
}
