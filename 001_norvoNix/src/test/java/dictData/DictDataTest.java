package dictData;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The rules the look-up and the word lists rest on: the cursor's search and the 100-byte slot. */
public class DictDataTest {

	@Test
	public void searchLandsOnTheFirstHeadwordNotBeforeTheQueryIgnoringCaseAndStopsAtTheLast() {
		DictItem ec = new DictItem("ec");
		ec.search("HO");
		assertEquals("hot", ec.getCurrentEntry().getText());
		assertEquals(ec.getId(), ec.getFirstIndex());
		assertTrue(ec.hasEntry("hot"));
		ec.search("zzz");
		assertEquals("zoo", ec.getCurrentEntry().getText());
		assertNull(ec.getEntry(ec.getId() + 1));
		ec.search("ice cream");
		assertFalse(ec.hasEntry("ice cream"));
		ec.search("ice_cream");
		assertTrue(ec.hasEntry("ice_cream"));
	}

	@Test
	public void selectionStaysWithinTheVisibleRowsAndRecordsOfTheOtherDictionaryAreIgnored() {
		DictItem ec = new DictItem("ec");
		ec.search("a");
		for (int i = 0; i < 12; i++) {
			ec.selectNext();
		}
		assertEquals(12, ec.getId());
		assertEquals(12 - 8, ec.getFirstIndex());
		ec.moveTo(1, 3);
		assertEquals(12, ec.getId());
		ec.moveTo(0, 3);
		assertEquals(3, ec.getId());
		assertEquals("big", ec.getCurrentEntry().getText());
		assertEquals("small,little", ec.getValue(2, 0));
	}

	@Test
	public void chineseHeadwordsDecodeAndSortByChar() {
		DictItem ce = new DictItem("ce");
		ce.search("你");
		assertEquals("你", ce.getCurrentEntry().getText());
		ce.selectNext();
		assertEquals("你好", ce.getCurrentEntry().getText());
		assertEquals("hello;how do you do", ce.getValue(0, 0));
		assertEquals(1, ce.getDictId());
	}

	@Test
	public void aSlotIsOneHundredBytesAnEmptyOneReadsAsNothingAndALongWordIsCut() throws Exception {
		byte[] slot = new DictEntry("ice_cream", 22, 0, 1).toBytes();
		assertEquals(100, slot.length);
		DictEntry read = new DictEntry(null);
		assertTrue(read.read(new DataInputStream(new ByteArrayInputStream(slot))));
		assertEquals("ice_cream", read.getWord());
		assertEquals(22, read.getId());
		assertEquals(1, read.getCharset());
		assertFalse(new DictEntry(null).read(new DataInputStream(new ByteArrayInputStream(new byte[100]))));

		StringBuffer longWord = new StringBuffer();
		for (int i = 0; i < 40; i++) {
			longWord.append('词');
		}
		byte[] cut = new DictEntry(longWord.toString(), 1, 1, 1).toBytes();
		assertEquals(100, cut.length);
		assertTrue(read.read(new DataInputStream(new ByteArrayInputStream(cut))));
		assertTrue(longWord.toString().startsWith(read.getWord()));
	}
}
