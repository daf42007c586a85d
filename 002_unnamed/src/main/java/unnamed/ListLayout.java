/*
 * Stacks menu items vertically into a list whose bottom edge stays at the top value given to the
 * constructor, so the list grows upward as items are added; in right mode the given left is
 * treated as the right edge and the list extends leftward. addItem places each new item,
 * rebuildLayout restacks after an item's enabled state changes, and paint widens the list to the
 * widest item text before drawing. The highlighted item is tracked by index in focusIndex2, and a
 * chosen item's command is passed on to the canvas's command listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListLayout extends Component
{
    /**
     * Index of the highlighted child, or -1 when no child is highlighted.
     */
    private int focusIndex2 = -1;
    /**
     * Height of the most recently added item; rebuildLayout gives every enabled item this height.
     * It stays -1 until the first addItem.
     */
    private int rowHeight = -1;
    private byte mode;
    /**
     * Mode values for the constructor: left mode keeps left as the left edge, right mode treats it
     * as the right edge.
     */
    public static byte MODE_LEFT = 0;
    public static byte MODE_RIGHT = 1;
    
    /**
     * Starts with no items: zero width and a height of just the top and bottom edges, with top
     * moved up by that height so the list's bottom sits at the given top.
     */
    public ListLayout(byte mode, int left, int top) {
        super();
        new Vector();
        this.mode = mode;
        // right-aligned lists grow leftwards from the given anchor
        if (this.mode == ListLayout.MODE_RIGHT) {
            left -= ((Widget)this).width;
        }
        ((Widget)this).left = left;
        ((Widget)this).top = top;
        ((Widget)this).width = 0;
        ((Widget)this).height = edgeTopHeight + edgeRightHeight;
        ((Widget)this).top -= ((Widget)this).height;
    }
    
    public final void addItem(final String text, final int command) {
        int newLeft;
        if (this.mode == ListLayout.MODE_RIGHT) {
            // In right mode left sits at the anchor minus the width, so adding the width recovers
            // the right-edge anchor before the list is resized; after addChild the new width is
            // subtracted again.
            newLeft = ((Widget)this).left + ((Widget)this).width;
        }
        else {
            newLeft = ((Widget)this).left;
        }
        ((Widget)this).left = newLeft;
        ((Widget)this).height -= edgeRightHeight;
        // The bottom edge is taken off height first, so the new item's top lands directly below
        // the last item; then top moves up and height grows by the item's height, which keeps the
        // bottom fixed. Example with a top edge of 2, a bottom edge of 3 and an item height of 10:
        // height goes 5, then 2, the item's top is 2, then height is 12 and finally 15, while top
        // drops by 10.
        final MenuItem menuItem = new MenuItem(text, command, 1);
        menuItem.left = edgeLeftWidth;
        menuItem.top = ((Widget)this).height;
        this.rowHeight = menuItem.height;
        ((Widget)this).top -= menuItem.height;
        ((Widget)this).height += menuItem.height;
        // Width the item needs: its own width plus edgeLeftWidth and edgeBottomWidth.
        final int itemWidth = menuItem.width + edgeLeftWidth + edgeBottomWidth;
        if (itemWidth > ((Widget)this).width) {
            // widen the list and stretch every existing item to the new width
            ((Widget)this).width = itemWidth;
            // The new item is not a child yet, so only earlier items are stretched here; it
            // already has its natural width, which equals the new inner width.
            for (int i = 0; i < ((ComponentContainer)this).children.size(); ++i) {
                final MenuItem existingItem = (MenuItem)this.getChild(i);
                ((Widget)existingItem).width = ((Widget)this).width - edgeLeftWidth - edgeBottomWidth;
            }
        }
        else {
            // A narrower item is stretched to the list's current inner width.
            menuItem.width = ((Widget)this).width - edgeLeftWidth - edgeBottomWidth;
        }
        this.addChild(menuItem);
        if (this.mode == ListLayout.MODE_RIGHT) {
            ((Widget)this).left -= ((Widget)this).width;
        }
        ((Widget)this).height += edgeRightHeight;
    }
    
    /**
     * Grows the list width to fit the widest MenuItem text plus the edges, then sets every
     * MenuItem to the inner width. The width can grow here but never shrinks; in right mode the
     * anchor is restored before and the width subtracted after, so the right edge stays fixed.
     */
    private void layoutItems() {
        if (this.mode == ListLayout.MODE_RIGHT) {
            ((Widget)this).left += ((Widget)this).width;
        }
        for (int i = 0; i < this.getChildCount(); ++i) {
            final Widget child = this.getChild(i);
            if (child instanceof MenuItem) {
                final int textWidth = ((MenuItem)child).getTextWidth() + edgeLeftWidth + edgeBottomWidth;
                if (textWidth > ((Widget)this).width) {
                    ((Widget)this).width = textWidth;
                }
            }
        }
        for (int j = 0; j < this.getChildCount(); ++j) {
            final Widget child = this.getChild(j);
            if (child instanceof MenuItem) {
                ((Widget)child).width = ((Widget)this).width - edgeLeftWidth - edgeBottomWidth;
            }
        }
        if (this.mode == ListLayout.MODE_RIGHT) {
            ((Widget)this).left -= ((Widget)this).width;
        }
    }
    
    /**
     * Nothing is drawn while the list is invisible or disabled. Layout runs on every paint,
     * children are drawn in list-local coordinates before the inherited paint, and the translation
     * is undone at the end.
     */
    public final void paint(final Graphics graphics) {
        if (!((Widget)this).visible || !((Widget)this).enabled) {
            return;
        }
        this.layoutItems();
        graphics.translate(((Widget)this).left, ((Widget)this).top);
        this.paintChildren(graphics);
        super.paint(graphics);
        graphics.translate(-((Widget)this).left, -((Widget)this).top);
    }
    
    /**
     * Drops focus before forwarding the item's command; nothing is sent when no canvas is
     * attached.
     */
    public final void onItemSelected(final int action) {
        this.unfocus();
        if (this.canvas != null) {
            this.canvas.commandListener.notifyCommand(this.canvas, action);
        }
    }
    
    /**
     * Out-of-range indexes are ignored. For a MenuItem whose enabled state already matches,
     * nothing changes; otherwise the state is set and the whole list is restacked, which also
     * happens for a child that is not a MenuItem.
     */
    public final void setItemChecked(final int index, final boolean enabled) {
        if (index >= 0 && index < this.getChildCount()) {
            final Widget child = this.getChild(index);
            if (child instanceof MenuItem) {
                if (enabled == child.enabled) {
                    return;
                }
                ((MenuItem)child).setEnabled(enabled);
            }
            this.rebuildLayout();
            return;
        }
    }
    
    /**
     * An index outside 0 to count-1 clears any highlight, leaves no selection and always notifies.
     * A valid index different from the current one moves the highlight and notifies; the same
     * index does nothing.
     */
    public final void setSelectedIndex(final int focusIndex2) {
        if (focusIndex2 < 0 || focusIndex2 > this.getChildCount() - 1) {
            if (this.focusIndex2 >= 0) {
                final Widget child = this.getChild(this.focusIndex2);
                if (child != null && child instanceof MenuItem) {
                    ((MenuItem)child).isHighlighted = false;
                }
                this.focusIndex2 = -1;
            }
            this.notifyChanged();
            return;
        }
        if (this.focusIndex2 != focusIndex2) {
            final Widget previous = this.getChild(this.focusIndex2);
            if (previous != null && previous instanceof MenuItem) {
                ((MenuItem)previous).isHighlighted = false;
            }
            final Widget next = this.getChild(focusIndex2);
            if (next instanceof MenuItem) {
                ((MenuItem)next).isHighlighted = true;
            }
            this.focusIndex2 = focusIndex2;
            this.notifyChanged();
        }
    }
    
    /**
     * Restacks from the bottom. top is first moved back down to the bottom edge and height reset
     * to the two edges. Each enabled MenuItem is then placed in order at rowHeight, shown and made
     * active. After updateBounds, top is moved up by the new height so the bottom edge stays where
     * it was.
     */
    private void rebuildLayout() {
        ((Widget)this).top += ((Widget)this).height;
        ((Widget)this).height = edgeTopHeight + edgeRightHeight;
        for (int i = 0; i < this.getChildCount(); ++i) {
            if (this.getChild(i) instanceof MenuItem) {
                final MenuItem menuItem = (MenuItem)this.getChild(i);
                if (((Widget)menuItem).enabled) {
                    ((Widget)this).height -= edgeRightHeight;
                    menuItem.top = ((Widget)this).height;
                    menuItem.height = this.rowHeight;
                    ((Widget)menuItem).setVisible(true);
                    menuItem.active = true;
                    ((Widget)this).height += menuItem.height;
                    ((Widget)this).height += edgeRightHeight;
                }
                else {
                    // disabled items collapse to zero height
                    menuItem.height = 0;
                    ((Widget)menuItem).setVisible(false);
                    menuItem.active = false;
                }
            }
        }
        this.updateBounds();
        ((Widget)this).top -= ((Widget)this).height;
        this.notifyChanged();
    }
}
