import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Makes the dictionary's data under 001_norvoNix/src/main/resources from the samples beside it
 * (see README.md, "Dictionary data"): /dict/gbcode.dat (GB2312 hanzi table), /dict/ec.dat and
 * /dict/ce.dat (the dictionaries DictItem reads), /dict/pinyin.dat (the input method's table) and
 * the pronunciation clips /sound/GGG/NNNNN.wav, spoken by espeak-ng. Not part of the MIDlet.
 */
public class DictData {
	static final Charset GB = Charset.forName("GB2312");
	static final File OUT = new File("001_norvoNix/src/main/resources");
	static final File IN = new File("001_norvoNix/tools");

	public static void main(String[] args) throws Exception {
		writeGbTable();
		writeDictionary("ec", String.CASE_INSENSITIVE_ORDER);
		writeDictionary("ce", Comparator.naturalOrder());
		writePinyin();
	}

	/** 72 rows of 94 big-endian chars, GB2312 B0A1 to F7FE; the five empty cells are spaces. */
	static void writeGbTable() throws IOException {
		DataOutputStream out = open("dict/gbcode.dat");
		for (int hi = 0xB0; hi <= 0xF7; hi++) {
			for (int lo = 0xA1; lo <= 0xFE; lo++) {
				char c = new String(new byte[] { (byte) hi, (byte) lo }, GB).charAt(0);
				out.writeShort(c == '\uFFFD' ? ' ' : c);
			}
		}
		out.close();
	}

	/** GB2312 as GbDecoder reads it: full-width ASCII becomes ASCII, and the two symbols Java's encoder lacks are written by hand. */
	static byte[] gb(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (char c : text.toCharArray()) {
			if (c >= '\uFF01' && c <= '\uFF5E' && c != '\uFF08' && c != '\uFF09') {
				c = (char) (c - 0xFEE0);
			}
			if (c < 0x80) {
				out.write(c);
			} else if (c == '\u2014' || c == '\u00B7') {
				out.write(0xA1);
				out.write(c == '\u2014' ? 0xAA : 0xA4);
			} else {
				byte[] b = String.valueOf(c).getBytes(GB);
				if (b.length != 2) {
					throw new IllegalArgumentException("not in GB2312: " + c);
				}
				out.write(b, 0, 2);
			}
		}
		return out.toByteArray();
	}

	/** Lines headword|explanation|synonyms|antonyms, sorted as DictItem searches; a clip for each audio id. */
	static void writeDictionary(String name, Comparator<String> order) throws Exception {
		TreeMap<String, String[]> entries = new TreeMap<>(order);
		for (String line : Files.readAllLines(new File(IN, name + ".txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = (line + "| | ").split("\\|");
			entries.put(f[0], new String[] { f[0], f[1].replace("\\n", "\n"), f[2].trim(), f[3].trim() });
		}
		DataOutputStream out = open("dict/" + name + ".dat");
		out.writeInt(entries.size());
		for (String[] entry : entries.values()) {
			for (String field : entry) {
				byte[] b = gb(field);
				out.writeShort(b.length);
				out.write(b);
			}
			String[] at = entry[1].split("@");
			if (at.length >= 3) {
				speak(entry[0].replace('_', ' '), Integer.parseInt(at[at.length - 2]));
			}
		}
		out.close();
	}

	/** Path as DictResultWindow.playAudio builds it; 8 kHz mono 16-bit WAV. */
	static void speak(String word, int id) throws Exception {
		File wav = new File(OUT, String.format("sound/%03d/%05d.wav", id / 200, id));
		wav.getParentFile().mkdirs();
		File raw = File.createTempFile("speak", ".wav");
		run("espeak-ng", "-v", "en-us", "-w", raw.getPath(), word);
		run("sox", raw.getPath(), "-r", "8000", "-c", "1", "-b", "16", wav.getPath());
		raw.delete();
	}

	static void run(String... command) throws Exception {
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
			throw new IOException("failed: " + String.join(" ", command));
		}
	}

	/** One line per toneless syllable ("v" for u-umlaut): the syllable, a space, its hanzi in GB order. */
	static void writePinyin() throws Exception {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		Map<String, StringBuilder> table = new TreeMap<>();
		for (int hi = 0xB0; hi <= 0xF7; hi++) {
			for (int lo = 0xA1; lo <= 0xFE; lo++) {
				char c = new String(new byte[] { (byte) hi, (byte) lo }, GB).charAt(0);
				String[] readings = c == '\uFFFD' ? null : PinyinHelper.toHanyuPinyinStringArray(c, format);
				if (readings == null) {
					continue;
				}
				for (String r : new LinkedHashMap<String, String>() {{ for (String s : readings) put(s, s); }}.keySet()) {
					table.computeIfAbsent(r, k -> new StringBuilder()).append(c);
				}
			}
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, StringBuilder> e : table.entrySet()) {
			text.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
		}
		FileOutputStream out = new FileOutputStream(new File(OUT, "dict/pinyin.dat"));
		out.write(gb(text.toString()));
		out.close();
	}

	static DataOutputStream open(String path) throws IOException {
		File file = new File(OUT, path);
		file.getParentFile().mkdirs();
		return new DataOutputStream(new FileOutputStream(file));
	}
}
