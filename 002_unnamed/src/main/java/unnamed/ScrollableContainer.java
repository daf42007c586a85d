/*
 * Vertically scrolling container that stacks its children from a 2-pixel top margin, keeps their
 * total height in contentHeight and scrolls through scrollY. On paint it fills and outlines itself
 * in the configured colours, draws arrows when content lies above or below, and keeps a ScrollBar
 * in the owner in step with scrollY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollableContainer
        extends ComponentContainer {
    /**
     * Read once from AppConfig.settings at class load; -1 turns the fill or border off.
     */
    public static final int fillColor;
    public static final int borderColor;
    private ScrollBar scrollBar;
    private int scrollBarHeight;
    private int contentHeight = 2;
    private ComponentContainer owner;
    public long statusTime;
    public String statusText;
    private Image upArrow;
    private Image downArrow;

    public ScrollableContainer(ComponentContainer owner, ListScreen listScreen) {
        this.owner = owner;
    }

    /**
     * Appends the panel below the existing children at x 4; contentHeight does not yet include its
     * height.
     */
    public final void layoutChildren(MenuPanel menuItem) {
        contentHeight = 2;
        int count = getChildCount();

        int index;
        Widget child;
        for (index = 0; index < count; ++index) {
            child = getChild(index);
            contentHeight += child.height;
        }

        addChild(menuItem);
        menuItem.left = 4;
        menuItem.top = contentHeight;
    }

    public final void relayoutChildren() {
        clampScroll();
        contentHeight = 2;
        int childCount = getChildCount();

        int index;
        Widget child;
        for (index = 0; index < childCount; ++index) {
            (child = getChild(index)).top = contentHeight;
            contentHeight += child.height;
        }

        index = scrollY;
        // Keeps empty space from showing below the content: with contentHeight 150, height 100 and
        // scrollY 80 only 70 remains, so scrollY becomes 50.
        if (contentHeight - index < height) {
            scrollY = index - (height - (contentHeight - index));
        }

        notifyChanged();
    }

    public final void paint(Graphics g) {
        if (fillColor != -1) {
            g.setColor(fillColor);
            g.fillRect(0, 0, width, height);
        }

        updateScrollBar();
        super.paint(g);
        if (scrollY > 0) {
            if (upArrow == null) {
                upArrow = ImageLoader.loadCachedImage(AppConfig.imageIds.upArrowImageId);
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT; arrow images are loaded on first use and
            // cached.
            g.drawImage(upArrow, AppConfig.settings.arrowX, AppConfig.settings.upArrowY, 20);
        }

        if (scrollY < contentHeight - height) {
            if (downArrow == null) {
                downArrow = ImageLoader.loadCachedImage(AppConfig.imageIds.downArrowImageId);
            }

            g.drawImage(downArrow, AppConfig.settings.arrowX, AppConfig.settings.downArrowY, 20);
        }

        if (borderColor != -1) {
            g.setColor(borderColor);
            g.drawRect(0, 0, width - 1, height - 1);
        }

    }

    private void updateScrollBar() {
        // The bar is created on first paint with the container's height at that moment, which
        // stays its track length.
        if (scrollBar == null) {
            scrollBar = new ScrollBar(owner, 10, 10);
            scrollBar.setVisible(false);
            scrollBarHeight = height;
            scrollBar.setBounds(((Widget) owner).width - 10, top, 10, scrollBarHeight);
            owner.addChild(scrollBar);
        }

        int value;
        if ((value = scrollY) < 0) {
            value = 0;
        } else if (value > contentHeight - height) {
            value = contentHeight - height;
        }

        // Both scale to a track of scrollBarHeight minus twice scrollBar.width: with track 80,
        // contentHeight 400, height 100 and scrollY 150, offset is 30 and position 20.
        scrollBar.offset = (scrollBarHeight - scrollBar.width * 2) * value / contentHeight;
        scrollBar.position = (scrollBarHeight - scrollBar.width * 2) * height / contentHeight;
    }

    /**
     * Returns true when it scrolls: an item at or above the top ends 2 pixels below it, and one
     * ending below the view ends 2 pixels above the bottom; top 90, len 30, height 100, scrollY 0
     * gives scrollY 22.
     */
    public final boolean scrollIntoView(int top, int len) {
        clampScroll();
        if (top <= scrollY) {
            scrollY = top - 2;
            notifyChanged();
            return true;
        } else if (top + len - scrollY > height) {
            scrollY += top + len - height - scrollY + 2;
            notifyChanged();
            return true;
        } else {
            return false;
        }
    }

    // Walks down the chain of focused, expanded panels while each one has its last child focused.
    private void clampScroll() {
        if (focusIndex <= 0) {
            getFocusedChild();
        }

        if (focusIndex < getChildCount() - 1) {
            return;
        }

        MenuPanel panel;
        for (ComponentContainer container = this;
             !(panel = (MenuPanel) container.getFocusedChild()).leaf && panel.fullyLoaded;
             container = panel) {
            if (panel.focusIndex < panel.getChildCount() - 1) {
                return;
            }
        }
    }

    public final void setStatus(long time, String text) {
        statusTime = time;
        statusText = text;
        // Each status change is reported to the screen's command listener as command -102.
        getScreen().commandListener.notifyCommand(getScreen(), -102);
    }

    public final void onSizeChanged() {
        clampScroll();
        super.onSizeChanged();
    }

    public final void onStateChanged() {
        super.onStateChanged();
    }

    static {
        fillColor = AppConfig.settings.scrollFillColor;
        borderColor = AppConfig.settings.scrollBorderColor;
    }
}
