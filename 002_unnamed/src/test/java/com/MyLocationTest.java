package com;

import static com.MainMenuTest.*;
import static com.NavigationStartTest.*;
import static com.PlaceSearchTest.*;
import static org.junit.Assert.*;
import static phone.Phone.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import phone.Phone;
import server.NavigationServer;

/**
 * 我的位置: the map around the position, drawn from the server stand-in's tiles, fed by the
 * location API's stand-in (GPS mode 6, chosen in the hidden service menu).
 */
public class MyLocationTest {
	static final int MAP = 1, NAME = 2;
	/** Colours of the stand-in's raster tiles: the ground and a place. */
	static final int GROUND = 0xF2EFE9, PLACE = 0xC03030;
	static NavigationServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = serve();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("location.file");
	}

	/** The location API stand-in's positions, from a file of these lines. */
	static void positions(List<String> lines) throws Exception {
		File file = File.createTempFile("positions", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), lines);
		System.setProperty("location.file", file.getPath());
	}

	/** From the main menu: the location API as GPS source (hidden menu 9, JSR179), back on the main menu. */
	static void locationApi(Phone phone) throws Exception {
		phone.press(LEFT_SOFT);
		hiddenMenu(phone, '9', 10);
		phone.press(DOWN, DOWN, DOWN, RIGHT_SOFT);
		waitForScreen(phone, EXIT_CONFIRMATION);
		phone.press(RIGHT_SOFT);
		waitForScreen(phone, MAIN_MENU);
	}

	/** From the main menu: the location API as GPS source, then 我的位置. */
	static void myLocation(Phone phone) throws Exception {
		locationApi(phone);
		phone.press(DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
	}

	static boolean shows(Image image, int rgb) {
		int[] pixels = new int[240 * 320];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		for (int pixel : pixels) {
			if ((pixel & 0xFFFFFF) == rgb) {
				return true;
			}
		}
		return false;
	}

	/** The map's zoom level once it is the one expected, or after two seconds. */
	static int zoom(Object state, int expected) throws Exception {
		for (int i = 0; i < 40 && !get(state, "zoomLevel").equals(expected); i++) {
			Thread.sleep(50);
		}
		return (Integer) get(state, "zoomLevel");
	}

	static int longitude(Object map) throws Exception {
		return (Integer) get(get(get(map, "state"), "position"), "longitude");
	}

	@Test
	public void theMapShowsTheCityAroundThePositionPansZoomsFollowsAndSavesThePoint() throws Exception {
		positions(Arrays.asList("31.23947,121.48716", "31.23947,121.48766", "31.23947,121.48816", "31.23947,121.48866"));
		Phone phone = signedIn("13800000001", "1234");
		myLocation(phone);
		Object map = get(waitForScreen(phone, MAP), "commandListener");
		for (int i = 0; i < 100 && !(shows(phone.paint("my-location"), GROUND) && shows(phone.paint("my-location"), PLACE)); i++) {
			Thread.sleep(100);
		}
		assertTrue(shows(phone.paint("my-location"), GROUND) && shows(phone.paint("my-location"), PLACE));

		int start = longitude(map);
		phone.press(RIGHT);
		assertTrue(longitude(map) > start);
		Object state = get(map, "state");
		int level = (Integer) get(state, "zoomLevel");
		phone.press('3');
		assertEquals(level + 1, zoom(state, level + 1));
		phone.press('1');
		assertEquals(level, zoom(state, level));

		phone.press(RIGHT_SOFT, DOWN, SELECT);
		waitForScreen(phone, NAME);
		phone.press('2', RIGHT_SOFT);
		assertEquals("已保存至导航收藏中", popup(phone));
		popupCloses(phone);

		phone.press(RIGHT_SOFT, UP, SELECT);
		int followed = longitude(map);
		for (int i = 0; i < 100 && longitude(map) == followed; i++) {
			Thread.sleep(100);
		}
		assertNotEquals(followed, longitude(map));
	}

	@Test
	public void withoutAFixTheMapSaysTheSignalIsWeakAfterItsRetries() throws Exception {
		System.clearProperty("location.file");
		Phone phone = signedIn("13900000002", "4321");
		Class.forName("unnamed.DataFetcher", true, phone.midlet().getClass().getClassLoader()).getField("timeoutMs").set(null, 1000L);
		myLocation(phone);
		String message = null;
		// Two fetches of a second each and the retries' pauses (the popups before have no title):
		// under load they take far longer.
		for (int i = 0; i < 600 && message == null; i++) {
			Thread.sleep(50);
			Object popup = get(screen(phone), "popup");
			Object title = popup == null ? null : get(popup, "titleBar");
			message = title == null ? null : (String) get(title, "text");
		}
		assertEquals("GPS信号弱,请移至开阔地重试", message);
	}

	@Test
	public void withoutALocationProviderAnotherSourceCanStillBeChosen() throws Exception {
		System.clearProperty("location.file");
		Phone phone = signedIn("13900000002", "4321");
		locationApi(phone);
		assertEquals(6, phone.getStatic("unnamed.GpsReceiver", "sourceId"));
		phone.press(LEFT_SOFT);
		hiddenMenu(phone, '9', 10);
		phone.press(DOWN, DOWN, RIGHT_SOFT);
		waitForScreen(phone, EXIT_CONFIRMATION);
		assertEquals(3, phone.getStatic("unnamed.GpsReceiver", "sourceId"));
	}
}
