package norvoNix;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import dictData.DictItem;
import localres.ResourceConfig;
import main.Dict;
import wnd.Window;
import wnd.WindowHost;

/**
 * The dictionary's one full-screen canvas: it builds every window once, shows one at a time,
 * routes the keys to it and carries out the commands the windows post. The bookmarks are the
 * HistoryWindow on store "mark0530"; the history is a plain WordListWindow on store "history".
 */
public final class DictWindow extends Canvas implements WindowHost {
	private static final String PROMPT = "请在上面的输\n入框中输入您\n要查询的单词";

	private final Dict midlet;
	private final SearchWindow englishWindow;
	private final QueryWindow chineseWindow;
	private final DictResultWindow resultWindow;
	private final HelpWindow helpWindow;
	private final AboutWindow aboutWindow;
	private final HistoryWindow bookmarkWindow;
	private final WordListWindow historyWindow;
	private final Stack previous = new Stack();
	private Window current;

	private DictWindow(Dict midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		ResourceConfig.init(this);
		englishWindow = new SearchWindow("英汉", this, 0);
		englishWindow.dictionary = new DictItem("ec");
		englishWindow.resultList.setDictionary(englishWindow.dictionary);
		englishWindow.resultList.setMessage(PROMPT);
		englishWindow.resultList.showMessage(true);
		chineseWindow = new QueryWindow("汉英", this);
		resultWindow = new DictResultWindow("", this);
		helpWindow = new HelpWindow("帮助", this);
		aboutWindow = new AboutWindow("关于", this);
		bookmarkWindow = new HistoryWindow("书签", this);
		historyWindow = new WordListWindow("历史记录", this);
		historyWindow.recordName = "history";
		historyWindow.loadRecords();
		current = englishWindow;
	}

	/** Builds the screen on the first call and shows it. */
	public static void show(Dict midlet) {
		if (Navigator.hub == null) {
			Navigator.hub = new DictWindow(midlet);
		}
		midlet.getDisplay().setCurrent(Navigator.hub);
		Navigator.hub.repaint();
	}

	protected void paint(Graphics g) {
		current.render(g);
	}

	public void refresh() {
		repaint();
	}

	public boolean isCurrent(Window window) {
		return window == current && isShown();
	}

	private void showWindow(Window window) {
		if (window != current) {
			previous.push(current);
			current = window;
		}
		repaint();
	}

	public void goBack() {
		current = previous.empty() ? (Window) englishWindow : (Window) previous.pop();
		repaint();
	}

	/** Soft keys go to each window's own hooks, digits, # and * to the search windows' input. */
	protected void keyPressed(int keyCode) {
		if (keyCode == -6) {
			leftSoftKey();
		} else if (keyCode == -7) {
			rightSoftKey();
		} else if (keyCode >= 0 && current instanceof SearchWindow) {
			((SearchWindow) current).handleKeyPress(keyCode);
		} else if (getGameAction(keyCode) != 0) {
			current.handleKey(getGameAction(keyCode));
		}
		repaint();
	}

	protected void keyReleased(int keyCode) {
		if (keyCode >= 0 && current instanceof SearchWindow) {
			((SearchWindow) current).handleRightKey(keyCode);
		}
	}

	protected void pointerPressed(int x, int y) {
		ResourceConfig.scrollLimit = x;
		ResourceConfig.scrollSpeed = y;
		current.handleKey(911);
		repaint();
	}

	private void leftSoftKey() {
		if (current instanceof SearchWindow) {
			((SearchWindow) current).confirmExit();
		} else if (current instanceof WordListWindow) {
			((WordListWindow) current).requestDelete();
		} else if (current == resultWindow) {
			resultWindow.openMenu();
		}
	}

	private void rightSoftKey() {
		if (current instanceof SearchWindow) {
			((SearchWindow) current).clearInput();
		} else if (current instanceof WordListWindow) {
			((WordListWindow) current).cancelDelete();
		} else if (current == resultWindow) {
			resultWindow.closeMenu();
		} else if (current == aboutWindow) {
			aboutWindow.back();
		} else if (current == helpWindow) {
			helpWindow.closeHelp();
		}
	}

	public void postCommand(Window source, String command) {
		if (command.equals("ce")) {
			current = chineseWindow;
		} else if (command.equals("ec")) {
			current = englishWindow;
		} else if (command.equals("exit")) {
			((SearchWindow) source).setExitPrompt(true);
		} else if (command.equals("exitCancel")) {
			((SearchWindow) source).setExitPrompt(false);
		} else if (command.equals("exitOk")) {
			midlet.exitApp();
		} else if (command.equals("BM")) {
			bookmarkWindow.resetPosition();
			showWindow(bookmarkWindow);
		} else if (command.equals("histroy")) {
			historyWindow.resetPosition();
			showWindow(historyWindow);
		} else if (command.equals("help")) {
			helpWindow.resetPage();
			showWindow(helpWindow);
		} else if (command.equals("about")) {
			showWindow(aboutWindow);
		} else if (command.equals("return")) {
			goBack();
		} else if (command.equals("del")) {
			WordListWindow list = (WordListWindow) source;
			list.setDeleteMode(list.getCount() > 0);
		} else if (command.equals("delok")) {
			((WordListWindow) source).deleteSelected();
			((WordListWindow) source).setDeleteMode(false);
		} else if (command.equals("delcancel")) {
			((WordListWindow) source).setDeleteMode(false);
		} else if (command.equals("addBM")) {
			bookmarkWindow.addEntry(resultWindow.entryId, resultWindow.word, resultWindow.dictType,
					resultWindow.getResultType());
		}
		repaint();
	}

	void showResult(int mode, int id, int dictId, String word, String explanation, String synonyms,
			String antonyms) {
		resultWindow.setContent(mode, id, dictId, word, explanation, synonyms, antonyms);
		historyWindow.addEntry(id, word, dictId, mode);
		showWindow(resultWindow);
	}

	void showWord(int id, int dictId, int charset) {
		(charset == 0 ? englishWindow : chineseWindow).setEntryAt(charset, dictId, id);
	}
}
