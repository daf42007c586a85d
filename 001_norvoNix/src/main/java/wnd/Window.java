package wnd;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import control.Widget;
import localres.ResourceConfig;
import norvoNix.ScreenPainter;

/**
 * Base of every dictionary window: a title, the controls laid out from the top of the screen, and
 * the commands passed on to the host. The client area is the whole screen set by
 * ResourceConfig.init.
 */
public class Window {
	// Controls after the first fill the space down to the input panel.
	private static final int CONTROLS_BOTTOM = 215;

	protected String title;
	protected Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	protected int titleHeight = titleFont.getHeight();
	protected int top = 30;
	protected WindowHost host;
	private Vector controls = new Vector();
	private int nextY = 20;

	public Window(String title, WindowHost host) {
		this.title = title;
		this.host = host;
	}

	public final int width() {
		return ResourceConfig.getScreenSize(ResourceConfig.screenWidthIndex);
	}

	public final int height() {
		return ResourceConfig.getScreenSize(ResourceConfig.screenHeightIndex);
	}

	public final int getClientWidth() {
		return width();
	}

	public final int getClientHeight() {
		return height();
	}

	public final int getAreaWidth() {
		return width();
	}

	public final int getAreaHeight() {
		return height();
	}

	/**
	 * The first control is a one-line bar at the top; each later one fills the space below the
	 * previous one down to the input panel.
	 */
	public final void addControl(Widget control) {
		int h = controls.isEmpty() ? control.getLineHeight() + 8 : CONTROLS_BOTTOM - nextY;
		control.setBounds(0, nextY, width(), h);
		nextY += h + 4;
		controls.addElement(control);
	}

	public final void postCommand(String command) {
		host.postCommand(this, command);
	}

	public final void fireAction(String command) {
		postCommand(command);
	}

	public final void handleCommand(String command) {
		postCommand(command);
	}

	public final void invalidate() {
		host.refresh();
	}

	public void refresh() {
		invalidate();
	}

	/** Lets the host, outside this package, paint the window. */
	public final void render(Graphics g) {
		paint(g);
	}

	protected void paint(Graphics g) {
		draw(g);
	}

	protected void draw(Graphics g) {
		drawBackground(g);
		for (int i = 0; i < controls.size(); i++) {
			((Widget) controls.elementAt(i)).paint(g);
		}
	}

	public void drawBackground(Graphics g) {
		ScreenPainter.drawBackground(g);
	}

	/** Takes a game action, or 911 for a pointer press; returns whether it was used. */
	public boolean handleKey(int action) {
		return false;
	}
}
