package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Widget that holds other widgets. A child's left and top are relative to this container, and
 * children are laid out in content coordinates that scrollY moves up. Children paint with the
 * graphics origin at their own top-left corner, so paint expects the origin at this container's
 * corner: the parent translates for its children, and a top-level container (a screen layer or a
 * popup) is either at 0,0 or translates itself before calling super.paint.
 *
 * One child at a time has the focus: focusIndex, -1 for none. A child can take focus while
 * isShown() is true; the first such child added takes it, and a container that so gains its first
 * focusable child takes its own container's focus if that has none. Focus changes call
 * onStateChanged on the child that loses it and onSizeChanged on the child that gains it.
 */
public class ComponentContainer extends Widget {
    public Vector children = new Vector();
    public int focusIndex = -1;
    /** Vertical scroll offset of the content, in pixels. */
    public int scrollY;
    /** Fill colour painted under the children; -1 paints nothing. */
    public int backgroundColor = -1;
    /** The screen this container is attached to directly; null for one nested in another. */
    public BaseScreen canvas;

    public void addChild(Widget child) {
        child.container = this;
        children.addElement(child);
        if (focusIndex == -1 && child.isShown()) {
            focusIndex = children.size() - 1;
            if (container != null && container.focusIndex == -1) {
                container.focusOn(this);
            }
        }
        child.notifyChanged();
    }

    /**
     * A container can take focus while it is visible and enabled and one of its children can; its
     * own active flag is not asked, as screens clear it on the panels they paint
     * (PagedMenuScreen.paintContent).
     */
    public boolean isShown() {
        if (!visible || !enabled) {
            return false;
        }
        for (int i = 0; i < children.size(); i++) {
            if (getChild(i).isShown()) {
                return true;
            }
        }
        return false;
    }

    public void removeChild(Widget child) {
        int index = children.indexOf(child);
        if (index < 0) {
            return;
        }
        children.removeElementAt(index);
        child.container = null;
        if (index == focusIndex) {
            focusIndex = -1;
        } else if (index < focusIndex) {
            focusIndex--;
        }
        notifyChanged();
    }

    public void removeAll() {
        for (int i = 0; i < children.size(); i++) {
            ((Widget) children.elementAt(i)).container = null;
        }
        children.removeAllElements();
        focusIndex = -1;
        notifyChanged();
    }

