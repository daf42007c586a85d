package inputCN;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import dictData.GbDecoder;
import localres.ResourceConfig;
import norvoNix.ScreenPainter;
import norvoNix.SearchWindow;
import wnd.Listener;

/**
 * Keypad input of a search window. Keys 2-9 give letters by multi-tap: pressing the same key again
 * within TAP_TIMEOUT of its release takes the key's next letter. In English mode (1) each letter
 * goes straight into the query, and 0 gives '_', the space of the headwords. In pinyin mode (0)
 * the letters form a syllable and the hanzi of every syllable that starts with it, from
 * /dict/pinyin.dat, are offered: left/right move, up/down turn a page, select or the left soft key
 * picks one into the query. The mode is shared by both search windows.
 */
public final class ChineseInput {
	private static final String[] KEY_LETTERS = { "_", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };
	private static final long TAP_TIMEOUT = 800;
	private static final int PAGE = 7;
	// Label keeps the first 20 chars of the query.
	private static final int QUERY_LIMIT = 20;

	private static int mode = 1;
	private static Vector syllables;
	private static Vector hanzi;

	private final SearchWindow owner;
	private final Listener listener;
	private int x, y, leftX, leftY, rightX, rightY;
	private final StringBuffer query = new StringBuffer();
	private final StringBuffer pinyin = new StringBuffer();
	private String candidates = "";
	private int candidate = 0;
	private int lastKey = -1;
	private int tap = 0;
	private long releasedAt = 0;

	public ChineseInput(SearchWindow owner, Listener listener) {
		this.owner = owner;
		this.listener = listener;
		if (syllables == null) {
			loadTable();
		}
	}

	/** Each line of the table is a syllable, a space and its hanzi, in GB2312. */
	private static void loadTable() {
		syllables = new Vector();
		hanzi = new Vector();
		InputStream in = ChineseInput.class.getResourceAsStream("/dict/pinyin.dat");
		if (in == null) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read()) {
				bytes.write(b);
			}
			in.close();
			byte[] data = bytes.toByteArray();
			char[] chars = new char[data.length];
			String text = new String(chars, 0, new GbDecoder().decode(data, data.length, chars, 0));
			for (int start = 0; start < text.length();) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				int space = text.indexOf(' ', start);
				if (space > start && space < end) {
					syllables.addElement(text.substring(start, space));
					hanzi.addElement(text.substring(space + 1, end));
				}
				start = end + 1;
			}
		} catch (IOException e) {
		}
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setLeftPosition(int x, int y) {
		leftX = x;
		leftY = y;
	}

	public void setRightPosition(int x, int y) {
		rightX = x;
		rightY = y;
	}

	public boolean isActive() {
		return pinyin.length() > 0;
	}

	public int getMode() {
		return mode;
	}

	public void toggleMode() {
		mode = 1 - mode;
		pinyin.setLength(0);
		candidates = "";
		lastKey = -1;
	}

	public void keyPressed(int keyCode) {
		if (keyCode < '0' || keyCode > '9' || KEY_LETTERS[keyCode - '0'].length() == 0
				|| (mode == 0 && keyCode == '0')) {
			lastKey = -1;
			return;
		}
		String letters = KEY_LETTERS[keyCode - '0'];
		boolean again = keyCode == lastKey && System.currentTimeMillis() - releasedAt < TAP_TIMEOUT;
		tap = again ? (tap + 1) % letters.length() : 0;
		String letter = letters.substring(tap, tap + 1);
		lastKey = keyCode;
		if (mode == 0) {
			if (again) {
				pinyin.setLength(pinyin.length() - 1);
			}
			pinyin.append(letter);
			findCandidates();
		} else {
			if (again && query.length() > 0) {
				owner.backspace();
				query.setLength(query.length() - 1);
			}
			type(letter);
		}
		listener.refresh();
	}

	public void keyReleased(int keyCode) {
		releasedAt = System.currentTimeMillis();
	}

	private void type(String text) {
		owner.appendChar(text);
		if (query.length() < QUERY_LIMIT) {
			query.append(text);
		}
	}

	private void findCandidates() {
		StringBuffer found = new StringBuffer();
		String typed = pinyin.toString();
		for (int i = 0; i < syllables.size(); i++) {
			if (((String) syllables.elementAt(i)).startsWith(typed)) {
				found.append((String) hanzi.elementAt(i));
			}
		}
		candidates = found.toString();
		candidate = 0;
	}

	private void pick() {
		if (candidate < candidates.length()) {
			type(candidates.substring(candidate, candidate + 1));
		}
		pinyin.setLength(0);
		candidates = "";
		lastKey = -1;
	}

	/** Game actions: the candidates' while a syllable is typed, else the window's. */
	public void handleAction(int action) {
		if (!isActive()) {
			owner.handleNavigation(action);
			return;
		}
		switch (action) {
		case Canvas.LEFT:
			if (candidate > 0) {
				candidate--;
			}
			break;
		case Canvas.RIGHT:
			if (candidate < candidates.length() - 1) {
				candidate++;
			}
			break;
		case Canvas.UP:
			candidate = Math.max(0, candidate / PAGE * PAGE - PAGE);
			break;
		case Canvas.DOWN:
			if (candidate / PAGE * PAGE + PAGE < candidates.length()) {
				candidate = candidate / PAGE * PAGE + PAGE;
			}
			break;
		case Canvas.FIRE:
			pick();
			break;
		}
		listener.refresh();
	}

	public void leftSoftKey() {
		if (isActive()) {
			pick();
			listener.refresh();
		} else {
			owner.toggleMenu();
		}
	}

	/** Deletes the last pinyin letter, else the last query char; with nothing typed it goes back. */
	public void rightSoftKey() {
		lastKey = -1;
		if (isActive()) {
			pinyin.setLength(pinyin.length() - 1);
			findCandidates();
			listener.refresh();
		} else if (query.length() > 0) {
			query.setLength(query.length() - 1);
			owner.backspace();
		} else {
			owner.handleBack();
		}
	}

	/**
	 * The mode mark at the panel's position; while a syllable is typed, the syllable at the left
	 * position and a page of candidates from the right position, the chosen one lit.
	 */
	public void paint(Graphics g) {
		ScreenPainter.drawImage(g, mode == 0 ? ResourceConfig.pinIndex : ResourceConfig.abcIndex, x, y);
		if (!isActive()) {
			return;
		}
		int color = g.getColor();
		Font font = g.getFont();
		g.setFont(Font.getDefaultFont());
		g.setColor(ResourceConfig.getColor(ResourceConfig.bgColorIndex));
		g.drawString(pinyin.toString(), leftX, leftY, Graphics.TOP | Graphics.LEFT);
		int first = candidate / PAGE * PAGE;
		int cx = rightX;
		for (int i = first; i < candidates.length() && i < first + PAGE; i++) {
			String c = candidates.substring(i, i + 1);
			int w = g.getFont().stringWidth(c) + 2;
			if (i == candidate) {
				g.setColor(0x002283);
				g.fillRect(cx - 1, rightY - 1, w, g.getFont().getHeight() + 2);
				g.setColor(ResourceConfig.getColor(ResourceConfig.fgColorIndex));
			} else {
				g.setColor(ResourceConfig.getColor(ResourceConfig.bgColorIndex));
			}
			g.drawString(c, cx, rightY, Graphics.TOP | Graphics.LEFT);
			cx += w;
		}
		ScreenPainter.drawConfirmKeys(g);
		g.setColor(color);
		g.setFont(font);
	}
}
