package com;

import static com.MainMenuTest.*;
import static com.NavigationStartTest.*;
import static com.PlaceSearchTest.*;
import static org.junit.Assert.*;
import static phone.Phone.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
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
	static final int CROSS_ROAD = 12, CROSSINGS = 18, STREET_CHOICE = 107, ICON_GUIDANCE = 101, MAP_GUIDANCE = 104,
			DIRECTIONS = 105, OVERVIEW = 106, FIND_BY = 10, FIND_BY_NAME = 2;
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

	/**
	 * On 设定目的地 (or a screen like it): 交叉路, two streets typed by their initials, then the
	 * crossings found (or the one found, PLACE_DETAILS).
	 */
	static Object crossRoad(Phone phone, int entry, int[] street, int[] cross, int found) throws Exception {
		for (int i = 0; i < entry; i++) {
			phone.press(DOWN);
		}
		phone.press(SELECT);
		waitForScreen(phone, CROSS_ROAD);
		phone.press(street).press(DOWN).press(cross).press(DOWN, SELECT);
		return waitForScreen(phone, found);
	}

	static final int[] WEI_ER_LU = { '9', '3', '3', '5', '5', '5' }, JING_S_LU = { '5', '7', '7', '7', '7', '5', '5', '5' },
			JING_WU_LU = { '5', '9', '5', '5', '5' };

	@Test
	public void aRouteToACrossRoadAsksWhichStreetThePhoneIsOnAndGuidesAlongIt() throws Exception {
		Phone phone = signedIn("13800000001", "1234");
		phone.press(DOWN, DOWN, DOWN, SELECT);
		waitForScreen(phone, DESTINATION);
		assertEquals("纬二路-经三路,上海\n1\n纬二路-经四路,上海\n2\n在记录中查找:\n", text(crossRoad(phone, 0, WEI_ER_LU, JING_S_LU, CROSSINGS)));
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
		crossRoad(phone, 0, WEI_ER_LU, JING_S_LU, CROSSINGS);
		phone.press(DOWN);
		option(phone, 0);
		assertTrue(text(waitForScreen(phone, ROUTE_SUMMARY)).contains("途经点:\n纬二路-经四路,上海\n"));
		phone.press(DOWN, SELECT, DOWN, DOWN, SELECT);
		waitForScreen(phone, DESTINATION);
		phone.press(DOWN, SELECT);
		waitForScreen(phone, CROSS_ROAD);
		phone.press(SELECT);
		waitForScreen(phone, CROSSINGS);
		option(phone, 0);
		Object summary = waitForScreen(phone, ROUTE_SUMMARY);
		assertTrue(text(summary).contains("始发地:\n纬二路-经三路,上海\n"));
		// Held, the simulation's newest fix stays the one at the position before the origin's.
		Object simulation = phone.getStatic("unnamed.GpsReceiver", "source");
		call(simulation, "pause");
		phone.press(SELECT);
		assertEquals("纬二路\n经三路\n", text(waitForScreen(phone, STREET_CHOICE)));
		call(simulation, "resume");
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
					return MethodHandles.publicLookup().unreflect(method).bindTo(store).invokeWithArguments(arguments);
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

	/** Signed in, on the main menu, with the location API reporting the positions given. */
	static Phone onTheLocationApi(List<String> positions) throws Exception {
		MyLocationTest.positions(positions);
		Phone phone = signedIn("13800000001", "1234");
		MyLocationTest.locationApi(phone);
		return phone;
	}

	@Test
	public void leavingTheRouteBringsANewRouteFromWhereThePhoneIsGoing() throws Exception {
		List<String> positions = new ArrayList<String>(Collections.nCopies(2, "31.23947,121.48716,8,270"));
		for (int i = 1; i <= 6; i++) {
			positions.add((31.23947 - i * 0.0003) + ",121.48716,8,180");
		}
		positions.addAll(Collections.nCopies(20, "31.23767,121.48716,8,180"));
		Phone phone = onTheLocationApi(positions);
		search(phone, '9', '9', '9', '4', '4');
		waitForScreen(phone, RESULTS);
		phone.press(DOWN);
		option(phone, 0);
		Object icons = waitForScreen(phone, ICON_GUIDANCE);
		assertTrue(text(icons), text(icons).matches("(?s)经二路\\n+\\d+m\\n纬三路\\n.*"));
		String shown = shows(icons, "(?s)纬二路\\n经二路\\n+\\d+m\\n经三路\\n.*");
		assertTrue(shown, shown.matches("(?s)纬二路\\n经二路\\n+\\d+m\\n经三路\\n.*"));
		// The guidance's menu stays closed and its soft keys stay set.
		assertEquals(false, get(get(get(icons, "statusBar"), "panel"), "visible"));
		assertEquals(false, get(icons, "locked"));
		assertEquals(Arrays.asList(26, 9), Arrays.asList(get(icons, "leftCommandId"), get(icons, "rightCommandId")));
	}

	/** Clip 197, the sound of a route given up (RouteController.resetRoute). */
	static final int GIVEN_UP = 197;

	/**
	 * A route along the street it ends on, as a re-route (31) often gives, is followed to the
	 * destination and not given up.
	 */
	@Test
	public void aRouteFollowedAlongTheStreetItEndsOnIsNotGivenUp() throws Exception {
		List<String> positions = new ArrayList<String>();
		for (int i = 0; i <= 25; i++) {
			positions.add((31.24300 - i * 0.0002) + ",121.49616,25,180");
		}
		positions.addAll(Collections.nCopies(20, "31.23800,121.49616,0,180"));
		Phone phone = onTheLocationApi(positions);
		List<Object> clips = clipsPlayed(phone);
		search(phone, '5', '9', '9', '9');
		waitForScreen(phone, RESULTS);
		option(phone, 0);
		String shown = shows(waitForScreen(phone, ICON_GUIDANCE), "(?s).*\\n[12]\\d\\dm\\n经五路\\n\\d+h \\d+m\\n.*");
		assertFalse(clips.toString(), clips.contains(GIVEN_UP));
		assertTrue(shown, shown.matches("(?s).*\\n[12]\\d\\dm\\n经五路\\n\\d+h \\d+m\\n.*"));
	}

	@Test
	public void theMapGuidanceFetchesTheRoutesTilesAheadAndKeepsTheBacklightOn() throws Throwable {
		Phone phone = signedIn("13800000001", "1234");
		phone.press(DOWN, DOWN, DOWN, SELECT);
		waitForScreen(phone, DESTINATION);
		crossRoad(phone, 0, WEI_ER_LU, JING_WU_LU, PLACE_DETAILS);
		phone.press(SELECT);
		waitForScreen(phone, ROUTE_SUMMARY);
		phone.press(SELECT);
		waitForScreen(phone, STREET_CHOICE);
		phone.press(SELECT);
		waitForScreen(phone, ICON_GUIDANCE);
		popupCloses(phone);
		phone.press(RIGHT_SOFT, SELECT);
		waitForScreen(phone, MAP_GUIDANCE);
		assertEquals(90, ((int[]) phone.getStatic("com.nokia.mid.ui.DeviceControl", "levels"))[0]);
		ClassLoader loader = phone.midlet().getClass().getClassLoader();
		Class<?> grid = Class.forName("unnamed.GridTile", true, loader);
		long end = (Long) grid.getMethod("keyAt", long.class, long.class, int.class, int.class).invoke(null, 3123547L, 12149616L, 1,
				((int[]) phone.getStatic("unnamed.GridTile", "scales"))[1]);
		MethodHandle available = MethodHandles.publicLookup().findStatic(Class.forName("unnamed.TileManager", true, loader),
				"isTileAvailable", MethodType.methodType(boolean.class, long.class, int.class));
		for (int i = 0; i < 100 && !(boolean) available.invoke(end, 1); i++) {
			Thread.sleep(100);
		}
		assertTrue((boolean) available.invoke(end, 1));
	}

	/** Signed in, guided from the position to 农商银行经二路支行 (found by 'yh'), its voice prompt over. */
	static Phone guidedToTheBank() throws Exception {
		Phone phone = signedIn("13800000001", "1234");
		search(phone, '9', '9', '9', '4', '4');
		waitForScreen(phone, RESULTS);
		phone.press(DOWN);
		option(phone, 0);
		waitForScreen(phone, ICON_GUIDANCE);
		popupCloses(phone);
		return phone;
	}

	@Test
	public void theOverviewMapZoomsAndTheDirectionsListReadsAStepOut() throws Exception {
		Phone phone = guidedToTheBank();
		List<Object> clips = clipsPlayed(phone);
		phone.press(RIGHT_SOFT, DOWN, DOWN, SELECT);
		Object navigation = get(waitForScreen(phone, OVERVIEW), "commandListener");
		int view = (Integer) get(navigation, "viewMode");
		phone.press('3');
		assertEquals(view + 1, get(navigation, "viewMode"));
		phone.press('1');
		assertEquals(view, get(navigation, "viewMode"));

		phone.press(LEFT_SOFT);
		waitForScreen(phone, ICON_GUIDANCE);
		phone.press(RIGHT_SOFT, UP, SELECT);
		Object list = waitForScreen(phone, DIRECTIONS);
		assertTrue(text(list), text(list).contains(" 纬三路\n 0.6km\n\n 经二路\n 178m\n\n 经二路\n 0m\n\n 农商银行经二路支行-经二路108号,上海\n"));
		popupCloses(phone);
		phone.press(DOWN);
		clips.clear();
		phone.press(LEFT_SOFT);
		List<Object> step = Arrays.asList((Object) 490, 501, 498, 494, 20);
		for (int i = 0; i < 50 && clips.size() < step.size(); i++) {
			Thread.sleep(100);
		}
		assertEquals(step, clips);
	}

	@Test
	public void aSearchAlongTheRouteFindsThePlacesBesideIt() throws Exception {
		Phone phone = guidedToTheBank();
		phone.press(RIGHT_SOFT, DOWN, DOWN, DOWN, SELECT);
		waitForScreen(phone, FIND_BY);
		phone.press(DOWN, SELECT);
		waitForScreen(phone, FIND_BY_NAME);
		phone.press('9', '9', '9', '4', '4', RIGHT_SOFT);
		assertTrue(text(waitForScreen(phone, CONFIRM)).contains("查询范围/查询中心点:\n当前路线\n"));
		phone.press(SELECT);
		Object results = waitForScreen(phone, RESULTS);
		assertEquals("查询结果[2]", title(results));
		assertTrue(text(results), text(results).contains("农商银行经二路支行\n") && text(results).contains("城市银行纬三路支行\n"));
	}

	@Test
	public void homeIsAskedForSetAndThenNavigatedTo() throws Exception {
		Phone phone = signedIn("13900000002", "4321");
		phone.press(DOWN, DOWN, DOWN, DOWN, SELECT);
		assertEquals("您还没有设定家的位置，是否现在设置？", popup(phone));
		phone.press(SELECT);
		assertEquals("设定家的位置", title(waitForScreen(phone, DESTINATION)));
		crossRoad(phone, 0, WEI_ER_LU, JING_WU_LU, PLACE_DETAILS);
		phone.press(SELECT);
		assertEquals("家保存成功", popup(phone));

		phone.start();
		mainMenu(phone);
		phone.press(DOWN, DOWN, DOWN, DOWN, SELECT);
		String guidance = text(waitForScreen(phone, ICON_GUIDANCE));
		assertTrue(guidance, guidance.startsWith("经五路\n") && guidance.contains("\n纬三路\n"));
	}

	@Test
	public void theArrivalIsAnnouncedAndReportedOnceThePhoneIsPastTheDestination() throws Exception {
		List<String> positions = new ArrayList<String>(Collections.nCopies(2, "31.23947,121.48461,8,90"));
		for (int i = 1; i <= 45; i++) {
			positions.add("31.23947," + (121.48461 + i * 0.0001) + ",8,90");
		}
		positions.addAll(Collections.nCopies(20, "31.23947,121.48911,8,90"));
		Phone phone = onTheLocationApi(positions);
		List<Object> clips = clipsPlayed(phone);
		search(phone, '9', '9', '9', '4', '4');
		waitForScreen(phone, RESULTS);
		option(phone, 0);
		waitForScreen(phone, ICON_GUIDANCE);
		String shown = null;
		for (int i = 0; i < 400 && (shown == null || !shown.startsWith("MapGuide")); i++) {
			Thread.sleep(100);
			Object popup = get(screen(phone), "popup");
			shown = popup == null || !(Boolean) get(popup, "visible") ? null : (String) get(get(popup, "titleBar"), "text");
		}
		assertTrue(clips.toString(), clips.contains(20));
		assertEquals("MapGuide 此次未能找到路线信息,请稍后重试.[0]已到达目的地", shown);
	}
}
