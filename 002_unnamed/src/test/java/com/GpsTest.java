package com;

import static com.MainMenuTest.*;
import static com.NavigationStartTest.*;
import static org.junit.Assert.*;
import static phone.Phone.*;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import gps.BluetoothGps;
import gps.SocketGps;
import phone.Phone;
import server.NavigationServer;

/**
 * The navigation MIDlet's GPS sources, chosen as the code chooses (descriptor, hidden service menu,
 * stored mode), each giving the fixes the map, search and routing read; and the GPS receiver
 * settings with a Bluetooth search on BlueCove's emulated stack. The stand-ins report the
 * positions of stubs/gps/positions.txt.
 */
public class GpsTest {
	static final int RECEIVER_SETTINGS = 20, BLUETOOTH_RECEIVERS = 21;
	static final String POSITIONS = "stubs/gps/positions.txt", RECEIVER = "BT-GPS 0047";
	/** The positions file's points as the receiver keeps them, "latitude,longitude" in degrees * 100000. */
	static final Set<String> FILE = new HashSet<String>();
	static NavigationServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = serve();
		System.setProperty("location.file", POSITIONS);
		BluetoothGps.start(new File(POSITIONS));
		for (String line : Files.readAllLines(new File(POSITIONS).toPath())) {
			String[] fields = line.split(",");
			if (!line.startsWith("#")) {
				FILE.add(Math.round(Double.parseDouble(fields[0]) * 100000) + "," + Math.round(Double.parseDouble(fields[1]) * 100000));
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Waits up to fifteen seconds for the newest fix the receiver hands the map, search and routing
	 * (GpsReceiver.getInstance().getEntries(1)) to be one of the points given.
	 */
	static void fix(Phone phone, Set<String> points) throws Throwable {
		Class<?> receiver = Class.forName("unnamed.GpsReceiver", true, phone.midlet().getClass().getClassLoader());
		Object instance = MethodHandles.publicLookup().findStatic(receiver, "getInstance", MethodType.methodType(receiver)).invoke();
		String fix = null;
		for (int i = 0; i < 300 && !points.contains(fix); i++) {
			Thread.sleep(50);
			Vector<?> fixes = (Vector<?>) MethodHandles.publicLookup()
					.findVirtual(receiver, "getEntries", MethodType.methodType(Vector.class, int.class)).invoke(instance, 1);
			fix = fixes.isEmpty() ? null : get(fixes.get(0), "latitude") + "," + get(fixes.get(0), "longitude");
		}
		assertTrue("newest fix " + fix, points.contains(fix));
	}

	/** Signs in, opens the main menu and picks the GPS mode in the hidden service menu's list. */
	static Phone gpsMode(int mode, int... keys) throws Exception {
		Phone phone = navigation();
		signIn(phone, "13800000001", "1234");
		mainMenu(phone);
		phone.press(LEFT_SOFT);
		hiddenMenu(phone, '9', 10);
		phone.press(keys);
		phone.press(RIGHT_SOFT);
		waitForScreen(phone, EXIT_CONFIRMATION);
		assertEquals(mode, phone.getStatic("unnamed.GpsReceiver", "sourceId"));
		return phone;
	}

	static void receiverSettings(Phone phone) throws Exception {
		phone.press(DOWN, DOWN, DOWN, DOWN, RIGHT, DOWN, SELECT);
		waitForScreen(phone, SETTINGS);
		phone.press(DOWN, DOWN, DOWN, SELECT);
		waitForScreen(phone, RECEIVER_SETTINGS);
	}

	/** Waits up to the time given for the current screen to show the text given. */
	static void shows(Phone phone, String text, int millis) throws Exception {
		for (int i = 0; i < millis / 50 && !text(screen(phone)).contains(text); i++) {
			Thread.sleep(50);
		}
		assertTrue(text(screen(phone)), text(screen(phone)).contains(text));
	}

	@Test
	public void theDescriptorsAlongRouteSimulationGivesTheStartPoint() throws Throwable {
		Phone phone = navigation();
		signIn(phone, "13800000001", "1234");
		waitForScreen(phone, NOTICE);
		fix(phone, Collections.singleton("3123947,12148716"));
		assertEquals(3, phone.getStatic("unnamed.GpsReceiver", "sourceId"));
	}

	@Test
	public void theLocationApiGivesThePositionsOfItsFile() throws Throwable {
		fix(gpsMode(6, DOWN, DOWN, DOWN), FILE);
	}

	@Test
	public void theSocketFeedGivesThePositionsItServes() throws Throwable {
		SocketGps feed = new SocketGps(new File(POSITIONS));
		try {
			fix(gpsMode(1, DOWN), FILE);
		} finally {
			feed.stop();
		}
	}

	@Test
	public void theBluetoothReceiverGivesThePositionsItSends() throws Throwable {
		Phone phone = gpsMode(4);
		fix(phone, FILE);
		// exiting closes the connection: the receiver serves one at a time
		phone.press(LEFT_SOFT);
	}

	@Test
	public void aBluetoothSearchFindsTheReceiverWhichStaysTheDefaultForTheNextStart() throws Throwable {
		Phone phone = gpsMode(4);
		// the reader finds a receiver named with GPS by itself; its inquiry is over before the search
		fix(phone, FILE);
		phone.press(RIGHT_SOFT);
		waitForScreen(phone, MAIN_MENU);
		receiverSettings(phone);
		phone.press(SELECT);
		waitForScreen(phone, BLUETOOTH_RECEIVERS);
		phone.press(RIGHT_SOFT, SELECT);
		shows(phone, "搜索中...", 1000);
		shows(phone, "搜索完成\n" + RECEIVER, 10000);
		phone.press(RIGHT_SOFT, SELECT);
		shows(phone, "当前设备:\n" + RECEIVER, 1000);
		phone.press(RIGHT_SOFT, DOWN, SELECT);
		shows(phone, "搜索中...", 1000);
		phone.press(LEFT_SOFT);
		shows(phone, "搜索完成", 1000);
		phone.press(LEFT_SOFT);
		waitForScreen(phone, RECEIVER_SETTINGS);
		fix(phone, FILE);

		phone.press(LEFT_SOFT, LEFT_SOFT, LEFT_SOFT);
		waitForScreen(phone, EXIT_CONFIRMATION);
		phone.press(LEFT_SOFT);
		phone.start();
		waitForScreen(phone, NOTICE);
		fix(phone, FILE);
		assertEquals(RECEIVER, phone.getStatic("unnamed.BluetoothGpsReader", "deviceNameFilter"));

		mainMenu(phone);
		receiverSettings(phone);
		phone.press(DOWN, SELECT);
		assertEquals("GPS接收器设置设置成功:当前为耳机型GPS接收器", popup(phone));
		assertEquals((byte) 9, Class.forName("unnamed.PrefStore", true, phone.midlet().getClass().getClassLoader())
				.getMethod("getGpsMode").invoke(null));
	}
}