    /**
     * Null when the index is out of range.
     */
    public Widget getChild(int index) {
        if (index < 0 || index >= children.size()) {
            return null;
        }
        return (Widget) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public Widget getFocusedChild() {
        return getChild(focusIndex);
    }

    /**
     * Moves the focus to the child at index (-1 clears it), telling the old and the new child.
     */
    public void setFocus(int index) {
        if (index == focusIndex || index < -1 || index >= children.size()) {
            return;
        }
        Widget old = getFocusedChild();
        focusIndex = index;
        if (old != null) {
            old.onStateChanged();
        }
        Widget now = getFocusedChild();
        if (now != null) {
            now.onSizeChanged();
        }
    }

    public void focusOn(Widget child) {
        int index = children.indexOf(child);
        if (index >= 0) {
            setFocus(index);
        }
    }

    /**
     * The next child after the focused one that can take focus gets it; false when there is none.
     */
    public boolean focusNext() {
        for (int i = focusIndex + 1; i < children.size(); i++) {
            if (getChild(i).isShown()) {
                setFocus(i);
                return true;
            }
        }
        return false;
    }

    public boolean focusPrevious() {
        for (int i = focusIndex - 1; i >= 0; i--) {
            if (getChild(i).isShown()) {
                setFocus(i);
                return true;
            }
        }
        return false;
    }

    public boolean focusFirst() {
        for (int i = 0; i < children.size(); i++) {
            if (getChild(i).isShown()) {
                setFocus(i);
                return true;
            }
        }
        return false;
    }

    public boolean focusLast() {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (getChild(i).isShown()) {
                setFocus(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Called after the children were resized or hidden: a focused child that can no longer take
     * focus hands it to the first one that can.
     */
    public void updateBounds() {
        Widget focused = getFocusedChild();
        if (focused == null || !focused.isShown()) {
            if (!focusFirst()) {
                setFocus(-1);
            }
        }
        notifyChanged();
    }

    /**
     * A container with no parent is focused while it sits on a screen.
     */
    public boolean isFocused() {
        if (container == null) {
            return canvas != null;
        }
        return super.isFocused();
    }

    public BaseScreen getScreen() {
        if (canvas != null) {
            return canvas;
        }
        return super.getScreen();
    }

    /**
     * Maps a key code to its game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE...) through the
     * screen; 0 when there is no screen or the key has no action.
     */
    public int getItemAt(int keyCode) {
        if (container != null) {
            return container.getItemAt(keyCode);
        }
        BaseScreen screen = getScreen();
        if (screen == null) {
            return 0;
        }
        try {
            return screen.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The key code of a game action (the reverse of getItemAt), for handing a move on to another
     * widget; 0 when there is no screen.
     */
    public int getKeyCode2(int gameAction) {
        BaseScreen screen = getScreen();
        if (screen == null) {
            return 0;
        }
        try {
            return screen.getKeyCode(gameAction);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The focused child gets the key first; up and down then move the focus. With no focused
     * child, each visible child is offered the key in turn.
     */
    public boolean handleKey(int keyCode) {
        Widget focused = getFocusedChild();
        if (focused == null) {
            for (int i = 0; i < children.size(); i++) {
                Widget child = getChild(i);
                if (child.visible && child.handleKey(keyCode)) {
                    return true;
                }
            }
            return false;
        }
        if (focused.handleKey(keyCode)) {
            return true;
        }
        int action = getItemAt(keyCode);
        if (action == Canvas.UP) {
            return focusPrevious();
        }
        if (action == Canvas.DOWN) {
            return focusNext();
        }
        return false;
    }

    /**
     * A repeated key: the focused child may take it, and a held up or down key keeps moving as a
     * press does.
     */
    public boolean handleAction(int keyCode) {
        Widget focused = getFocusedChild();
        if (focused != null && focused.handleAction(keyCode)) {
            return true;
        }
        int action = getItemAt(keyCode);
        if (action == Canvas.UP || action == Canvas.DOWN) {
            return handleKey(keyCode);
        }
        return false;
    }

    public void paint(Graphics g) {
        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width, height);
        }
        paintChildren(g);
    }

    /**
     * Paints each visible child translated to its corner and clipped to its bounds and to this
     * container.
     */
    public void paintChildren(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = 0; i < children.size(); i++) {
            Widget child = getChild(i);
            if (!child.visible) {
                continue;
            }
            int x = child.left;
            int y = child.top - scrollY;
            g.setClip(clipX, clipY, clipW, clipH);
            g.clipRect(0, 0, width, height);
            g.clipRect(x, y, child.width, child.height);
            if (g.getClipWidth() <= 0 || g.getClipHeight() <= 0) {
                continue;
            }
            g.translate(x, y);
            child.paint(g);
            g.translate(-x, -y);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Asks for a repaint of a rectangle given in this container's content coordinates.
     */
    public void repaintRegion(int x, int y, int w, int h) {
        x += left;
        y += top - scrollY;
        if (container != null) {
            container.repaintRegion(x, y, w, h);
            return;
        }
        BaseScreen screen = getScreen();
        if (screen != null) {
            screen.repaintRegion(x, y, w, h);
        }
    }

    public void repaintWidget(Widget child) {
        repaintRegion(child.left, child.top, child.width, child.height);
    }

    public void repaint() {
        if (container != null) {
            container.repaintRegion(left, top, width, height);
            return;
        }
        BaseScreen screen = getScreen();
        if (screen != null) {
            screen.repaintRegion(left, top, width, height);
        }
    }

    public void notifyChanged() {
        if (container == null) {
            if (visible) {
                repaint();
            }
            return;
        }
        super.notifyChanged();
    }

    public void onShow() {
        setVisible(true);
    }

    public void onHide() {
        setVisible(false);
    }
}
