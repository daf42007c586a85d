package dictData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import localres.ResourceConfig;

/**
 * A dictionary and the cursor over its headwords. The data is /dict/<name>.dat: an int count,
 * then for each entry its headword, explanation, synonyms and antonyms, each an unsigned short
 * length and that many GB2312 bytes. Entries are sorted as search compares them: "ec"
 * ignoring ASCII case, "ce" by char value. The selection stays within the visible rows.
 */
public final class DictItem {
	private static final int FIELDS = 4;

	private final int dictId;
	private String[][] entries = new String[0][];
	private int first = 0;
	private int selected = 0;

	public DictItem(String name) {
		dictId = "ce".equals(name) ? 1 : 0;
		InputStream in = getClass().getResourceAsStream("/dict/" + name + ".dat");
		if (in != null) {
			load(new DataInputStream(in));
		}
	}

	private void load(DataInputStream in) {
		GbDecoder decoder = new GbDecoder();
		try {
			String[][] read = new String[in.readInt()][FIELDS];
			for (int i = 0; i < read.length; i++) {
				for (int f = 0; f < FIELDS; f++) {
					byte[] bytes = new byte[in.readUnsignedShort()];
					in.readFully(bytes);
					char[] chars = new char[bytes.length];
					read[i][f] = new String(chars, 0, decoder.decode(bytes, bytes.length, chars, 0));
				}
			}
			entries = read;
			in.close();
		} catch (IOException e) {
		}
	}

	private int compare(String a, String b) {
		return dictId == 0 ? a.toLowerCase().compareTo(b.toLowerCase()) : a.compareTo(b);
	}

	/** Selects the first headword not before word, or the last one, and shows it first. */
	public void search(String word) {
		int low = 0;
		int high = entries.length;
		while (low < high) {
			int mid = (low + high) / 2;
			if (compare(entries[mid][0], word) < 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		selected = first = Math.max(0, Math.min(low, entries.length - 1));
	}

	public void selectNext() {
		if (selected < entries.length - 1) {
			selected++;
		}
		if (selected >= first + ResourceConfig.lineIndex) {
			first = selected - ResourceConfig.lineIndex + 1;
		}
	}

	public void selectPrevious() {
		if (selected > 0) {
			selected--;
		}
		if (selected < first) {
			first = selected;
		}
	}

	/** Selects the entry a bookmark or history record names, if it is of this dictionary. */
	public void moveTo(int dictId, int id) {
		if (dictId == this.dictId && id >= 0 && id < entries.length) {
			selected = first = id;
		}
	}

	public int getFirstIndex() {
		return first;
	}

	public boolean isSelected(int x) {
		return x == selected;
	}

	/** The headword row at x, or null past either end. */
	public DictEntry getEntry(int x) {
		if (x < 0 || x >= entries.length) {
			return null;
		}
		return new DictEntry(entries[x][0], x, dictId, dictId);
	}

	public DictEntry getCurrentEntry() {
		return getEntry(selected);
	}

	public DictEntry getQueryItem() {
		return getCurrentEntry();
	}

	public DictEntry getHeadword() {
		return getCurrentEntry();
	}

	public int getId() {
		return selected;
	}

	public int getEntryId() {
		return getId();
	}

	public int getDictId() {
		return dictId;
	}

	public int getDictType() {
		return getDictId();
	}

	/** Field 0 is the explanation, 1 the synonyms, 2 the antonyms of the entry offset from the selection. */
	public String getValue(int field, int offset) {
		int x = selected + offset;
		if (x < 0 || x >= entries.length) {
			return "";
		}
		return entries[x][field + 1];
	}

	public String getField(int field, int offset) {
		return getValue(field, offset);
	}

	/** Whether the selected headword is exactly word. */
	public boolean hasEntry(String word) {
		return selected < entries.length && entries[selected][0].equals(word);
	}
}
