/*
 * Stand-in for the phone's location API (JSR-179 javax.microedition.location), written from its
 * one caller, GpsTracker. The provider reads the text file named by the system property
 * "location.file": one position a line, "latitude,longitude[,speed[,course]]" in degrees, m/s
 * and degrees (blank lines and lines starting with # are skipped). Once a listener is set it gets
 * the next position about every interval seconds, round and round the file, each with a later
 * timestamp than the one before.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class LocationProvider {
    private final Vector positions;
    private LocationListener listener;
    private int interval = 1;
    private Thread feeder;
    private int next;
    private long lastTimestamp;

    private LocationProvider(Vector positions) {
        this.positions = positions;
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String file = System.getProperty("location.file");
        if (file == null || file.length() == 0) {
            throw new LocationException("no positions file (system property location.file)");
        }
        Vector positions = new Vector();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split(",");
                if (fields.length < 2) {
                    throw new LocationException("not a position in " + file + ": " + line);
                }
                double[] position = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
                for (int i = 0; i < fields.length && i < position.length; i++) {
                    position[i] = Double.parseDouble(fields[i].trim());
                }
                positions.addElement(position);
            }
        } catch (IOException | NumberFormatException e) {
            throw new LocationException("cannot read " + file + ": " + e.getMessage());
        }
        if (positions.isEmpty()) {
            throw new LocationException("no positions in " + file);
        }
        return new LocationProvider(positions);
    }

    /** A null listener stops the reports; interval is in seconds, -1 for the default (1 s). */
    public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        this.listener = listener;
        this.interval = interval > 0 ? interval : 1;
        if (listener != null && feeder == null) {
            feeder = new Thread(this::feed, "location stand-in");
            feeder.setDaemon(true);
            feeder.start();
        }
        notifyAll();
    }

    private void feed() {
        while (true) {
            LocationListener target;
            synchronized (this) {
                if (listener == null) {
                    feeder = null;
                    return;
                }
                target = listener;
            }
            target.locationUpdated(this, nextLocation());
            synchronized (this) {
                try {
                    wait(interval * 1000L);
                } catch (InterruptedException e) {
                    feeder = null;
                    return;
                }
            }
        }
    }

    private synchronized Location nextLocation() {
        double[] p = (double[]) positions.elementAt(next);
        next = (next + 1) % positions.size();
        // At least 10 ms later than the last report, so no two reports share a timestamp.
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 10);
        return new Location(new QualifiedCoordinates(p[0], p[1], Float.NaN), lastTimestamp, (float) p[2], (float) p[3]);
    }
}
