/*
 * Derives build flags from one fixed variant string, picks text spacing per screen class in a
 * static block, and keeps image paths, colors and screen size in tables read by index. Index
 * constants come from counters incremented while the class initializes, and each table is sized
 * from its counter's final value. Static initializers run in textual order, so a new index must be
 * declared before the array that uses it. init must run with a Canvas before the getters return
 * real data. Until then, image paths are null and colors and sizes are zero.
 */
package localres;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class ResourceConfig {
	//是不是带FT的版本
	public static boolean hasFtBuild = "verof240withsound".indexOf("FT") >= 0 ? true : false;
	//是不是带声音的版本
	public static boolean soundEnabled = "verof240withsound".indexOf("sound") >= 0 ? true : false;
	//是不是240*320版本
	public static boolean is240 = "verof240withsound".indexOf("240") >= 0 ? true : false;
	//是不是176*208版本
	public static boolean is176 = "verof240withsound".indexOf("176") >= 0 ? true : false;
	//是不是128*160版本
	public static boolean is128 = "verof240withsound".indexOf("128") >= 0 ? true : false;
	//除FT带声音版本和176带声音版本外均为真
	public static boolean soundMissing = ("verof240withsound".indexOf("FT") >= 0
			&& "verof240withsound".indexOf("sound") >= 0)
			|| ("verof240withsound".indexOf("176") >= 0 && "verof240withsound"
					.indexOf("sound") >= 0) ? false : true;
	// 是不是在使用FT的屏幕模式
	public static boolean ftScreenMode = hasFtBuild ? true : false;
	//整个程序的行间距
	public static int rowHeight;
	//整个程序的字符间距
	public static int colWidth;
	//选择词条缓存时行间距
	public static int cellHeight;
	//选词器光标格大小
	public static int cellSpacing;
	static {
		// is128 is tested before is176, and any other build falls through to the last branch. With
		// the current string that branch gives rowHeight 7 and 9 for the other three values. The
		// 128 and 176 branches set identical values.
		if (is128) {
			rowHeight = 6;
			colWidth = 7;
			cellHeight = 7;
			cellSpacing = 7;
		} else if (is176) {
			rowHeight = 6;
			colWidth = 7;
			cellHeight = 7;
			cellSpacing = 7;
		} else {
			rowHeight = 7;
			colWidth = 9;
			cellHeight = 9;
			cellSpacing = 9;
		}
	}
	public static final String[] buttonImagePaths = {
			"/res/btns/return.png", "/res/btns/submit.png",
			"/res/btns/more.png", "/res/btns/del.png", "/res/btns/cancel.png",
			"/res/btns/exit.png", "/res/btns/sound.png" };
	public static final String[] splashImagePaths = {
			"/res/splash/dict2.png", "/res/splash/dict1.png" };
	public static final String[] protocolImagePaths = {
			"/res/protocol/agree.png", "/res/protocol/disagree.png" };
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
	public static Font defaultFont = Font.getDefaultFont();
	/**
	 * Post-increment hands out 0 for mainBackIndex through 15 for markScrollBackIndex, leaving
	 * enumCounter at 16.
	 */
	private static int enumCounter = 0;
	public static final int mainBackIndex = enumCounter++;
	public static final int helpIndex = enumCounter++;
	public static final int abcIndex = enumCounter++;
	public static final int pinIndex = enumCounter++;
	public static final int selectedIndex = enumCounter++;
	public static final int detailBackIndex = enumCounter++;
	public static final int historyIndex = enumCounter++;
	public static final int bookmarkIndex = enumCounter++;
	public static final int triangleIndex = enumCounter++;
	public static final int lineIndex = enumCounter++;
	public static final int helpScrollTopIndex = enumCounter++;
	public static final int helpScrollBackIndex = enumCounter++;
	public static final int scrollTopIndex = enumCounter++;
	public static final int scrollBackIndex = enumCounter++;
	public static final int markScrollTopIndex = enumCounter++;
	public static final int markScrollBackIndex = enumCounter++;
	/**
	 * Sized 16 from the finished counter. Indexes declared after this line would fall outside the
	 * array.
	 */
	private static String[] imagePaths = new String[enumCounter];
	private static int colorCounter = 0;
	public static final int bgColorIndex = colorCounter++;
	public static final int fgColorIndex = colorCounter++;
	private static int[] colors = new int[colorCounter];
	private static int sizeCounter = 0;
	public static final int screenWidthIndex = sizeCounter++;
	public static final int screenHeightIndex = sizeCounter++;
	public static int scrollSpeed;
	public static int scrollLimit;
	// 除錯開關
	public static boolean debugFlag = false;
	public static int versionCode = 911;

	private static int[] sizes = new int[sizeCounter];
	public static boolean initialized = false;

	/**
	 * Fills the size, color and path tables. None of the three steps reads another's result.
	 */
	public static final void init(Canvas canvas) {
		initScreenSize(canvas);
		initColors();
		initImagePaths();
	}

	// 将各个图片的路径存放到数组imagePaths[]中
	protected static final void initImagePaths() {
		imagePaths[mainBackIndex] = "/res/mainback.png";
		imagePaths[helpIndex] = "/res/help.png";
		imagePaths[abcIndex] = "/res/abc.png";
		imagePaths[pinIndex] = "/res/pin.png";
		imagePaths[selectedIndex] = "/res/selected.png";
		imagePaths[detailBackIndex] = "/res/detailback.png";
		imagePaths[historyIndex] = "/res/history.png";
		imagePaths[bookmarkIndex] = "/res/bookmark.png";
		imagePaths[triangleIndex] = "/res/triangle.png";
		imagePaths[lineIndex] = "/res/line.png";
		imagePaths[helpScrollTopIndex] = "/res/help/helpscrolltop.png";
		imagePaths[helpScrollBackIndex] = "/res/help/helpscrollback.png";
		imagePaths[scrollTopIndex] = "/res/scrolltop.png";
		imagePaths[scrollBackIndex] = "/res/scrollback.png";
		imagePaths[markScrollTopIndex] = "/res/markscrolltop.png";
		imagePaths[markScrollBackIndex] = "/res/markscrollback.png";
	}

	// 获取各个图片的路径
	public static final String getImagePath(int index) {
		// An out-of-range index yields an empty string. An in-range index read before init yields
		// null.
		String result = "";
		if (index >= 0 && index < enumCounter) {
			result = imagePaths[index];
		}
		return result;
	}

	protected static final void initColors() {
		colors[bgColorIndex] = 0x000000;// 背景色
		colors[fgColorIndex] = 0xffffff;// 字体色
	}

	public static final int getColor(int index) {
		if (index >= 0 && index < colorCounter) {
			return colors[index];
		}
		// An out-of-range index returns 0, the same value as the background color.
		return 0;
	}

	protected static final void initScreenSize(Canvas canvas) {
		// Stores the canvas size at call time, so later size changes are not reflected here.
		sizes[screenWidthIndex] = canvas.getWidth();
		sizes[screenHeightIndex] = canvas.getHeight();
	}

	public static final int getScreenSize(int index) {
		if (index >= 0 && index < sizeCounter) {
			return sizes[index];
		}
		return 0;
	}
}
