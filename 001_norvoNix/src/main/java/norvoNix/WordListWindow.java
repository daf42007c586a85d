/*
 * Shows a scrollable list of DictEntry words kept in a RecordStore of 20 fixed 100-byte records,
 * where slot i+1 holds list index i. Subclasses set recordName before calling loadRecords. paint
 * draws cellSpacing rows starting at topIndex and marks selectedIndex. When the selected word is
 * too wide, a thread advances scrollOffset every 500 ms while the window is current. handleKey
 * moves the selection and keeps topIndex following it. In delete mode the frame changes and key 8
 * posts "delok".
 */
package norvoNix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import localres.ResourceConfig;
import dictData.DictEntry;
import wnd.Window;
import wnd.WindowHost;

public class WordListWindow extends Window implements Runnable {

	/**
	 * Shared by all instances and loaded by the first constructor; it stays null if loading fails.
	 */
	private static Image selectedIcon = null;
	protected String recordName;
	protected int topIndex;
	protected Vector items;
	protected int selectedIndex;
	
	
	/**
	 * Space reserved below the rows when lineHeight is computed; set to 25.
	 */
	private int padding;

	protected int margin;
	/**
	 * Volatile because the scroller thread writes these values while paint reads them. scrolling
	 * makes sure only one scroller thread is started at a time.
	 */
	volatile int scrollOffset = 0;
	volatile boolean scrolling = false;

	private boolean deleteMode = false;

	public static boolean pendingDelete = false;

	public static final boolean getPendingDelete() {
		return pendingDelete;
	}

	public static final void setPendingDelete(boolean flag) {
		pendingDelete = flag;
	}

	/**
	 * The selected row's y minus 2, and the row height, both recorded by the last paint. The 911
	 * key handling uses them, so they reflect the layout last drawn.
	 */
	private int selectY = 0;
	private int lineHeight;
	private static Image deleteInfoIcon = null;

	public final void setDeleteMode(boolean flag) {
		deleteMode = flag;
	}

	public final int getCount() {
		return items.size();
	}

