/*
 * Paints a paged menu while keeping the item from findFirstItem inside the visible list layer,
 * adjusting listLayer.scrollY before the superclass paints. onCreate checks once whether the two
 * panels together are taller than the layer. If they are, it sets finished and refreshes both
 * panels' styles. From then on, painting also draws an up arrow when the list is scrolled down and
 * a down arrow when content lies below the view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollIndicator extends PagedMenuScreen {
    private boolean finished = false;
    private Image upArrowImage = ImageLoader.loadCachedImage(AppConfig.assets.upArrowId);
    private Image downArrowImage = ImageLoader.loadCachedImage(AppConfig.assets.downArrowId);

    public ScrollIndicator() {
        super(true, 2);
    }

    public final void paintContent(Graphics g) {
        Widget firstItem = findFirstItem();
        int contentHeight = 0;
        if (firstItem != null) {
            int itemTop = firstItem.top;
            if (this.secondaryPanel.isFocused()) {
                // When the secondary panel is focused, the item's top is shifted by the primary
                // panel's height before it is compared with the layer's scroll position.
                itemTop += ((Widget) this.primaryPanel).height;
            }
            // Scrolls up so the item's top shows, or down so its bottom meets the layer's bottom.
            // With height 100, scrollY 0 and an item at 90 with height 30, scrollY becomes 20.
            if (itemTop - ((ComponentContainer) this.listLayer).scrollY < 0) {
                ((ComponentContainer) this.listLayer).scrollY = itemTop;
            } else if (itemTop + firstItem.height > ((Widget) this.listLayer).height + ((ComponentContainer) this.listLayer).scrollY) {
                ((ComponentContainer) this.listLayer).scrollY = itemTop + firstItem.height - ((Widget) this.listLayer).height;
            }
            contentHeight = ((Widget) this.primaryPanel).height + this.secondaryPanel.getSelectableHeight();
            // Pulls scrollY back when the view runs past the end of taller content, so no empty
            // space shows below it.
            if (contentHeight > ((Widget) this.listLayer).height && contentHeight < ((ComponentContainer) this.listLayer).scrollY + ((Widget) this.listLayer).height) {
                ((ComponentContainer) this.listLayer).scrollY = contentHeight - ((Widget) this.listLayer).height;
            }
        }
        super.paintContent(g);
        if (this.finished) {
            if (((ComponentContainer) this.listLayer).scrollY > 0) {
                // Anchors 20 and 36 are TOP|LEFT and BOTTOM|LEFT. Without an item, contentHeight
                // stays 0, so the down arrow is not drawn.
                g.drawImage(this.upArrowImage, BaseScreen.screenWidth - this.upArrowImage.getWidth(), BaseScreen.titleHeight + 3, 20);
            }
            if (((ComponentContainer) this.listLayer).scrollY + ((Widget) this.listLayer).height < contentHeight) {
                g.drawImage(this.downArrowImage, BaseScreen.screenWidth - this.downArrowImage.getWidth(), (BaseScreen.titleHeight + ((Widget) this.listLayer).height) - 3, 36);
            }
        }
    }

    public final void onCreate() {
        if (!this.finished) {
            if (((Widget) this.listLayer).height < ((Widget) this.primaryPanel).height + ((Widget) this.secondaryPanel).height) {
                this.finished = true;
                PagedMenu primary = this.primaryPanel;
                this.upArrowImage.getWidth();
                primary.refreshStyle();
                this.secondaryPanel.refreshStyle();
            }
        }
    }
}
