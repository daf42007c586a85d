package ctrlDict;

import control.TextView;
import dictData.DictItem;
import wnd.Listener;

/**
 * The headword list of a search or result window: a TextView over a DictItem, or its prompt
 * message while nothing is typed.
 */
public final class DictList extends TextView {

	public DictList(String caption, Listener listener) {
		super(caption, listener);
	}

	public void setDictionary(DictItem dictionary) {
		setSource(dictionary);
	}

	public void setMessage(String message) {
		setText(message);
	}

	public void showMessage(boolean show) {
		setMultiLine(show);
	}

	/** Moves the list to the first headword at or after word. */
	public void search(String word) {
		if (source != null) {
			source.search(word);
		}
	}
}