	protected final void paint(Graphics g) {
		drawBackground(g);
		if (deleteMode) {
			drawDeleteFrame(g);
		} else {
			drawNormalFrame(g);
		}

		// Splits the space below top into cellSpacing rows. For example, height 208, top 20,
		// padding 25 and cellSpacing 7 give 163 / 7 − 1 = 22 px.
		lineHeight = (height() - top - padding) / ResourceConfig.cellSpacing - 1;
		// draw content lines.
		int textX, y;
		if (!ResourceConfig.is176 && !ResourceConfig.is128) {
			textX = 8;
			y = top + 12;
		} else { // small screens
			textX = 6;
			y = top + 6;
		}

		for (int i = topIndex; i < items.size(); i++) {
			DictEntry dictItem = (DictEntry) items.elementAt(i);
			// Underscores in stored words are shown as spaces.
			String word = dictItem.getWord().replace('_', ' ');

			// draw selected pen for selected item
			if (i == selectedIndex) {
				if (selectedIcon != null) {
					if (ResourceConfig.is128)
						g.drawRegion(selectedIcon, 0, 0, selectedIcon
								.getWidth(), selectedIcon.getHeight(), 0,
								0, y + 1, 0);
					else if (ResourceConfig.is176)
						g.drawRegion(selectedIcon, 0, 0, selectedIcon
								.getWidth(), selectedIcon.getHeight(), 0,
								0, y, 0);
					else
						g.drawRegion(selectedIcon, 0, 0, selectedIcon
								.getWidth(), selectedIcon.getHeight(), 0,
								4, y - 2, 0);
				}

				selectY = y - 2;
				// focus item, scoll string if it too wide to screen.
				if (Font.getDefaultFont().stringWidth(word) > width()
						- margin * 2) {
					if (scrolling == false) {
						Thread t = new Thread(this);
						t.start();
						scrolling = true;
					}
				} else {
					scrollOffset = 0;
				}
				// Measures from scrollOffset so the visible slice starts at the scrolled position;
				// 10 extra pixels are kept clear on the right. It is read once, as the scroller
				// thread moves it on.
				int offset = scrollOffset;
				int len1 = wrapLength(word.substring(offset), Font
						.getDefaultFont(), width() - margin * 2 - 10, true);
				if (scrolling == true) {
					g.drawString(word.substring(offset, offset
							+ len1), textX, y, Graphics.TOP
							| Graphics.LEFT);

				} else {
					g.drawString(word.substring(0, len1), textX, y,
							Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// Unselected rows are cut at the pixel limit with word breaking off, so the cut
				// can fall in the middle of a word.
				int len2 = wrapLength(word, Font.getDefaultFont(), width()
						- margin * 2 - 10, false);
				g.drawString(word.substring(0, len2), textX, y,
						Graphics.TOP | Graphics.LEFT);
			}
			y += lineHeight;
			// Stops once cellSpacing rows have been drawn from topIndex.
			if (i - topIndex + 1 >= ResourceConfig.cellSpacing)
				break;
		}

		if (deleteMode) {
			drawConfirmIcon(g);
		}

		// The scrollbar appears only when there are more items than visible rows.
		if (items.size() <= ResourceConfig.cellSpacing) {
			return;
		}
		drawScrollBar(g);
		if (deleteMode) {
			drawConfirmIcon(g);
		}
	}

	public final void drawConfirmIcon(Graphics g) {
		int oldColor = g.getColor();
		g.drawImage(deleteInfoIcon,
				(width() - deleteInfoIcon.getWidth()) / 2,
				80, 0);
		g.setColor(oldColor);
	}

	public final void drawNormalFrame(Graphics g) {
		ScreenPainter.drawListHeader(g);
		ScreenPainter.drawFrame(g);
		ScreenPainter.drawBackKey(g);
	}

	public final void drawDeleteFrame(Graphics g) {
		ScreenPainter.drawFrame(g);
		ScreenPainter.drawConfirmKeys(g);
	}

	public final void drawScrollBar(Graphics g) {
		int scrollBarX = ResourceConfig.is128 ? 124 : ResourceConfig.is176 ? 169
				: 233;
		int scrollBarY = ResourceConfig.is128 ? 27 : ResourceConfig.is176 ? 35
				: 40;

		ScreenPainter.drawScrollTrack(g);
		// The thumb position is proportional to the selection. For example, selectedIndex 5 of 20
		// on a 180 px track gives 5 * 160 / 20 = 40. The last item pins the thumb to a fixed
		// bottom offset for each screen size.
		int barOffset = selectedIndex
				* (ScreenPainter.trackBottom() - ScreenPainter.trackTop() - 20)
				/ items.size();

		if (selectedIndex == items.size() - 1) {
			barOffset = ResourceConfig.is128 ? 91 : ResourceConfig.is176 ? 130
					: 211;
		}

		ScreenPainter.drawScrollThumb(g, scrollBarX,
				scrollBarY + barOffset);
	}

	public WordListWindow(String title, WindowHost host) {
		super(title, host);
		items = new Vector(20);
		selectedIndex = 0;
		padding = 25;
		margin = 2;
		if (selectedIcon == null) {
			try {
				selectedIcon = Image.createImage("/res/selected.png");
			} catch (Exception e) {
			}
		}
		if (deleteInfoIcon == null) {
			try {
				deleteInfoIcon = Image.createImage("/res/delinfo.png");
			} catch (Exception e) {

			}
		}

	}

	public void addEntry(int id, String word, int dictId, int charset) {
		// Duplicates are matched by word text. A match is moved to the end without saving and
		// without changing selectedIndex. A new word is appended: at capacity the oldest is
		// dropped and all slots are rewritten, otherwise only the new slot is written.
		boolean matched = false;
		for (int i = 0; i < items.size(); i++) {
			DictEntry dictItem = (DictEntry) items.elementAt(i);
			// history need a unique item, so remove the same word and adjust to
			// the current position.
			if (dictItem.getWord().equals(word)) {
				items.removeElement(dictItem);
				items.addElement(dictItem);
				matched = true;
			}
		}
		if (matched == false) {
			// current position is in the end. if the record is full, purge the
			// first record.
			if (items.size() == items.capacity()) {
				items.removeElementAt(0);
				items.addElement(new DictEntry(word, id, dictId, charset));
				// current position = the last one
				selectedIndex = items.size() - 1;
				saveRecords(0, selectedIndex);

			} else {
				items.addElement(new DictEntry(word, id, dictId, charset));
				// current position = the last one
				selectedIndex = items.size() - 1;
				saveRecords(selectedIndex, selectedIndex);
			}

		}
		topIndex = selectedIndex - ResourceConfig.cellSpacing
				+ 1;
		topIndex = (topIndex < 0) ? 0 : topIndex;
	}

	public final boolean handleKey(int key) {
		// An empty list ignores every key. Any key resets scrollOffset so a newly selected word
		// starts unscrolled.
		if (items.size() == 0)
			return true;
		scrollOffset = 0;
		switch (key) {
		// Key 6 moves down. topIndex advances by one when the selection passes the last visible
		// row. At the end of the list nothing changes and no repaint happens.
		case 6:
			if (!deleteMode) {
				selectedIndex++;
				if (selectedIndex >= items.size()) {
					selectedIndex--;
				} else {
					if (topIndex + ResourceConfig.cellSpacing - 1 < selectedIndex) {
						topIndex++;
					}
					Navigator.refresh();
				}
			}
			return true; // focus changed.

		// Key 1 moves up, and topIndex follows when the selection rises above the top row.
		case 1:
			if (!deleteMode) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = 0;
					topIndex = 0;
				} else {
					if (topIndex > selectedIndex) {
						topIndex = selectedIndex;
					}
					Navigator.refresh(); // focus changed.
				}
			}
			return true;

		case 8:
			if (!deleteMode) {
				openSelected();
			} else
				postCommand("delok");
			return true;

		case 911:
			// pointer: move the selection toward the touched row
			int diff;

			// Measures from the middle of the selected row to scrollSpeed in half-row steps,
			// rounded to half. For example, lineHeight 22, selectY 100 and scrollSpeed 160 give n
			// 111, diff 49, steps 4, realSteps 2, which moves down two rows. Zero steps acts as
			// key 8. Reaching either end returns without a repaint.
			int n = selectY + lineHeight / 2;

			diff = ResourceConfig.scrollSpeed - n;
			int distance;
			if (diff > 0) {
				distance = diff;
			} else {
				distance = n - ResourceConfig.scrollSpeed;
			}
			int steps = distance / (lineHeight / 2);
			int realSteps = (steps + 1) / 2;
			if (realSteps == 0) {
				handleKey(8);
				return true;
			}
			if (diff > 0) {
				for (int i = 0; i < realSteps; i++) {
					if (!deleteMode) {
						selectedIndex++;
						if (selectedIndex >= items.size()) {
							selectedIndex--;
							return true;
						} else {
							if (topIndex + ResourceConfig.cellSpacing - 1 < selectedIndex) {
								topIndex++;
							}
						}
					}
				}
			} else if (diff < 0) {
				for (int i = 0; i < realSteps; i++) {
					if (!deleteMode) {
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = 0;
							topIndex = 0;
							return true;
						} else {
							if (topIndex > selectedIndex) {
								topIndex = selectedIndex;
							}
						}
					}
				}
			}
			Navigator.refresh(); // focus changed.
			return true;
		}
		return true; // focus not changed
	}

	public final void deleteSelected() {
		if (items.size() <= 0) {
			deleteMode = false;
			return;
		}
		// Removes the selected entry and rewrites every slot from 0. The selection then moves to
		// the previous row, or stays at 0.
		items.removeElementAt(selectedIndex);
		saveRecords(0, 20);
		selectedIndex--;
		if (selectedIndex < 0) {
			selectedIndex = 0;
			topIndex = 0;

		} else {
			if (topIndex > selectedIndex) {
				topIndex = selectedIndex;
			}

		}
		Navigator.refresh(); // focus changed.
	}

	public final void loadRecords() {
		// An empty store is filled with 20 zeroed records. Otherwise records 1–20 are read in
		// order, and each one DictEntry.read accepts is appended, so list order follows record
		// ids. Record store exceptions end loading silently.
		if (recordName == null || recordName.length() == 0)
			return;
		RecordStore rs = null;
		try {
			rs = null;
			try {
				rs = RecordStore.openRecordStore(recordName, true);
			} catch (Exception e) {
				return;
			}
			int count = rs.getNumRecords();
			if (count == 0) {
				for (int i = 0; i < 20; i++) {
					byte[] rd = new byte[100];
					rs.addRecord(rd, 0, rd.length);
				}
			} else {
				for (int i = 1; i <= 20; i++) {
					byte[] rd = new byte[100];
					rs.getRecord(i, rd, 0);
					addRecordEntry(0, rd);
				}
			}
			rs.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {

		} catch (InvalidRecordIDException e) {

		} catch (RecordStoreException e) {

		}
	}

	public final boolean addRecordEntry(int recordId, byte[] recordData) {
		ByteArrayInputStream stream = new ByteArrayInputStream(recordData);
		DataInputStream input = new DataInputStream(stream);
		DictEntry item = new DictEntry(null);
		// An entry is added only when DictEntry.read accepts the bytes; otherwise the list is
		// unchanged.
		if (item.read(input)) {
			items.addElement(item);
			return true;
		}
		return false;
	}

	public final boolean saveRecords(int start, int count) {
		if (recordName == null || recordName.length() == 0)
			return false;
		RecordStore rs = null;
		try {
			// Creates the 20 blank slots if the store is empty. It then writes items from start to
			// the end into slots i+1 and zero-fills the remaining slots up to 20. Any record store
			// exception returns false.
			rs = RecordStore.openRecordStore(recordName, true);
			int recordCount = rs.getNumRecords();
			if (recordCount == 0) {
				byte[] rd = new byte[100];
				for (int i = 0; i < 20; i++)
					rs.addRecord(rd, 0, rd.length);
			}

			for (int i = start; i < items.size(); i++) {
				DictEntry obj = (DictEntry) items.elementAt(i);
				byte[] rd = obj.toBytes();
				rs.setRecord(i + 1, rd, 0, rd.length);
			}

			for (int i = items.size(); i < 20; i++) {
				byte[] rd = new byte[100];
				rs.setRecord(i + 1, rd, 0, rd.length);
			}
			rs.closeRecordStore();
			return true;
		} catch (RecordStoreNotOpenException e) {
			return false;
		} catch (InvalidRecordIDException e) {
			return false;
		} catch (RecordStoreException e) {
			return false;
		}

	}

	public final void resetPosition() {
		topIndex = 0;
		selectedIndex = 0;
		scrollOffset = 0;
	}

	public final void run() {
		// Runs while the window is current and the selected word is still too wide. It advances
		// one character every 500 ms and wraps to 0 at length − 2, so a 12-character word cycles
		// through offsets 0–9. It clears scrolling on exit so a later paint can start a new
		// thread.
		while (Navigator.isCurrent(this)) {
			DictEntry dictItem = (DictEntry) items.elementAt(selectedIndex);
			String word = dictItem.getWord().replace('_', ' ');
			// focus item, scoll string if it too wide to screen.
			if (Font.getDefaultFont().stringWidth(word) < width()
					- margin * 2) {
				break;
			}
			try {
				Thread.sleep(500);
				scrollOffset++;
				if (scrollOffset >= word.length() - 2) {
					scrollOffset = 0;
				}
				Navigator.refresh();
			} catch (Exception e) {
			}
		}
		scrolling = false;
		return;
	}

	/**
	 * Returns how many characters fit in width pixels. spaceIndex holds the last index that fit. A
	 * newline returns a count that includes it. On overflow at index i, i characters are returned.
	 * With word true, the scan goes back to the last character coded below 48 or above 128 and
	 * cuts after it: "hello world" overflowing at 'r' gives 6, "hello ". An empty string returns
	 * 0.
	 */
	public static final int wrapLength(String text, Font font, int width,
			boolean word) {
		int spaceIndex = 0;
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				if (i == 0)
					return spaceIndex + 1;
				else
					return spaceIndex + 2;
			}
			lineWidth += font.charWidth(text.charAt(i));
			if (lineWidth > width) {
				if (word == true) {
					for (int j = spaceIndex; j >= 0; j--) {
						if ((int) text.charAt(j) < 48
								|| (int) text.charAt(j) > 128) {
							spaceIndex = j;
							break;
						}
					}
				}
				return spaceIndex + 1;
			} else {
				spaceIndex = i;
			}
		}
		if (text.length() > 0)
			return text.length();
		return 0;
	}

	public final void openSelected() {
		// Sets the shared pendingDelete flag, then asks Navigator to show the selected entry by
		// its id, dictionary id and charset.
		pendingDelete = true;
		DictEntry dictItem = (DictEntry) items.elementAt(selectedIndex);
		Navigator.showWord(dictItem.getId(), dictItem
				.getDictId(), dictItem.getCharset());
	}

	public final void requestDelete() {
		// "del" is posted only outside delete mode. cancelDelete posts "delcancel" in delete mode
		// and "return" otherwise.
		if (!deleteMode) {
			postCommand("del");
		}
	}

	public final void cancelDelete() {
		if (deleteMode) {
			postCommand("delcancel");
		} else {
			postCommand("return");
		}
	}

}
