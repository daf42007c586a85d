package norvoNix;

import wnd.Window;

/**
 * What the windows ask of the dictionary screen from anywhere, even from their own threads:
 * repaint, whether a window is on screen, and show a result.
 */
public class Navigator {
	static DictWindow hub;

	public static void refresh() {
		if (hub != null) {
			hub.repaint();
		}
	}

	public static void requestRepaint() {
		refresh();
	}

	public static boolean isCurrent(Window window) {
		return hub != null && hub.isCurrent(window);
	}

	/** Shows an entry in the result window and adds it to the history. */
	public static void showResult(int mode, int id, int dictId, String word, String explanation,
			String synonyms, String antonyms) {
		hub.showResult(mode, id, dictId, word, explanation, synonyms, antonyms);
	}

	public static void openEntry(int mode, int id, int dictId, String word, String explanation,
			String synonyms, String antonyms) {
		showResult(mode, id, dictId, word, explanation, synonyms, antonyms);
	}

	/** Shows a bookmark or history entry again; charset is the mode it was shown in. */
	public static void showWord(int id, int dictId, int charset) {
		hub.showWord(id, dictId, charset);
	}
}
