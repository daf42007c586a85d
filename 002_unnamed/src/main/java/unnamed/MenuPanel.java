/*
 * Shows one Section as a collapsible menu node: a MenuPanelRow for its label is child 0, and child
 * MenuPanels for its sub-sections are built only on first expansion. Expanding stacks the row and
 * children vertically, and collapsing hides everything but the row. Either change makes the parent
 * MenuPanel re-stack itself, which repeats up the chain until a ScrollableContainer relays out.
 * Keys on the row expand, collapse, back out to the parent node, or report a leaf's id and path to
 * the enclosing ScrollableContainer. Every container above a MenuPanel must be a MenuPanel or a
 * ScrollableContainer, since each upward call casts to one of the two.
 */
package unnamed;

import java.util.Vector;

public final class MenuPanel
extends ComponentContainer {
    /**
     * Fixed from the section's children at construction; later changes to that list do not update
     * it.
     */
    public boolean leaf;
    /**
     * True while the node is expanded.
     */
    public boolean fullyLoaded;
    public MenuPanelRow body;
    private Section source;
    /**
     * Set once children have been built, so later expansions reuse the same child panels.
     */
    private boolean childrenAttached;
    /**
     * Stays 0 unless assigned, as attachChildren does with the section's timestamp.
     */
    public long itemId;
    private String label;

    public MenuPanel(Section category) {
        this(category, AppConfig.spriteIndex.spriteOffset43);
    }

    public MenuPanel(Section category, int menu_caption) {
        this.fullyLoaded = false;
        this.leaf = true;
        this.body = null;
        this.source = null;
        this.childrenAttached = false;
        this.label = null;
        this.label = category.getLabel();
        this.body = new MenuPanelRow(this.label, menu_caption);
        Vector vector = category.getChildren();
        if (vector == null || vector.size() <= 0) {
            this.body.setIconState(0);
            this.leaf = true;
        } else {
            this.body.setIconState(1);
            this.leaf = false;
        }
        this.body.selected = false;
        this.setHeight(this.body.height);
        this.width = this.body.width;
        this.addChild(this.body);
        this.source = category;
    }

    private void attachChildren(MenuPanel parent, Vector vector) {
        if (vector != null && vector.size() > 0) {
            for (int i = 0; i < vector.size(); ++i) {
                Section category = (Section)vector.elementAt(i);
                MenuPanel child = new MenuPanel(category);
                child.itemId = category.getTimestamp();
                parent.addChild(child);
                // Child panels are indented 9 to the right. The top set here is provisional,
                // because layoutChildren restacks every child right after attaching.
                child.left = 9;
                child.top = i * this.height;
            }
        }
        // Set even for an empty list, so the section's children are read only once.
        parent.childrenAttached = true;
    }

    private void layoutChildren() {
        int ancestorTop;
        int ancestorClip;
        if (!this.childrenAttached) {
            this.attachChildren(this, this.source.getChildren());
        }
        this.fullyLoaded = true;
        this.body.selected = true;
        int offset = 0;
        int count = this.getChildCount();
        for (int i = 0; i < count; ++i) {
            Widget widget = this.getChild(i);
            widget.visible = true;
            widget.top = offset;
            // Widens the panel to the child's right edge, taken as width plus left. For example, a
            // child 120 wide placed at left 9 raises the panel width to at least 129.
            if (widget.width + widget.left > this.width) {
                this.width = widget.width + widget.left;
            }
            offset += widget.height;
        }
        this.setHeight(offset);
        // sum the top and clip offsets of all ancestors
        ancestorTop = 0;
        ancestorClip = 0;
        Widget widget = this.body;
        while (widget.container != null) {
            ancestorTop += ((Widget)widget.container).top;
            ancestorClip += ((ComponentContainer)widget.container).scrollY;
            widget = (Widget)widget.container;
        }
        // Moves focus on when the summed ancestor tops reach the summed scroll offsets plus
        // spriteOffset57 less 22.
        if (ancestorTop >= ancestorClip + AppConfig.spriteIndex.spriteOffset57 - 9 * 2 - 4) {
            this.focusNext();
        }
        // Passes the size change upward; each parent MenuPanel re-stacks and calls its own parent
        // in turn.
        if (this.container instanceof MenuPanel) {
            ((MenuPanel)this.container).arrangeItems();
        } else {
            ((ScrollableContainer)this.container).relayoutChildren();
        }
    }

    private void resetLayout() {
        this.fullyLoaded = false;
        this.body.selected = false;
        this.setHeight(this.body.height);
        this.width = this.body.width;
        int count = this.getChildCount();
        // Starts at 1 so the row, which is child 0, stays visible.
        for (int i = 1; i < count; ++i) {
            Widget widget = this.getChild(i);
            widget.visible = false;
        }
        if (this.container instanceof MenuPanel) {
            ((MenuPanel)this.container).arrangeItems();
        } else {
            ((ScrollableContainer)this.container).relayoutChildren();
        }
    }

    /**
     * Re-stacks children after one of them changed height, without building or focusing anything.
     * Width only grows here, so a collapsed child does not shrink its parent.
     */
    private void arrangeItems() {
        int offset = 0;
        int count = this.getChildCount();
        for (int i = 0; i < count; ++i) {
            Widget widget = this.getChild(i);
            widget.visible = true;
            // Widens the panel to the child's right edge, width plus left, as in layoutChildren.
            if (widget.width + widget.left > this.width) {
                this.width = widget.width + widget.left;
            }
            widget.top = offset;
            offset += widget.height;
        }
        this.setHeight(offset);
        if (this.container instanceof MenuPanel) {
            ((MenuPanel)this.container).arrangeItems();
        } else {
            ((ScrollableContainer)this.container).relayoutChildren();
        }
    }

    /**
     * Walks up the chain of MenuPanels to the first ScrollableContainer, or returns null when the
     * panel is detached.
     */
    private ScrollableContainer findView() {
        if (this.container == null) {
            return null;
        }
        if (this.container instanceof ScrollableContainer) {
            return (ScrollableContainer)this.container;
        }
        return ((MenuPanel)this.container).findView();
    }

    public final boolean handleKey(int keyCode) {
        BaseScreen form;
        int action;
        // Actions 8, 2 and 5 are handled only while the row itself has focus; any other action, or
        // focus on a child panel, goes to the inherited handling.
        if (((action = this.getItemAt(keyCode)) == 8 || action == 2 || action == 5) && this.getFocusedChild() == this.body) {
            // Action 2 collapses an expanded node. Otherwise it collapses the parent node and
            // focuses its first child, which is its row, or at the top level sends command 2 to
            // the screen's listener.
            if (action == 2) {
                if (!this.leaf) {
                    if (this.fullyLoaded) {
                        this.resetLayout();
                    } else if (this.container instanceof MenuPanel) {
                        ((MenuPanel)this.container).resetLayout();
                        this.container.focusFirst();
                    } else if ((form = this.getScreen()) != null && form.commandListener != null) {
                        form.commandListener.notifyCommand(form, 2);
                    }
                    return true;
                }
                if (this.leaf) {
                    if (this.container instanceof MenuPanel) {
                        ((MenuPanel)this.container).resetLayout();
                        this.container.focusFirst();
                    } else if ((form = this.getScreen()) != null && form.commandListener != null) {
                        form.commandListener.notifyCommand(form, 2);
                    }
                    return true;
                }
            } else if (action == 5 && !this.leaf) {
                if (!this.leaf && !this.fullyLoaded) {
                    this.layoutChildren();
                    return true;
                }
            } else {
                // A leaf reports its id and path to the view. Example: inside a node labelled
                // Food, the leaf Pizza sends itemId with Food>Pizza. When child 0 of the container
                // is not a MenuPanelRow, only the leaf label is sent.
                if (this.leaf) {
                    ScrollableContainer scrollableContainer = this.findView();
                    String string = "";
                    if (scrollableContainer != null) {
                        Widget widget = this.container.getChild(0);
                        if (widget instanceof MenuPanelRow) {
                            string = ((MenuPanelRow)widget).label + ">";
                        }
                        scrollableContainer.setStatus(this.itemId, string + this.label);
                    }
                    return true;
                }
                // Action 8 on a node toggles between expanded and collapsed.
                if (this.fullyLoaded) {
                    this.resetLayout();
                } else {
                    this.layoutChildren();
                }
                return true;
            }
            return true;
        }
        return super.handleKey(keyCode);
    }

    /** Gains focus: so does its focused row, which scrolls itself into view. */
    public final void onSizeChanged() {
        super.onSizeChanged();
        this.getFocusedChild().onSizeChanged();
    }

    /**
     * Adds this panel's top to the offset at each level, so the ScrollableContainer receives an
     * offset measured from its own content. Example: offset 5 in a panel at top 40, inside a
     * top-level panel at top 100, reaches scrollIntoView as 145.
     */
    public final boolean hitTest(int offset, int coordinate) {
        if (this.container instanceof MenuPanel) {
            return ((MenuPanel)this.container).hitTest(super.top + offset, coordinate);
        }
        if (this.container instanceof ScrollableContainer) {
            return ((ScrollableContainer)this.container).scrollIntoView(super.top + offset, coordinate);
        }
        return false;
    }
}
