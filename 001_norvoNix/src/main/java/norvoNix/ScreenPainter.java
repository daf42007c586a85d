package norvoNix;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import localres.ResourceConfig;

/**
 * The dictionary's skin for the 240x320 screen: backgrounds, the bottom bar with its key
 * buttons (left: menu, centre: select, right: back), scroll bars, tabs and menus. Images are
 * loaded once; a missing one is not drawn.
 */
public final class ScreenPainter {
	private static final int BAR_Y = 293;
	private static final int BUTTON_Y = 296;
	private static final int LEFT_X = 4;
	private static final int CENTRE_X = 95;
	private static final int RIGHT_X = 186;
	private static final int INPUT_Y = 215;
	private static final int TRACK_X = 233;
	private static final int TRACK_TOP = 40;
	private static final int TRACK_BOTTOM = 271;
	// The result window's track runs from y 99 to the bottom bar.
	private static final int RESULT_TRACK_HEIGHT = 191;
	private static final int THUMB_HEIGHT = 20;
	private static final int[] TAB_X = { 0, 78, 151, 240 };
	private static final int TAB_Y = 54;
	private static final int TAB_HEIGHT = 19;
	private static final int MENU_X = 50;
	private static final int MENU_WIDTH = 138;
	private static final int MENU_Y = 86;
	private static final int MENU_ROW_Y = 95;
	private static final int MENU_ROW = 23;
	private static final String[] RESULT_MENU = { "加入书签", "书签", "历史记录" };
	private static final String[] MAIN_MENU = { "书签", "历史记录", "帮助", "关于" };

	private static Hashtable images = new Hashtable();

	static Image image(String path) {
		Object image = images.get(path);
		if (image == null) {
			try {
				image = Image.createImage(path);
			} catch (Exception e) {
				image = path;
			}
			images.put(path, image);
		}
		return image instanceof Image ? (Image) image : null;
	}

	private static void drawImage(Graphics g, String path, int x, int y) {
		Image image = image(path);
		if (image != null) {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawImage(Graphics g, int index, int x, int y) {
		drawImage(g, ResourceConfig.getImagePath(index), x, y);
	}

	private static void drawButton(Graphics g, int button, int x) {
		drawImage(g, ResourceConfig.buttonImagePaths[button], x, BUTTON_Y);
	}

	public static void drawMainBackground(Graphics g) {
		drawImage(g, ResourceConfig.mainBackIndex, 0, 0);
	}

	public static void drawBackground(Graphics g) {
		drawImage(g, ResourceConfig.detailBackIndex, 0, 0);
	}

	public static void drawHistoryBackground(Graphics g) {
		drawImage(g, ResourceConfig.historyIndex, 0, 0);
	}

	public static void drawListHeader(Graphics g) {
		drawImage(g, ResourceConfig.bookmarkIndex, 0, 0);
	}

	public static void drawTitleBar(Graphics g) {
		drawImage(g, ResourceConfig.helpIndex, 0, 0);
	}

	public static void drawCommandBar(Graphics g) {
		drawFrame(g);
		drawBackKey(g);
	}

	public static void drawFrame(Graphics g) {
		drawImage(g, ResourceConfig.lineIndex, 0, BAR_Y);
	}

	public static void drawSoftKeyBar(Graphics g) {
		drawFrame(g);
	}

	/** The key-hint strip above the input panel. */
	public static void drawInputHeader(Graphics g) {
		drawImage(g, ResourceConfig.helpIndex, 0, INPUT_Y);
	}

	public static void drawInputKeys(Graphics g) {
		drawButton(g, 2, LEFT_X);
		drawButton(g, 5, RIGHT_X);
	}

	public static void drawBackKey(Graphics g) {
		drawButton(g, 0, RIGHT_X);
	}

	public static void drawSelectKey(Graphics g) {
		drawButton(g, 1, CENTRE_X);
	}

	public static void drawSoundKey(Graphics g) {
		drawButton(g, 6, CENTRE_X);
	}

	public static void drawConfirmKeys(Graphics g) {
		drawButton(g, 1, CENTRE_X);
		drawButton(g, 4, RIGHT_X);
	}

	public static void drawScrollTrack(Graphics g) {
		drawImage(g, ResourceConfig.scrollBackIndex, TRACK_X, TRACK_TOP);
	}

	public static void drawScrollThumb(Graphics g, int x, int y) {
		drawImage(g, ResourceConfig.scrollTopIndex, x, y);
	}

	public static void drawPageIndicator(Graphics g, int page) {
		int pages = ResourceConfig.soundMissing ? 4 : 5;
		drawImage(g, ResourceConfig.helpScrollBackIndex, TRACK_X, TRACK_TOP);
		drawImage(g, ResourceConfig.helpScrollTopIndex, TRACK_X,
				TRACK_TOP + page * (TRACK_BOTTOM - TRACK_TOP - THUMB_HEIGHT) / (pages - 1));
	}

	public static int getTrackHeight() {
		return RESULT_TRACK_HEIGHT;
	}

	public static int getThumbHeight() {
		return THUMB_HEIGHT;
	}

	public static int trackTop() {
		return TRACK_TOP;
	}

	public static int trackBottom() {
		return TRACK_BOTTOM;
	}

	/** Lights the back of the current tab, keeping the caller's colour for its caption. */
	public static void fillTab(Graphics g, int tab) {
		int color = g.getColor();
		g.setColor(0xfff4d0);
		g.fillRect(TAB_X[tab], TAB_Y, TAB_X[tab + 1] - TAB_X[tab], TAB_HEIGHT);
		g.setColor(color);
	}

	public static void drawTabFrame(Graphics g, int tab) {
		g.drawRect(TAB_X[tab], TAB_Y, TAB_X[tab + 1] - TAB_X[tab] - 1, TAB_HEIGHT - 1);
	}

	/** The result window's menu: add bookmark, bookmarks, history. */
	public static void drawMenu(Graphics g, int width, int height, int index) {
		drawMenuBox(g, RESULT_MENU, index);
	}

	/** The search window's menu: bookmarks, history, help, about. */
	public static void drawMenu(Graphics g, int width, int height, int index, int mode) {
		drawMenuBox(g, MAIN_MENU, index);
	}

	private static void drawMenuBox(Graphics g, String[] items, int index) {
		int color = g.getColor();
		Font font = g.getFont();
		g.setFont(Font.getDefaultFont());
		g.setColor(0xffffff);
		g.fillRect(MENU_X, MENU_Y, MENU_WIDTH, MENU_ROW_Y - MENU_Y + items.length * MENU_ROW + 4);
		g.setColor(0x000000);
		g.drawRect(MENU_X, MENU_Y, MENU_WIDTH, MENU_ROW_Y - MENU_Y + items.length * MENU_ROW + 4);
		for (int i = 0; i < items.length; i++) {
			int y = MENU_ROW_Y + i * MENU_ROW;
			if (i == index) {
				g.setColor(0x002283);
				g.fillRect(MENU_X + 2, y, MENU_WIDTH - 3, MENU_ROW);
				g.setColor(0xffffff);
			} else {
				g.setColor(0x000000);
			}
			g.drawString(items[i], MENU_X + 10, y + 3, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.setFont(font);
	}
}
