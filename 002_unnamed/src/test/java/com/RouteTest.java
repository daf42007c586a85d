package com;

import static com.MainMenuTest.*;
import static com.NavigationStartTest.*;
import static com.PlaceSearchTest.*;
import static org.junit.Assert.*;
import static phone.Phone.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import phone.Phone;
import server.NavigationServer;

/**
 * Routes on the navigation MIDlet against the server stand-in's city: planning from the route
 * summary (路径信息), the guidance screens and what the guidance rests on.
 */
public class RouteTest {
	static final int CROSS_ROAD = 12, CROSSINGS = 18, STREET_CHOICE = 107, ICON_GUIDANCE = 101, MAP_GUIDANCE = 104;
	static NavigationServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new NavigationServer(0, new File("stubs/server/accounts.txt"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("location.file");
	}

	/** On 设定目的地 (or a screen like it): 交叉路, streets typed by their initials, the crossings found. */
	static Object crossRoad(Phone phone, int entry, int... initials) throws Exception {
		for (int i = 0; i < entry; i++) {
			phone.press(DOWN);
		}
		phone.press(SELECT);
		waitForScreen(phone, CROSS_ROAD);
		phone.press(RIGHT, DOWN).press(initials).press(DOWN, '5', '7', '7', '7', '7', '5', '5', '5', DOWN, SELECT);
		return waitForScreen(phone, CROSSINGS);
	}

	static final int[] WEI_ER_LU = { '9', '3', '3', '5', '5', '5' };

	@Test
	public void aRouteToACrossRoadAsksWhichStreetThePhoneIsOnAndGuidesAlongIt() throws Exception {
		Phone phone = signedIn("13800000001", "1234");
		phone.press(DOWN, DOWN, DOWN, SELECT);
		waitForScreen(phone, DESTINATION);
		assertEquals("纬二路-经三路,上海\n1\n纬二路-经四路,上海\n2\n在记录中查找:\n", text(crossRoad(phone, 0, WEI_ER_LU)));
		phone.press(DOWN);
		option(phone, 2);
		waitForScreen(phone, PLACE_DETAILS);
		phone.press(SELECT);
		waitForScreen(phone, ROUTE_SUMMARY);
		phone.press(SELECT);
		assertEquals("纬三路\n经三路\n", text(waitForScreen(phone, STREET_CHOICE)));
		phone.press(DOWN, SELECT);
		assertTrue(text(waitForScreen(phone, ICON_GUIDANCE)).startsWith("纬二路\n"));
	}

	@Test
	public void aRouteFromAnOriginGoesThroughItsViaPoint() throws Exception {
		Phone phone = signedIn("13800000001", "1234");
		search(phone, '9', '9', '9', '4', '4');
		waitForScreen(phone, RESULTS);
		option(phone, 2);
		waitForScreen(phone, RESULT_DETAILS);
		phone.press(SELECT);
		waitForScreen(phone, ROUTE_SUMMARY);
		phone.press(DOWN, SELECT, SELECT);
		waitForScreen(phone, DESTINATION);
		crossRoad(phone, 0, WEI_ER_LU);
		phone.press(DOWN);
		option(phone, 0);
		assertTrue(text(waitForScreen(phone, ROUTE_SUMMARY)).contains("途经点:\n纬二路-经四路,上海\n"));
		phone.press(DOWN, SELECT, DOWN, DOWN, SELECT);
		waitForScreen(phone, DESTINATION);
		phone.press(DOWN, SELECT);
		waitForScreen(phone, CROSS_ROAD);
		phone.press(RIGHT, DOWN, DOWN, SELECT);
		waitForScreen(phone, CROSSINGS);
		option(phone, 0);
		Object summary = waitForScreen(phone, ROUTE_SUMMARY);
		assertTrue(text(summary).contains("始发地:\n纬二路-经三路,上海\n"));
		phone.press(SELECT);
		String guidance = text(waitForScreen(phone, ICON_GUIDANCE));
		assertTrue(guidance, guidance.startsWith("经四路\n"));
	}

	/** The ids of the prompt clips the player takes from the audio store from now on. */
	static List<Object> clipsPlayed(Phone phone) throws Exception {
		ClassLoader loader = phone.midlet().getClass().getClassLoader();
		Object cache = Class.forName("unnamed.AudioCache", true, loader).getMethod("getInstance").invoke(null);
		final Object store = get(cache, "listener");
		final List<Object> read = Collections.synchronizedList(new ArrayList<Object>());
		cache.getClass().getField("listener").set(cache, Proxy.newProxyInstance(loader,
				new Class<?>[] { Class.forName("unnamed.CacheStore", true, loader) }, (proxy, method, arguments) -> {
					if (method.getName().equals("read")) {
						read.add(arguments[0]);
					}
					return method.invoke(store, arguments);
				}));
		return read;
	}

	/** The screen's text once it matches the pattern, or after twenty seconds. */
	static String shows(Object screen, String pattern) throws Exception {
		for (int i = 0; i < 200 && !text(screen).matches(pattern); i++) {
			Thread.sleep(100);
		}
		return text(screen);
	}

	@Test
	public void theGuidanceShowsTheNextTurnItsDistanceAndTheTimeLeftAndSpeaksItFarAndNear() throws Exception {
		Phone phone = signedIn("13800000001", "1234");
		List<Object> clips = clipsPlayed(phone);
		search(phone, '9', '9', '9', '4', '4');
		waitForScreen(phone, RESULTS);
		phone.press(DOWN);
		option(phone, 0);
		Object icons = waitForScreen(phone, ICON_GUIDANCE);
		String shown = shows(icons, "(?s)经二路\\n+\\d+m\\n纬三路\\n\\d+h \\d+m\\n.*");
		assertTrue(shown, shown.matches("(?s)经二路\\n+\\d+m\\n纬三路\\n\\d+h \\d+m\\n.*"));
		assertTrue(clips.toString(), clips.contains(490) && clips.indexOf(490) < clips.indexOf(14));

		phone.press(RIGHT_SOFT, SELECT);
		Object map = waitForScreen(phone, MAP_GUIDANCE);
		shown = shows(map, "(?s).*经二路\\n1\\d\\dm\\n.*");
		assertTrue(shown, shown.matches("(?s).*经二路\\n1\\d\\dm\\n.*"));
		List<Object> near = Collections.nCopies(2, (Object) 14);
		for (int i = 0; i < 150 && !clips.subList(clips.size() - 2, clips.size()).equals(near); i++) {
			Thread.sleep(100);
		}
		assertEquals(clips.toString(), near, clips.subList(clips.size() - 2, clips.size()));
	}

	@Test
	public void leavingTheRouteBringsANewRouteFromWhereThePhoneIsGoing() throws Exception {
		List<String> positions = new ArrayList<String>(Collections.nCopies(2, "31.23947,121.48716,8,270"));
		for (int i = 1; i <= 6; i++) {
			positions.add((31.23947 - i * 0.0003) + ",121.48716,8,180");
		}
		positions.addAll(Collections.nCopies(20, "31.23767,121.48716,8,180"));
		File file = File.createTempFile("positions", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), positions);
		System.setProperty("location.file", file.getPath());
		Phone phone = signedIn("13800000001", "1234");
		MyLocationTest.locationApi(phone);
		search(phone, '9', '9', '9', '4', '4');
		waitForScreen(phone, RESULTS);
		phone.press(DOWN);
		option(phone, 0);
		Object icons = waitForScreen(phone, ICON_GUIDANCE);
		assertTrue(text(icons), text(icons).matches("(?s)经二路\\n+\\d+m\\n纬三路\\n.*"));
		String shown = shows(icons, "(?s)纬二路\\n经二路\\n+\\d+m\\n经三路\\n.*");
		assertTrue(shown, shown.matches("(?s)纬二路\\n经二路\\n+\\d+m\\n经三路\\n.*"));
	}
}
