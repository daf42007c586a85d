package unnamed;

import java.util.Vector;

/**
 * Base of the GPS sources GpsReceiver drives (SocketGpsSource, SampleThread, BluetoothGpsReader,
 * GpsTracker): a ring of the last five fixes, the fix and failure counters, the status text, and
 * the valid fixes the real receivers hand on with syncAsync.
 *
 * Lifecycle: start starts the source, stop ends it, pause pauses it, resume resumes it and
 * reset restarts it. The hooks below with a default body are overridden by one source only.
 */
public abstract class GpsSyncBuffer {
    /** The last five fixes, newest at writeIndex - 1; a poll that gave no fix may leave null. */
    public GpsFix[] records = new GpsFix[5];
    public int writeIndex = 0;
    /** Number of fixes stored so far. */
    public int recordCount = 0;
    /** Heading of the last fix taken faster than currentTime(). */
    public int lastSequence = 0;
    /** The Bluetooth reader polls about every minimum * 1200 ms. */
    public int minimum = 1;
    /** Speed, in 1/9 m/s, above which a fix's heading is taken (see currentTime). */
    public int syncIntervalSeconds = 30;
    /** Status text of the source. */
    public String name;
    /** Number of polls that gave no fix. */
    public int eventCount = 0;

    /** The valid fixes handed on by syncAsync, newest first. */
    private Vector synced = new Vector();

    public abstract void start();

    public abstract void stop();

    /** Pauses the source. */
    public abstract void pause();

    /** Resumes the source. */
    public abstract void resume();

    public abstract void reset();

    /** True while the source runs and has no fix yet. */
    public abstract boolean hasData();

    /** The speed threshold for taking a fix's heading. */
    public abstract int currentTime();

    /** Stores a fix (null for a poll without one) in the ring; only a fix counts. */
    public synchronized void addRecord(GpsFix fix) {
        if (fix != null) {
            recordCount++;
        }
        records[writeIndex] = fix;
        writeIndex++;
        if (writeIndex >= records.length) {
            writeIndex = 0;
        }
    }

    /** Hands on a valid fix; the last five are kept for getSyncedRecords. */
    public void syncAsync(GpsFix fix) {
        synchronized (synced) {
            synced.insertElementAt(fix, 0);
            if (synced.size() > records.length) {
                synced.removeElementAt(synced.size() - 1);
            }
        }
    }

    public void countEvent() {
        eventCount++;
    }

    /** Up to maxRecords valid fixes from the ring, newest first. */
    public synchronized Vector getRecentRecords(int maxRecords) {
        Vector results = new Vector();
        for (int n = 1; n <= records.length && results.size() < maxRecords; n++) {
            GpsFix fix = records[(writeIndex - n + records.length) % records.length];
            if (fix != null && fix.valid) {
                results.addElement(fix);
            }
        }
        return results;
    }

    /** Up to maxRecords of the fixes handed on by syncAsync, newest first. */
    public Vector getSyncedRecords(int maxRecords) {
        Vector results = new Vector();
        synchronized (synced) {
            for (int i = 0; i < synced.size() && i < maxRecords; i++) {
                results.addElement(synced.elementAt(i));
            }
        }
        return results;
    }

    /** The number of polls that gave no fix. */
    public int getEventCount() {
        return eventCount;
    }

    /** The status code: 0 when fixes come; the receivers that can fail override it. */
    public int getFlags() {
        return 0;
    }

    // Hooks of the along-route simulation (SampleThread); the other sources follow no route.

    public void setListener(Result result) {
    }

    public Result getListener() {
        return null;
    }

    /** Moves the simulated position. */
    public void onOffsetChanged(int latitude, int longitude) {
    }

    /** Sets the simulated speed. */
    public void onStatus(int rate) {
    }

    public void setOffset(int threshold, int segmentDistance) {
    }

    // Hooks of the Bluetooth receiver (BluetoothGpsReader); the other sources have no device to
    // search for.

    /** Searches for receivers, reporting them to the screen; false if no search ran. */
    public boolean canOpen(String deviceFilter, BtSearchScreenController screen) {
        return false;
    }

    /** Cancels a running search; false if none was cancelled. */
    public boolean isClosed() {
        return false;
    }

    /** Sets the receiver name to look for; reopen forgets the devices found so far. */
    public void onOpen(String deviceFilter, boolean reopen) {
    }
}
