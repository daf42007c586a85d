package com;

import static org.junit.Assert.*;
import static phone.Phone.*;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import phone.Phone;
import server.NavigationServer;

/**
 * The navigation MIDlet's start and sign-in, without a window, against the server stand-in on a
 * free local port, reached through the JVM's http proxy settings.
 */
public class NavigationStartTest {
	static final int NOTICE = 6, MAIN_MENU = -111, EXIT_CONFIRMATION = 1;
	static NavigationServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = serve();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The server stand-in on a free port of this machine, reached through the JVM's proxy settings. */
	static NavigationServer serve() throws Exception {
		NavigationServer server = new NavigationServer(0, new File("stubs/server/accounts.txt"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	static Phone navigation() throws Exception {
		return new Phone("com.TeleNavMidlet", "--propertiesjad", "002_unnamed/navigation.jad").start();
	}

	static Object screen(Phone phone) throws Exception {
		return phone.getStatic("unnamed.ScreenStack", "currentScreen");
	}

	/**
	 * Waits up to ten seconds for the screen whose id is given to be shown, its soft keys attached,
	 * so that keys pressed next reach it.
	 */
	static Object waitForScreen(Phone phone, int id) throws Exception {
		for (int i = 0; i < 200; i++) {
			Object screen = screen(phone);
			javax.microedition.lcdui.Displayable canvas = phone.screen();
			if (screen != null && get(screen, "pendingCommandId").equals(id) && canvas != null && canvas.isShown()
					&& get(canvas, "screen") == screen && (Boolean) get(canvas, "commandsAttached")) {
				phone.settle();
				return screen;
			}
			Thread.sleep(50);
		}
		Object screen = screen(phone);
		phone.paint("failed-" + id);
		throw new AssertionError("no screen " + id + ", screen is " + screen + (screen == null ? "" : " " + get(screen, "pendingCommandId")
				+ " popup " + get(screen, "popup")));
	}

	static void signIn(Phone phone, String number, String pin) throws Exception {
		Object form = waitForScreen(phone, 0);
		assertEquals("unnamed.PagedMenuScreen", form.getClass().getName());
		for (char c : number.toCharArray()) {
			phone.press(c);
		}
		phone.press(DOWN);
		for (char c : pin.toCharArray()) {
			phone.press(c);
		}
		phone.press(DOWN, SELECT);
	}

	@Test
	public void knownAccountSignsInToTheNoticeWhoseLeftKeyOpensTheMainMenu() throws Exception {
		Phone phone = navigation();
		signIn(phone, "13800000001", "1234");
		waitForScreen(phone, NOTICE);
		phone.paint("notice");
		phone.press(LEFT_SOFT);
		waitForScreen(phone, MAIN_MENU);
		phone.paint("main-menu");
	}

	@Test
	public void theNextStartSkipsTheSignIn() throws Exception {
		Phone phone = navigation();
		signIn(phone, "13900000002", "4321");
		waitForScreen(phone, NOTICE);
		phone.start();
		waitForScreen(phone, NOTICE);
	}

	@Test
	public void wrongPinShowsTheServersMessageAndStaysOnTheForm() throws Exception {
		Phone phone = navigation();
		signIn(phone, "13800000001", "9999");
		Object popup = null;
		for (int i = 0; i < 200 && popup == null; i++) {
			Thread.sleep(50);
			popup = get(screen(phone), "popup");
		}
		assertNotNull(popup);
		assertEquals("手机号码或密码错误", get(get(popup, "titleBar"), "text"));
		assertEquals(0, get(screen(phone), "pendingCommandId"));
		phone.paint("refused");
	}

	@Test
	public void exitFromTheMainMenuAsksFirst() throws Exception {
		Phone phone = navigation();
		signIn(phone, "13900000002", "4321");
		waitForScreen(phone, NOTICE);
		phone.press(LEFT_SOFT);
		Object menu = waitForScreen(phone, MAIN_MENU);
		phone.press(LEFT_SOFT);
		waitForScreen(phone, EXIT_CONFIRMATION);
		phone.paint("exit");
		phone.press(RIGHT_SOFT);
		assertSame(menu, waitForScreen(phone, MAIN_MENU));
		phone.press(LEFT_SOFT);
		waitForScreen(phone, EXIT_CONFIRMATION);
		phone.press(LEFT_SOFT);
		assertEquals("org.microemu.app.launcher.Launcher", phone.midlet().getClass().getName());
	}
}
