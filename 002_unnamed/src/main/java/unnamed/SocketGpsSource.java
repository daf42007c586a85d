/*
 * Polls a local socket server for position fixes on a worker thread, about once per second, and
 * hands each parsed fix to the inherited record buffer. Each poll opens a new connection, reads
 * until the server closes it, and parses comma-separated numbers into a GpsFix. start and stop
 * create and join the worker, while pause and resume only gate fetching. errorCode, read through
 * getFlags, records why the last fetch failed.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.SocketConnection;

public final class SocketGpsSource extends GpsSyncBuffer implements Runnable {
    private static String serverUrl = "socket://127.0.0.1:11159";

    /**
     * Written by start and stop from the caller's thread and read by the worker loop once per
     * pass.
     */
    private volatile boolean running;
    private boolean paused = false;
    private Thread worker;
    /**
     * 0 after a good fix, 1 when connecting or reading fails, 4 when parsing fails, and 31 for an
     * empty reply when no other code is already set.
     */
    private int errorCode = 0;

    public final boolean hasData() {
        // True only while the worker runs and the inherited recordCount is still zero.
        return this.running && this.recordCount == 0;
    }

    public final void start() {
        if (this.running) {
            return;
        }

        this.running = true;
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void stop() {
        if (!this.running) {
            return;
        }

        this.running = false;
        this.paused = false;

        // wait for the worker loop to end
        if (this.worker != null) {
            try {
                // stop blocks until the worker ends its current fetch and sleep.
                this.worker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.worker = null;
    }

    public final void pause() {
        // Setting paused makes run skip fetching until resume clears it.
        this.paused = true;
    }

    public final void resume() {
        this.paused = false;
    }

    public final int getEventCount() {
        return this.eventCount;
    }

    public final void reset() {}

    public final void run() {
        while (this.running) {
            // Each pass is timed so the loop sleeps only for the rest of a 1000 ms period: a 300
            // ms fetch leaves a 700 ms sleep, and a fetch over 1000 ms skips sleeping.
            long startTime = System.currentTimeMillis();

            if (!this.paused) {
                GpsFix fix;

                if ((fix = this.fetchPosition()) != null) {
                    this.errorCode = 0;
                    // Every parsed fix is recorded, but only a valid one is also passed to
                    // syncAsync.
                    this.addRecord(fix);

                    if (fix != null && fix.valid) {
                        this.syncAsync(fix);
                    }
                } else {
                    if (this.errorCode == 0) {
                        this.errorCode = 31;
                    }

                    // countEvent is called on each failed fetch; getEventCount reports the
                    // inherited eventCount.
                    this.countEvent();
                }
            }

            long remaining;
            if ((remaining = 1000L - (System.currentTimeMillis() - startTime)) > 0L) {
                try {
                    Thread.sleep(remaining);
                } catch (InterruptedException e) {
                }
            }
        }

    }

    private GpsFix fetchPosition() {
        StringBuffer response = new StringBuffer();
        SocketConnection socket = null;
        InputStream inputStream = null;

        try {
            socket = (SocketConnection) Connector.open(serverUrl);
            inputStream = ((InputConnection) socket).openInputStream();

            byte[] buf = new byte[512];
            int len;
            // Reads until the server closes the stream, so one reply is everything sent over one
            // connection.
            while ((len = inputStream.read(buf)) != -1) {
                response.append(new String(buf, 0, len));
            }
        } catch (Exception e) {
            this.errorCode = 1;
            return null;
        } finally {
            // close the stream and the socket on every path
            if (inputStream != null) {
                try { inputStream.close(); } catch (Exception e) {}
            }
            if (socket != null) {
                try { socket.close(); } catch (Exception e) {}
            }
        }

        // Fields are timestamp, latitude, longitude, speed, heading, altitude and an optional
        // quality, and each is taken only when a comma follows it. Example: "500,10,20,3,90,7,1"
        // gives timestamp 50, lat 10, lon 20, speed 3, heading 90, altitude 7 and quality 1. A
        // short reply like "500,10" skips the middle fields and puts 10 into altitude.
        String field = response.toString();
        if (field != null && field.length() != 0) {
            // Timestamps are kept in 10 ms units; with no comma at all the current clock is used.
            long timestamp = System.currentTimeMillis() / 10L;
            int lat = 0;
            int lon = 0;
            int speed = 0;
            int heading = 0;
            int altitude = 0;
            // satellites is never parsed and stays 0.
            int satellites = 0;
            byte quality = 0;

            try {
                int commaIdx = field.indexOf(",");
                if (commaIdx >= 0) {
                    timestamp = Long.parseLong(field.substring(0, commaIdx)) / 10L;
                    field = field.substring(commaIdx + 1);
                }
                commaIdx = field.indexOf(",");
                if (commaIdx >= 0) {
                    lat = Integer.parseInt(field.substring(0, commaIdx));
                    field = field.substring(commaIdx + 1);
                }
                commaIdx = field.indexOf(",");
                if (commaIdx >= 0) {
                    lon = Integer.parseInt(field.substring(0, commaIdx));
                    field = field.substring(commaIdx + 1);
                }
                commaIdx = field.indexOf(",");
                if (commaIdx >= 0) {
                    speed = Integer.parseInt(field.substring(0, commaIdx));
                    field = field.substring(commaIdx + 1);
                }
                commaIdx = field.indexOf(",");
                if (commaIdx >= 0) {
                    heading = Integer.parseInt(field.substring(0, commaIdx));
                    field = field.substring(commaIdx + 1);
                }
                commaIdx = field.indexOf(",");
                if (commaIdx >= 0) {
                    altitude = Integer.parseInt(field.substring(0, commaIdx));
                    field = field.substring(commaIdx + 1);
                    quality = (byte) Integer.parseInt(field);
                } else {
                    altitude = Integer.parseInt(field);
                }
            } catch (Exception e) {
                this.errorCode = 4;
                // The inherited name is set to a message on a failed parse or an empty reply, and
                // cleared after a good fix.
                name = "MViewer not start gps simulation";
                return null;
            }
            name = null;
            GpsFix position = new GpsFix(timestamp, lat, lon, speed, heading, satellites, altitude);
            position.quality = quality;
            return position;
        } else {
            name = "MViewer not start gps simulation";
            return null;
        }
    }

    /**
     * Always returns 30.
     */
    public final int currentTime() {
        return 30;
    }

    public final int getFlags() {
        return this.errorCode;
    }
}
