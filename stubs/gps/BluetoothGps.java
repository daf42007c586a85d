/*
 * Stand-in for a Bluetooth GPS receiver, for the navigation MIDlet's GPS mode 4
 * (BluetoothGpsReader), on BlueCove's emulated Bluetooth stack (bluecove-emu) in this JVM. start()
 * brings up the emulated radio: the phone's adapter, which every thread without its own (the
 * MIDlet's) uses, and this receiver's device, address 0B1000000047, whose name
 * bluecove.emulator.properties gives (the reader keeps only devices named with "GPS"). The device
 * offers a serial port (btspp) in the positioning service class and serves one connection at a
 * time: it drops what the phone sends (the reader's $PSRF103 receiver settings) and sends, once a
 * second, a $GPRMC and a $GPGGA sentence for the next position of a positions file (Positions),
 * stamped with the time in UTC.
 *
 *   java -cp <classes> gps.BluetoothGps positions-file [NavigationServer's arguments]
 *
 * With more arguments it also starts the navigation server stand-in (and MicroEmulator) in this
 * JVM, as NavigationServer's main does; the emulated radio exists in this JVM only.
 */
package gps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class BluetoothGps implements Runnable {
	static final String ADDRESS = "0B1000000047";
	static final String SERIAL_PORT = "0000110100001000800000805F9B34FB";
	/** The positioning bit of the Bluetooth major service classes. */
	static final int POSITIONING = 0x10000;

	private final Positions positions;

	private BluetoothGps(File positionsFile) throws IOException {
		positions = new Positions(positionsFile);
	}

	/**
	 * Makes the calling thread's emulated adapter the phone's, the default of every other thread,
	 * and starts the receiver on its own.
	 */
	public static void start(File positionsFile) throws Exception {
		if (System.getProperty("bluecove.emulator.properties") == null) {
			System.setProperty("bluecove.emulator.properties", "stubs/gps/bluecove.emulator.properties");
		}
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getCurrentThreadBluetoothStackID());
		new Thread(new BluetoothGps(positionsFile), "Bluetooth GPS stand-in").start();
	}

	public void run() {
		try {
			EmulatorTestsHelper.useThreadLocalEmulator(null, ADDRESS);
			LocalDevice device = LocalDevice.getLocalDevice();
			device.setDiscoverable(DiscoveryAgent.GIAC);
			StreamConnectionNotifier port = (StreamConnectionNotifier) MicroeditionConnector
					.open("btspp://localhost:" + SERIAL_PORT + ";name=NMEA");
			device.getRecord(port).setDeviceServiceClasses(POSITIONING);
			while (true) {
				StreamConnection connection = port.acceptAndOpen();
				try {
					serve(connection.openInputStream(), connection.openOutputStream());
				} catch (IOException | InterruptedException gone) {
					// the phone closed the connection; wait for the next
				} finally {
					connection.close();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void serve(InputStream in, OutputStream out) throws IOException, InterruptedException {
		while (true) {
			in.skip(in.available());
			out.write(sentences(positions.next(), Calendar.getInstance(TimeZone.getTimeZone("UTC")))
					.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			Thread.sleep(1000);
		}
	}

	/**
	 * The $GPRMC (time, position, speed in knots, course, date) and $GPGGA (time, position, GPS fix,
	 * satellites; no HDOP or altitude known) sentences of a position at a time.
	 */
	static String sentences(double[] position, Calendar utc) {
		String place = angle(position[0], 2, "NS") + "," + angle(position[1], 3, "EW");
		return sentence(String.format(Locale.ROOT, "GPRMC,%1$tH%1$tM%1$tS.00,A,%2$s,%3$.1f,%4$.1f,%1$td%1$tm%1$ty,,,A", utc,
				place, position[2] * 3600 / 1852, position[3]))
				+ sentence(String.format(Locale.ROOT, "GPGGA,%1$tH%1$tM%1$tS.00,%2$s,1,%3$02d,,,M,,M,,", utc, place,
						Positions.SATELLITES));
	}

	/** Degrees as NMEA writes them: whole degrees in the digits given, minutes to 4 places, hemisphere. */
	static String angle(double degrees, int digits, String hemispheres) {
		long minutes = Math.round(Math.abs(degrees) * 600000);
		return String.format(Locale.ROOT, "%0" + digits + "d%02d.%04d,%c", minutes / 600000, minutes % 600000 / 10000, minutes % 10000,
				hemispheres.charAt(degrees < 0 ? 1 : 0));
	}

	/** $body*checksum, the checksum being the XOR of the body's characters in two hex digits. */
	static String sentence(String body) {
		int checksum = 0;
		for (int i = 0; i < body.length(); i++) {
			checksum ^= body.charAt(i);
		}
		return String.format(Locale.ROOT, "$%s*%02X\r\n", body, checksum);
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]));
		System.out.println("Bluetooth GPS stand-in " + ADDRESS + " on the emulated stack of this JVM");
		if (args.length > 1) {
			server.NavigationServer.main(Arrays.copyOfRange(args, 1, args.length));
		}
	}
}
