/*
 * Drop-down suggestion list attached to a TextInput listener. setItems rebuilds its ScrollTextItem
 * children from strings, grows its height for up to five items, then freezes the height and adds a
 * scroll bar. The list opens below the input, or above it when there is no room. Key handling
 * moves focus, copies the focused text into the input as a preview, and commits or dismisses the
 * list. onSizeChanged saves the input's text, and onStateChanged restores it when a clearable list
 * is dismissed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemList extends ComponentContainer {

	/**
	 * Layout cursor for the next item. After n items it equals 2 plus the sum of their heights,
	 * and it is the content height used in scroll-bar ratios.
	 */
	private int cursorY = 2;
	/**
	 * Set when the fifth item is added and cleared once the bar is built, so the bar is created
	 * only at the sixth item.
	 */
	private boolean hasScrollbar = false;
	public ScrollBar scrollBar = null;
	public TextInput listener;
	public String currentText;
	/**
	 * Set on fire so the following onStateChanged keeps the chosen text instead of restoring the
	 * saved one.
	 */
	private boolean suppressNotify = false;
	public boolean clearable = false;
	/**
	 * Read once from the current AppConfig when the list is built and applied to every new item.
	 */
	private int itemAnchor = AppConfig.current.listAnchor;
	public boolean anchoredBottom = true;
	public boolean resizable = false;
	/**
	 * listLayer scroll offset at the last layout, used to keep the list attached to the input
	 * while that layer scrolls.
	 */
	private int lastOffset = 0;
	public int backgroundColor2 = 0xebeaea;

	public final boolean isFocused() {
		return super.active;
	}

	public final boolean handleKey(int keyCode) {
		// Returns false for a hidden or inactive list so that the key goes to other handlers.
		if (!((Widget) this).visible || !super.active) return false;
		// Fire with a focused item commits that item: its text goes into the input, the list
		// closes, and command -101 is sent to the canvas listener.
		if (keyCode == AppConfig.current.keyFire && focusIndex != -1) {
			suppressNotify = true;
			ScrollTextItem selected = (ScrollTextItem) getFocusedChild();
			if (selected != null) {
				String selectedText = selected.text;
				if (listener != null) {
					listener.setText(selectedText);
					onStateChanged();
					scrollY = 0;
					listener.suggesting = false;
					listener.refresh(true, false, listener.getText());
					if (canvas.commandListener != null) canvas.commandListener.notifyCommand(canvas,-101);
				}
			}
			return true;
		}
		// The clear key always consumes the key, but it closes the list only when it is clearable
		// and attached to an input.
		if (keyCode == AppConfig.current.keyClear) {
			if (listener != null && clearable) {
				onStateChanged();
				super.active = false;
				scrollY = 0;
				notifyChanged();
			}
			return true;
		}
		// digit keys never move the selection
		boolean numericKey = keyCode >= 48 && keyCode <= 57;
		// Action 1 moves focus to the previous item and action 6 to the next one. Any other action
		// is consumed with no effect.
		int action = getItemAt(keyCode);
		if (action == 1 && !numericKey) {
			ScrollTextItem currentItem = (ScrollTextItem) getFocusedChild();
			if (currentItem != null && focusIndex != 0)
				currentItem.stopScroll();
			if (focusPrevious()) {
				ScrollTextItem focused = (ScrollTextItem) getFocusedChild();
				focused.startScroll();
				// Scrolls up just enough to show the focused item, then maps scrollY onto the
				// bar's track, which is the bar height minus two bar widths.
				if (((Widget) focused).top < scrollY) {
					scrollY = ((Widget) focused).top;
					if (scrollBar != null)
						scrollBar.offset = ((((Widget) scrollBar).height - (((Widget) scrollBar).width << 1)) * scrollY) / cursorY;
				}
				if (focused != null && listener != null)
					listener.setText(focused.text);
				notifyChanged();
				return true;
			}
			// Focus could not move up from the first item. A clearable list closes and hands
			// control back to the input; otherwise the key is absorbed.
			if (!clearable) return true;
			onStateChanged();
			super.active = false;
			notifyChanged();
			return true;
		}
		if (action == 6 && !numericKey) {
			ScrollTextItem currentItem = (ScrollTextItem) getFocusedChild();
			if (currentItem != null && focusIndex != super.children.size() - 1)
				currentItem.stopScroll();
			if (focusNext()) {
				ScrollTextItem focused = (ScrollTextItem) getFocusedChild();
				focused.startScroll();
				// Scrolls down only when the item's bottom passes the visible bottom, so that the
				// item ends flush with the lower edge.
				if (((Widget) focused).top + focused.height > super.height + scrollY) {
					scrollY = ((Widget) focused).top + focused.height - super.height;
					if (scrollBar != null) scrollBar.offset = (1 + (((((Widget) scrollBar).height - (((Widget) scrollBar).width << 1)) * scrollY) / cursorY));
				}
				if (focused != null && listener != null) listener.setText(focused.text);
				notifyChanged();
			}
			// An empty list returns false so the key is not swallowed. Otherwise down is consumed
			// even when focus is already on the last item.
			if (super.children.size() == 0) return false;
			return true;
		}
		return true;
	}

	public final boolean handleAction(int actionCode) {
		return true;
	}

	public final void paint(Graphics g) {
		g.clipRect(super.left, super.top, super.width, super.height);
		// Children draw in the list's own coordinates after this translate, and the translate is
		// undone at the end.
		g.translate(super.left, super.top);
		g.setColor(0xffffff);
		g.fillRect(0, 0, super.width, super.height);
		super.paint(g);
		if (scrollBar != null) scrollBar.paint(g);
		AppConfig.drawRect(g, 0, 0, 0, super.width, super.height);
		g.translate(-super.left,-super.top);
	}

	public final void notifyChanged() {
		if (canvas != null) canvas.repaintIfVisible();
	}

	private void resetState() {
		int currentScroll = ((ComponentContainer) canvas.listLayer).scrollY;
		// Moves the list by however far listLayer scrolled since the last layout. For example,
		// with lastOffset 0 and scroll 30, top moves up by 30.
		if (lastOffset != currentScroll) {
			super.top -= currentScroll - lastOffset;
			lastOffset = currentScroll;
		}
		cursorY = 2;
		super.height = 0;
		scrollY = 0;
		scrollBar = null;
		hasScrollbar = false;
		super.children.removeAllElements();
	}

	/**
	 * Each item starts one pixel above the cursor and is given height+2, so adjacent items
	 * overlap. The pitch is the item height and the first item sits at y=1.
	 */
	private void appendItem(String text) {
		cursorY--;
		ScrollTextItem newItem = new ScrollTextItem(text, true);
		newItem.setAnchor(itemAnchor);
		newItem.highlightBackgroundColor = 0x66ff;
		newItem.highlightColor = backgroundColor2;
		// A resizable list widens leftward to fit a wide item, keeping its right edge and adding a
		// 4-pixel margin.
		if (newItem.width > super.width && resizable) {
			int delta = newItem.width - super.width;
			super.left -= delta + 4;
			super.width = newItem.width + 4;
		}
		int childCount = getChildCount();
		newItem.setBounds(3, cursorY, super.width - 2, newItem.height + 2);
		// childCount excludes the new item. From the sixth item on, super.height stays at the
		// five-item height. For example, with items 10 high and width 160 (bar width 5): height
		// 51, track 49-10=39, position 1+39*51/61=33.
		if (childCount > 4) {
			if (hasScrollbar) createScrollBar();
			newItem.setBounds(1, cursorY, super.width - ((Widget) scrollBar).width - 2, newItem.height + 2);
			cursorY += newItem.height;
			scrollBar.position = 1 + (((((Widget) scrollBar).height - (((Widget) scrollBar).width << 1)) * super.height) / cursorY);
		} else if (childCount == 4) {
			hasScrollbar = true;
			cursorY += newItem.height;
			super.height = cursorY;
		} else {
			cursorY += newItem.height;
			super.height = cursorY;
		}
		cursorY++;
		addChild(newItem);
		// A rebuilt list starts with no focused item, and a showing input is put back into
		// suggesting mode.
		focusIndex = -1;
		if (listener != null && listener.inputActive) listener.suggesting = true;
	}

	public final synchronized void setItems(Vector items) {
		resetState();
		if (items == null || items.size() == 0) {
			((Widget) this).visible = false;
			notifyChanged();
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			String text = (String) items.elementAt(i);
			appendItem(text);
		}
		if (listener != null && canvas != null) {
			int overflow = super.top + super.height - (((Widget) canvas.listLayer).top + ((Widget) canvas.listLayer).height);
			// anchoredBottom stays true only when the list ends at least 4 pixels above the bottom
			// of listLayer.
			anchoredBottom = !(overflow > -4);

			// not enough room below the input, so the list opens above it
			if (!anchoredBottom) {
				super.top -= super.height + ((Widget) listener).height;
			}
		}
		((Widget) this).visible = true;
		notifyChanged();
	}

	private void createScrollBar() {
		// The bar is 1/32 of the list width. It spans the frozen height minus a 1-pixel border at
		// top and bottom, and the items already added are narrowed to leave room for it.
		scrollBar = new ScrollBar(null, super.width >> 5);
		int barWidth = ((Widget) scrollBar).width;
		scrollBar.setBounds(super.width - barWidth - 1, 1, barWidth, super.height - 2);
		scrollBar.offset = 0;
		for (int i = 0; i < getChildCount(); i++) {
			ScrollTextItem item = (ScrollTextItem) super.children.elementAt(i);
			((Widget) item).width = super.width - barWidth - 2;
		}
		hasScrollbar = false;
	}

	public final void onSizeChanged() {
		super.onSizeChanged();
		suppressNotify = false;
		// Saves the input's current text so that a later onStateChanged on a clearable list can
		// put it back.
		currentText = (listener != null) ? listener.getText() : "";
		ScrollTextItem focused = (ScrollTextItem) getFocusedChild();
		// No item may have focus, as after setItems.
		if (focused != null) focused.startScroll();
		if (focused != null && listener != null)
			listener.setText(focused.text);
	}

	public final void onStateChanged() {
		ScrollTextItem currentItem = (ScrollTextItem) getFocusedChild();
		if (currentItem != null) currentItem.stopScroll();
		focusIndex = -1;
		// The saved text is restored only when the list is clearable and the close did not come
		// from a fire commit.
		if (!suppressNotify && listener != null && clearable) listener.setText(currentText);
		super.active = false;
		currentText = null;
		lastOffset = 0;
	}
}
