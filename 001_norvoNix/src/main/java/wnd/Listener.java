package wnd;

import control.Widget;

/**
 * Window side of a control: the control asks whether it is still on screen, which input mode is
 * active, and for a repaint.
 */
public interface Listener {
	boolean isShowing(Widget control);

	int getMode();

	void refresh();
}
