package main;

import static main.DictStartTest.*;
import static org.junit.Assert.*;
import static phone.Phone.*;

import java.util.Vector;

import org.junit.Test;

import phone.Phone;

/** Looking words up, with keys as a user presses them. */
public class DictLookupTest {
	static final int HASH = '#';

	/** Digits as keypad presses; a run of one digit is one multi-tap letter. */
	static void keys(Phone phone, String digits) {
		for (char c : digits.toCharArray()) {
			phone.press(c);
		}
	}

	static String selected(Phone phone) throws Exception {
		Object entry = call(get(window(phone), "dictionary"), "getCurrentEntry");
		return (String) call(entry, "getText");
	}

	static String query(Phone phone) throws Exception {
		return (String) call(get(window(phone), "queryButton"), "getText");
	}

	@Test
	public void englishByMultiTapMovesTheListAsLettersComeIn() throws Exception {
		Phone phone = accepted();
		keys(phone, "44");
		assertEquals("h", query(phone));
		assertEquals("happy", selected(phone));
		keys(phone, "666");
		assertEquals("hot", selected(phone));
		keys(phone, "8");
		assertEquals("hot", query(phone));
		phone.paint("typed");
		phone.press(DOWN);
		assertEquals("ice_cream", selected(phone));
		phone.press(UP, UP);
		assertEquals("hi", selected(phone));
		phone.press(SELECT);
		Object result = window(phone);
		assertEquals("norvoNix.DictResultWindow", result.getClass().getName());
		assertEquals("hi", get(result, "word"));
		phone.paint("result");
	}

	@Test
	public void unknownWordStaysNearAndEmptyQueryShowsThePrompt() throws Exception {
		Phone phone = accepted();
		keys(phone, "3884");
		assertEquals("dug", query(phone));
		assertEquals("early", selected(phone));
		Object list = get(window(phone), "resultList");
		assertEquals(false, get(list, "multiLine"));
		phone.press(RIGHT_SOFT, RIGHT_SOFT);
		assertEquals("d", query(phone));
		assertEquals(false, get(list, "multiLine"));
		phone.press(RIGHT_SOFT);
		assertEquals("", query(phone));
		assertEquals(true, get(list, "multiLine"));
		assertEquals(false, get(window(phone), "exitPrompt"));
	}

	@Test
	public void hashSwitchesToPinyinWhoseCandidatesSearchChinese() throws Exception {
		Phone phone = accepted();
		phone.press(HASH);
		Object chinese = window(phone);
		assertEquals("norvoNix.QueryWindow", chinese.getClass().getName());
		keys(phone, "66444");
		Object input = get(chinese, "inputPanel");
		assertEquals("ni", get(input, "pinyin").toString());
		String candidates = (String) get(input, "candidates");
		int you = candidates.indexOf('你');
		assertTrue(candidates, you >= 0);
		phone.paint("pinyin");
		for (int i = 0; i < you; i++) {
			phone.press(RIGHT);
		}
		phone.press(SELECT);
		assertEquals("你", query(phone));
		assertEquals("你", selected(phone));
		phone.press(DOWN);
		assertEquals("你好", selected(phone));
		phone.press(SELECT);
		Object result = window(phone);
		assertEquals("你好", get(result, "word"));
		assertEquals(1, call(result, "getResultType"));
		phone.paint("chinese-result");
		phone.press(RIGHT_SOFT, HASH);
		assertEquals("norvoNix.SearchWindow", windowName(phone));
	}

	@Test
	public void resultTabsSkipEmptyListsAndOpenSynonymsInTheDictionary() throws Exception {
		Phone phone = accepted();
		keys(phone, "27");
		phone.press(SELECT);
		Object result = window(phone);
		assertEquals("apple", get(result, "word"));
		phone.press(RIGHT);
		assertEquals(2, get(result, "tab"));
		phone.paint("synonyms");
		phone.press(RIGHT);
		assertEquals(0, get(result, "tab"));
		phone.press(LEFT);
		assertEquals(2, get(result, "tab"));
		phone.press(SELECT);
		assertEquals("fruit", get(result, "word"));
		phone.press(RIGHT_SOFT);
		assertEquals("norvoNix.SearchWindow", windowName(phone));

		phone.press(RIGHT_SOFT, RIGHT_SOFT);
		keys(phone, "4666");
		phone.press(SELECT);
		assertEquals("good", get(result, "word"));
		phone.press(RIGHT, SELECT);
		assertEquals("good", get(result, "word"));
		phone.press(RIGHT, SELECT);
		assertEquals("bad", get(result, "word"));
	}

	@Test
	public void selectOnTheExplanationPlaysTheClipOnce() throws Exception {
		Phone phone = accepted();
		keys(phone, "27");
		phone.press(SELECT);
		Object result = window(phone);
		assertEquals(101, get(result, "audioId"));
		phone.press(SELECT);
		Object player = get(result, "player");
		assertNotNull(player);
		assertEquals(true, get(result, "soundPlaying"));
		phone.press(SELECT);
		assertSame(player, get(result, "player"));
		Thread.sleep(2000);
		assertEquals(false, get(result, "soundPlaying"));
		assertNull(get(result, "player"));
	}

	@Test
	public void resultMenuBookmarksAWordThatTheListOpensAndDeletes() throws Exception {
		Phone phone = accepted();
		keys(phone, "9999");
		phone.press(SELECT, LEFT_SOFT);
		phone.paint("result-menu");
		phone.press(SELECT);
		phone.press(LEFT_SOFT, DOWN, SELECT);
		Object bookmarks = window(phone);
		assertEquals("norvoNix.HistoryWindow", bookmarks.getClass().getName());
		Vector items = (Vector) get(bookmarks, "items");
		assertEquals(1, items.size());
		assertEquals("zoo", call(items.elementAt(0), "getWord"));
		phone.press(SELECT);
		assertEquals("zoo", get(window(phone), "word"));
		phone.press(RIGHT_SOFT);
		assertSame(bookmarks, window(phone));
		phone.press(LEFT_SOFT, SELECT);
		assertEquals(0, items.size());
	}

	@Test
	public void everyOpenedResultGoesToHistoryWhichOpensItAfterARestart() throws Exception {
		Phone phone = accepted();
		keys(phone, "9999");
		phone.press(SELECT, RIGHT_SOFT, HASH);
		keys(phone, "9666");
		phone.press(SELECT, SELECT);
		Object chinese = get(window(phone), "word");
		phone.start();
		phone.waitFor("norvoNix.DictWindow");
		phone.press(LEFT_SOFT, DOWN, SELECT);
		Vector items = (Vector) get(window(phone), "items");
		assertEquals(2, items.size());
		assertEquals("zoo", call(items.elementAt(0), "getWord"));
		assertEquals(chinese, call(items.elementAt(1), "getWord"));
		phone.paint("history");
		phone.press(DOWN, SELECT);
		assertEquals(chinese, get(window(phone), "word"));
		assertEquals(1, call(window(phone), "getResultType"));
	}
}
