/*
 * Stand-in for the position feed the navigation MIDlet's GPS mode 1 reads (SocketGpsSource): a
 * TCP server on 127.0.0.1:11159, the address the client names, that answers each connection with
 * one fix, "time_ms,lat,lon,speed,heading,altitude,satellites" (lat/lon in degrees * 100000, speed
 * in 1/9 m/s, heading in degrees, altitude 0 for unknown), and closes it. The client takes
 * everything up to the close as the line, so none ends it. The fixes are the positions of a
 * positions file (Positions) in turn, stamped with the time of the connection.
 *
 *   java -cp <classes> gps.SocketGps positions-file [NavigationServer's arguments]
 *
 * It serves until stopped. With more arguments it also starts the navigation server stand-in (and
 * MicroEmulator) in this JVM, as NavigationServer's main does.
 */
package gps;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class SocketGps implements Runnable {
	public static final int PORT = 11159;

	private final Positions positions;
	private final ServerSocket socket;

	public SocketGps(File positionsFile) throws IOException {
		positions = new Positions(positionsFile);
		socket = new ServerSocket(PORT, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(this, "socket GPS stand-in").start();
	}

	public void stop() throws IOException {
		socket.close();
	}

	public void run() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				OutputStream out = client.getOutputStream();
				out.write(line(positions.next(), System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII));
			} catch (IOException e) {
				// a closed server ends the loop; a client gone early just misses its fix
			}
		}
	}

	static String line(double[] position, long time) {
		return time + "," + Math.round(position[0] * 100000) + "," + Math.round(position[1] * 100000) + ","
				+ Math.round(position[2] * 9) + "," + Math.round(position[3]) + ",0," + Positions.SATELLITES;
	}

	public static void main(String[] args) throws IOException {
		new SocketGps(new File(args[0]));
		System.out.println("socket GPS stand-in on 127.0.0.1:" + PORT);
		if (args.length > 1) {
			server.NavigationServer.main(Arrays.copyOfRange(args, 1, args.length));
		}
	}
}
