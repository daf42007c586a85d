package dictData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One headword row: the word with the id of its entry, the dictionary it comes from and the mode
 * its result was shown in. As a bookmark or history record it takes one 100-byte slot: a byte 1,
 * the three ints and the word in UTF form, padded with zeros; an all-zero slot is empty.
 */
public final class DictEntry {
	public static final int RECORD_SIZE = 100;

	private String word;
	private int id;
	private int dictId;
	private int charset;

	public DictEntry(String word, int id, int dictId, int charset) {
		this.word = word;
		this.id = id;
		this.dictId = dictId;
		this.charset = charset;
	}

	public DictEntry(String word) {
		this(word, 0, 0, 0);
	}

	public String getWord() {
		return word;
	}

	public String getText() {
		return word;
	}

	public int getId() {
		return id;
	}

	public int getDictId() {
		return dictId;
	}

	public int getCharset() {
		return charset;
	}

	/** Fills this entry from a slot; returns false for an empty or unreadable slot. */
	public boolean read(DataInputStream in) {
		try {
			if (in.readByte() != 1) {
				return false;
			}
			id = in.readInt();
			dictId = in.readInt();
			charset = in.readInt();
			word = in.readUTF();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The slot form; a word too long for the slot is cut. */
	public byte[] toBytes() {
		String w = word;
		byte[] slot = new byte[RECORD_SIZE];
		while (true) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				out.writeByte(1);
				out.writeInt(id);
				out.writeInt(dictId);
				out.writeInt(charset);
				out.writeUTF(w);
			} catch (IOException e) {
				return slot;
			}
			if (bytes.size() <= RECORD_SIZE) {
				System.arraycopy(bytes.toByteArray(), 0, slot, 0, bytes.size());
				return slot;
			}
			w = w.substring(0, w.length() - 1);
		}
	}
}
