/*
 * Base for drawable UI elements: holds bounds and the visible, enabled and active flags, and
 * reports changes to its container, which does the repainting. A widget counts as shown only when
 * all three flags are set, and as focused only when its container is focused and names it as the
 * focused child.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public int left;
    public int top;
    public int width;
    public int height;
    public boolean visible = true;
    public boolean enabled = true;
    public boolean active = true;
    public ComponentContainer container;
    public int anchor = 4;

    public static Display display = null;

    public static void setDisplay(Display d) {
        display = d;
    }

    public void setAnchor(int a) {
        this.anchor = a;
    }

    public BaseScreen getScreen() {
        if (container == null) return null;
        return container.getScreen();
    }

    public void setHeight(int h) {
        this.height = h;
    }

    /**
     * Repaints only the new rectangle through the container; applyBounds sets the same fields
     * without any repaint.
     */
    public void setBounds(int l, int t, int w, int h) {
        this.left = l;
        this.top = t;
        this.width = w;
        this.height = h;
        if (container != null) {
            container.repaintRegion(l, t, w, h);
        }
    }

    public final void applyBounds(int l, int t, int w, int h) {
        this.left = l;
        this.top = t;
        this.width = w;
        this.height = h;
    }

    public final void setEnabled(boolean e) {
        // Notifies only on an actual change, so repeated calls with the same value cause no
        // repaint.
        if (this.enabled != e) {
            this.enabled = e;
            notifyChanged();
        }
    }

    public final void setVisible(boolean b) {
        if (this.visible != b) {
            this.visible = b;
            notifyChanged();
        }
    }

    public void notifyChanged() {
        // Hidden widgets also request a repaint, so making one invisible clears its old area.
        if (container != null) {
            container.repaintRegion(left, top, width, height);
        }
    }

    public final void requestPaint() {
        // Skipped while the widget is hidden, disabled or inactive; the whole container is also
        // repainted when it is not focused.
        if (container != null && isShown()) {
            container.repaintWidget(this);
            if (!container.isFocused()) {
                container.repaint();
            }
        }
    }

    public void onSizeChanged() {
        notifyChanged();
    }

    public void onStateChanged() {
        notifyChanged();
    }

    public boolean isShown() {
        return active && visible && enabled;
    }

    public boolean isFocused() {
        return container != null && container.isFocused() && container.getFocusedChild() == this;
    }

    public boolean handleKey(int keyCode) {
        return false;
    }

    public boolean handleAction(int action) {
        return false;
    }

    public int getItemAt(int idx) {
        // -1 when the widget has no container.
        if (container == null) return -1;
        return container.getItemAt(idx);
    }

    public abstract void paint(Graphics g);
}
