package com;

import static com.NavigationStartTest.*;
import static org.junit.Assert.*;
import static phone.Phone.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import phone.Phone;
import server.NavigationServer;

/**
 * The navigation MIDlet's main menu, its service settings, the update question and the hidden
 * service menu, driven by the device's keys against the server stand-in.
 */
public class MainMenuTest {
	static final int SETTINGS = 0, FIND_AREA = 13, DESTINATION = -110, SEARCH_METHOD = 10, FAVOURITES = 37,
			ACCOUNT = 18, UPGRADE = 22, PREFERENCES = 3, HELP = 24, ABOUT = -1, UPDATE = 14;
	static NavigationServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = serve();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static Object mainMenu(Phone phone) throws Exception {
		waitForScreen(phone, NOTICE);
		phone.press(LEFT_SOFT);
		return waitForScreen(phone, MAIN_MENU);
	}

	/** Waits for a popup on the current screen and gives its text. */
	static String popup(Phone phone) throws Exception {
		for (int i = 0; i < 100; i++) {
			Object popup = get(screen(phone), "popup");
			if (popup != null && (Boolean) get(popup, "visible")) {
				return (String) get(get(popup, "titleBar"), "text");
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no popup on " + screen(phone));
	}

	/** Waits for the popup on the current screen to close by itself, as a floating one does. */
	static void popupCloses(Phone phone) throws Exception {
		Object popup = get(screen(phone), "popup");
		for (int i = 0; i < 100 && popup != null && (Boolean) get(popup, "visible"); i++) {
			Thread.sleep(50);
		}
		assertFalse(popup != null && (Boolean) get(popup, "visible"));
	}

	/**
	 * Selects the focused entry, waits for the screen it opens, and goes back with the soft key
	 * given to the screen given.
	 */
	static Object openAndReturn(Phone phone, int screen, int back, int backTo) throws Exception {
		phone.press(SELECT);
		Object opened = waitForScreen(phone, screen);
		phone.press(back);
		waitForScreen(phone, backTo);
		return opened;
	}

	static String text(Object screen) throws Exception {
		StringBuilder text = new StringBuilder();
		collect(get(screen, "listLayer"), text);
		return text.toString();
	}

	/** The texts of the screen's labels (and category rows) in the order they are laid out. */
	private static void collect(Object widget, StringBuilder text) throws Exception {
		if (widget.getClass().getName().equals("unnamed.ScrollTextItem")) {
			text.append(get(widget, "text")).append('\n');
		} else if (widget.getClass().getName().equals("unnamed.MenuPanelRow") && (Boolean) get(widget, "visible")) {
			text.append(get(widget, "label")).append('\n');
		}
		try {
			for (Object child : (List<?>) get(widget, "children")) {
				collect(child, text);
			}
		} catch (NoSuchFieldException leaf) {
		}
	}

	@Test
	public void theKeysMoveOverEveryEntryOfTheMainMenuAndSelectOpensItsScreen() throws Exception {
		Phone phone = navigation();
		signIn(phone, "13800000001", "1234");
		Object menu = mainMenu(phone);
		Object entries = get(menu, "secondaryPanel");
		assertEquals(0, call(menu, "getCurrentPos"));
		openAndReturn(phone, FIND_AREA, LEFT_SOFT, MAIN_MENU);
		for (int entry = 1; entry <= 4; entry++) {
			phone.press(DOWN);
			assertEquals(entry, call(menu, "getCurrentPos"));
		}
		Object grid = call(entries, "getChild", 4);
		assertTrue("the whole menu is on screen", (Integer) get(entries, "scrollY") == 0
				&& (Integer) get(grid, "top") + (Integer) get(grid, "height") <= (Integer) get(entries, "height"));
		phone.press(SELECT);
		assertEquals("您还没有设定家的位置，是否现在设置？", popup(phone));
		phone.press(DOWN, SELECT, RIGHT);
		openAndReturn(phone, FAVOURITES, RIGHT_SOFT, MAIN_MENU);
		phone.press(DOWN);
		openAndReturn(phone, SETTINGS, LEFT_SOFT, MAIN_MENU);
		phone.press(RIGHT);
		assertEquals("right on the grid's last entry moves on as down does, to the top", 0, call(menu, "getCurrentPos"));
		phone.press(UP);

		phone.press(UP, UP);
		assertEquals(3, call(menu, "getCurrentPos"));
		phone.press(SELECT);
		Object destination = waitForScreen(phone, DESTINATION);
		phone.press(DOWN, DOWN, DOWN, DOWN);
		assertEquals(4, call(destination, "getCurrentPos"));
		openAndReturn(phone, SEARCH_METHOD, LEFT_SOFT, DESTINATION);
		phone.press(LEFT_SOFT);
		waitForScreen(phone, MAIN_MENU);

		phone.press(UP);
		assertEquals(2, call(menu, "getCurrentPos"));
		phone.press(SELECT);
		assertEquals("请输入至少一个文字", popup(phone));
		phone.press(SELECT, '2', RIGHT_SOFT);
		waitForScreen(phone, 8);
		phone.press(LEFT_SOFT);
		waitForScreen(phone, MAIN_MENU);
		while ((Integer) call(screen(phone), "getCurrentPos") < 4) {
			phone.press(DOWN);
		}
		phone.press(DOWN, SELECT);
		assertEquals("unnamed.KeyRepeatScreen", waitForScreen(phone, 1).getClass().getName());
	}

	@Test
	public void serviceSettingsOpenAndReturnAndKeepTheChosenPreference() throws Exception {
		Phone phone = navigation();
		signIn(phone, "13800000001", "1234");
		mainMenu(phone);
		phone.press(DOWN, DOWN, DOWN, DOWN, RIGHT, DOWN, SELECT);
		waitForScreen(phone, SETTINGS);
		assertTrue(text(openAndReturn(phone, ACCOUNT, RIGHT_SOFT, SETTINGS)).contains("13800000001"));
		phone.press(DOWN, SELECT);
		assertEquals("当前程序已经是最新版本", popup(phone));
		phone.press(SELECT);
		popupCloses(phone);

		phone.press(DOWN, SELECT);
		waitForScreen(phone, PREFERENCES);
		phone.press(RIGHT, RIGHT_SOFT);
		assertEquals("保存成功", popup(phone));
		assertEquals(5, ((int[]) phone.getStatic("unnamed.ConstantTables", "codeTable"))[0]);
		popupCloses(phone);
		phone.press(LEFT_SOFT);
		waitForScreen(phone, SETTINGS);
		phone.press(DOWN);
		openAndReturn(phone, HELP, RIGHT_SOFT, SETTINGS);
		phone.press(DOWN);
		assertTrue(text(openAndReturn(phone, ABOUT, LEFT_SOFT, SETTINGS)).contains("5.1.11"));

		server.version = "12";
		try {
			phone.press(UP, UP, UP);
			openAndReturn(phone, UPGRADE, RIGHT_SOFT, SETTINGS);
		} finally {
			server.version = "11";
		}
		phone.start();
		waitForScreen(phone, UPDATE);
		phone.press(RIGHT_SOFT);
		mainMenu(phone);
		assertEquals(5, ((int[]) phone.getStatic("unnamed.ConstantTables", "codeTable"))[0]);
	}

	@Test
	public void aNewerVersionOnSignInAsksToUpdate() throws Exception {
		final List<String> requests = new ArrayList<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requests.add(text);
			}
		});
		server.version = "12";
		try {
			Phone phone = navigation();
			signIn(phone, "13800000001", "1234");
			waitForScreen(phone, UPDATE);
			phone.press(RIGHT_SOFT);
			waitForScreen(phone, NOTICE);

			phone = navigation();
			signIn(phone, "13900000002", "4321");
			waitForScreen(phone, UPDATE);
			phone.press(LEFT_SOFT);
			phone.settle();
			assertEquals("org.microemu.app.launcher.Launcher", phone.midlet().getClass().getName());
			assertEquals(Arrays.asList("MIDlet requests that the device handle the following URL: http://127.0.0.1:"
					+ server.port() + "/update/navigation.jad"), requests);
		} finally {
			server.version = "11";
		}
	}

	/** Types # * 1 3 on the exit question, which arms the hidden service menu, and then the digit. */
	static Object hiddenMenu(Phone phone, char digit, int screen) throws Exception {
		waitForScreen(phone, EXIT_CONFIRMATION);
		phone.press('#', '*', '1', '3', digit);
		return waitForScreen(phone, screen);
	}

	@Test
	public void theHiddenServiceMenu() throws Exception {
		Phone phone = navigation();
		signIn(phone, "13800000001", "1234");
		mainMenu(phone);
		phone.press(LEFT_SOFT);
		hiddenMenu(phone, '1', 2);
		phone.press(DOWN, DOWN, DOWN, RIGHT_SOFT);
		waitForScreen(phone, EXIT_CONFIRMATION);
		assertEquals("http://gw.navhost.example:9038/nav5x/tv?flag=1", phone.getStatic("unnamed.RequestManager", "serverUrl"));
		hiddenMenu(phone, '9', 10);
		phone.press(DOWN, RIGHT_SOFT);
		waitForScreen(phone, EXIT_CONFIRMATION);
		assertEquals(1, phone.getStatic("unnamed.GpsReceiver", "sourceId"));
		assertTrue(text(hiddenMenu(phone, '4', 5)).contains("13800000001\n5.1.011"));
		phone.press(RIGHT_SOFT);
		waitForScreen(phone, MAIN_MENU);
		phone.press(LEFT_SOFT);
		assertTrue(text(hiddenMenu(phone, '6', 7)).contains("Send log"));

		phone.start();
		waitForScreen(phone, NOTICE);
		assertEquals("http://gw.navhost.example:9038/nav5x/tv?flag=1", phone.getStatic("unnamed.RequestManager", "serverUrl"));
		assertEquals(1, phone.getStatic("unnamed.GpsReceiver", "sourceId"));
		mainMenu(phone);
		phone.press(LEFT_SOFT);
		hiddenMenu(phone, '2', 3);
		phone.start();
		signIn(phone, "13800000001", "1234");
		mainMenu(phone);
		phone.press(LEFT_SOFT);
		hiddenMenu(phone, '3', 4);
		assertNull("with the records deleted the sign-in is not read back from memory", Class
				.forName("unnamed.PrefStore", true, phone.midlet().getClass().getClassLoader())
				.getMethod("getLoginInfo").invoke(null));
		phone.start();
		waitForScreen(phone, 0);
		assertEquals(3, phone.getStatic("unnamed.GpsReceiver", "sourceId"));
	}
}
