/*
 * Part of the GPS receiver stand-ins (SocketGps, BluetoothGps): the positions file they report,
 * in the format the location API stand-in reads. One position a line,
 * "latitude,longitude[,speed,course]" in degrees, m/s and degrees (speed and course 0 when not
 * given); blank lines and lines starting with # are skipped. next() gives the positions in turn,
 * round and round the file.
 */
package gps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class Positions {
	/** Satellites a stand-in receiver reports in view with every fix. */
	static final int SATELLITES = 8;

	private final List<double[]> positions = new ArrayList<double[]>();
	private int next;

	Positions(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split(",");
			double[] position = new double[4];
			for (int i = 0; i < fields.length && i < position.length; i++) {
				position[i] = Double.parseDouble(fields[i].trim());
			}
			positions.add(position);
		}
		if (positions.isEmpty()) {
			throw new IOException("no positions in " + file);
		}
	}

	/** The next position: latitude, longitude, speed, course. */
	synchronized double[] next() {
		double[] position = positions.get(next);
		next = (next + 1) % positions.size();
		return position;
	}
}
