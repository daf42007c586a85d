package main;

import static org.junit.Assert.*;
import static phone.Phone.*;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import phone.Phone;

/** The dictionary's start, windows, menus and word lists, with keys as a user presses them. */
public class DictStartTest {

	static Phone accepted() throws Exception {
		Phone phone = new Phone("main.Dict").start();
		phone.waitFor("main.ProtocolCanvas");
		phone.press(LEFT_SOFT);
		phone.waitFor("norvoNix.DictWindow");
		return phone;
	}

	static Object window(Phone phone) throws Exception {
		return get(phone.screen(), "current");
	}

	static String windowName(Phone phone) throws Exception {
		return window(phone).getClass().getName();
	}

	@Test
	public void agreementScrollsAndIsAskedOnlyUntilAccepted() throws Exception {
		Phone phone = new Phone("main.Dict").start();
		Displayable agreement = phone.waitFor("main.ProtocolCanvas");
		phone.paint("agreement");
		phone.press(DOWN, DOWN);
		assertEquals(6, get(agreement, "scrollOffset"));
		phone.press(UP);
		assertEquals(3, get(agreement, "scrollOffset"));
		phone.press(LEFT_SOFT);
		phone.waitFor("main.SplashCanvas");
		phone.waitFor("norvoNix.DictWindow");
		assertEquals("norvoNix.SearchWindow", windowName(phone));
		phone.paint("search");

		phone.start();
		phone.waitFor("main.SplashCanvas");
		phone.waitFor("norvoNix.DictWindow");
	}

	@Test
	public void aResumeAfterTheAgreementIsAcceptedShowsTheDictionary() throws Exception {
		Phone phone = accepted();
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		access.pauseApp();
		access.startApp();
		phone.settle();
		assertEquals("norvoNix.DictWindow", phone.screen().getClass().getName());
		phone.paint("resumed");
	}

	@Test
	public void declinedAgreementQuits() throws Exception {
		Phone phone = new Phone("main.Dict").start();
		phone.waitFor("main.ProtocolCanvas");
		phone.press(RIGHT_SOFT);
		assertEquals("org.microemu.app.launcher.Launcher", phone.midlet().getClass().getName());
	}

	@Test
	public void mainMenuWrapsOpensAndCloses() throws Exception {
		Phone phone = accepted();
		Object search = window(phone);
		phone.press(LEFT_SOFT);
		assertEquals(true, get(search, "editing"));
		phone.paint("menu");
		phone.press(UP);
		assertEquals(3, get(search, "cursorIndex"));
		phone.press(DOWN);
		assertEquals(0, get(search, "cursorIndex"));
		phone.press(RIGHT_SOFT);
		assertEquals(false, get(search, "editing"));
		assertEquals(false, get(search, "exitPrompt"));
		phone.press(LEFT_SOFT, DOWN, SELECT);
		assertEquals("norvoNix.WordListWindow", windowName(phone));
	}

	@Test
	public void helpPagesTurnAndCloseAboutShowsAndCloses() throws Exception {
		Phone phone = accepted();
		phone.press(LEFT_SOFT, DOWN, DOWN, SELECT);
		Object help = window(phone);
		assertEquals("norvoNix.HelpWindow", help.getClass().getName());
		phone.press(DOWN, DOWN, DOWN, DOWN);
		assertEquals(3, get(help, "page"));
		phone.press(UP);
		assertEquals(2, get(help, "page"));
		phone.paint("help");
		phone.press(RIGHT_SOFT);
		assertEquals("norvoNix.SearchWindow", windowName(phone));

		phone.press(LEFT_SOFT, UP, SELECT);
		assertEquals("norvoNix.AboutWindow", windowName(phone));
		phone.paint("about");
		phone.press(RIGHT_SOFT);
		assertEquals("norvoNix.SearchWindow", windowName(phone));
	}

	@Test
	public void backAsksToExitSelectEndsBackCancels() throws Exception {
		Phone phone = accepted();
		Object search = window(phone);
		phone.press(RIGHT_SOFT);
		assertEquals(true, get(search, "exitPrompt"));
		phone.paint("exit");
		phone.press(RIGHT_SOFT);
		assertEquals(false, get(search, "exitPrompt"));
		phone.press(RIGHT_SOFT, SELECT);
		assertEquals("org.microemu.app.launcher.Launcher", phone.midlet().getClass().getName());
	}

	@Test
	public void wordListsShowDeleteAfterConfirmingAndBookmarksStay() throws Exception {
		Phone phone = accepted();
		phone.press(LEFT_SOFT, DOWN, SELECT);
		Object history = window(phone);
		call(history, "addEntry", 4, "pear", 0, 0);
		assertEquals(1, call(history, "getCount"));
		phone.press(RIGHT_SOFT, LEFT_SOFT, SELECT);
		Object bookmarks = window(phone);
		assertEquals("norvoNix.HistoryWindow", bookmarks.getClass().getName());
		call(bookmarks, "addEntry", 3, "apple", 0, 0);
		call(bookmarks, "addEntry", 5, "banana", 0, 0);
		call(bookmarks, "addEntry", 3, "apple", 0, 0);
		assertEquals(2, call(bookmarks, "getCount"));
		phone.paint("bookmarks");

		phone.press(LEFT_SOFT);
		assertEquals(true, get(bookmarks, "deleteMode"));
		phone.paint("delete");
		phone.press(RIGHT_SOFT);
		assertEquals(2, call(bookmarks, "getCount"));
		phone.press(LEFT_SOFT, SELECT);
		assertEquals(false, get(bookmarks, "deleteMode"));
		Vector items = (Vector) get(bookmarks, "items");
		assertEquals(1, items.size());
		assertEquals("apple", call(items.elementAt(0), "getWord"));

		phone.start();
		phone.waitFor("norvoNix.DictWindow");
		phone.press(LEFT_SOFT, SELECT);
		items = (Vector) get(window(phone), "items");
		assertEquals(1, items.size());
		assertEquals("apple", call(items.elementAt(0), "getWord"));
		phone.press(RIGHT_SOFT, LEFT_SOFT, DOWN, SELECT);
		assertEquals(1, call(window(phone), "getCount"));
	}
}
