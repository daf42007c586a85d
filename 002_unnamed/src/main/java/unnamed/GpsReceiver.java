/*
 * Fronts one active GPS source, which is chosen by a numeric id through setSource and kept in
 * static fields shared by every caller. Every other method forwards to that source, so setSource
 * must have succeeded before any of them is called. Choosing a different id stops the old source
 * first, and choosing the current id again does nothing. An id with no matching source type leaves
 * no source and throws.
 */
package unnamed;

import java.util.Vector;

public final class GpsReceiver {
    /**
     * Created eagerly; instance methods and static methods alike act on the one static source.
     */
    private static GpsReceiver instance    = new GpsReceiver();
    private static GpsSyncBuffer source;
    /**
     * -1 means no source has been chosen.
     */
    private static int          sourceId    = -1;



    private GpsReceiver() { }

    public static GpsReceiver getInstance() {
        return instance;
    }

    public static void setSource(int sourceIdIn) throws Exception {
        System.out.println("....set source id:" + sourceIdIn);
        // The old source is stopped only when the new id differs from the current one.
        if (sourceId != -1 && sourceId != sourceIdIn) {
        source.stop();
        } else if (sourceId != -1 && sourceId == sourceIdIn) {
        return;
        }
        sourceId = sourceIdIn;
        // Cleared first, so an unknown id leaves no source behind rather than the old one.
        source = null;
        switch (sourceId) {
        case 1:
        source = new
        SocketGpsSource();
        break;
        case 3:
        source = new SampleThread();
        break;
        case 4:
        source = new BluetoothGpsReader();
        break;
        case 6:
        source = new GpsTracker();
        break;
        }
        // Only ids 1, 3, 4 and 6 set a source. For example, setSource(2) after id 1 stops the id-1
        // source, resets the id to -1 and throws.
        if (source == null) {
        sourceId = -1;
        throw new Exception("invalid gps source");
        }
    }

    public final Vector getEntries(int precision) {
        return source.getRecentRecords(precision);
    }

    public final int getFixCount() {
        return source.lastSequence;
    }

    public static boolean hasFix() {
        return source.hasData();
    }

    public final int getLength() {
        return source.recordCount;
    }

    public static void startTracking() {
        source.start();
    }

    public static void stopTracking() {
        source.stop();
    }

    public final void pauseSource() {
        source.pause();
    }

    public final void resumeSource() {
        source.resume();
    }

    public static int getStatus() {
        return source.getEventCount();
    }

    public static void refresh() {
        source.reset();
    }

    public static String getStatusText() {
        return source    .name;
    }

    public static int getInterval() {
        return source.getFlags();
    }

    /** Satellites seen by the newest stored fix, valid or not; 0 when none is stored. */
    public static int getSatelliteCount() {
        // records is used as a ring in which writeIndex is the next slot to fill, so the newest
        // fix sits one slot before it; adding the length keeps the index from going negative, for
        // example (0 + 10 - 1) % 10 = 9.
        GpsFix newest = source.records[(source.writeIndex + source.records.length - 1) % source.records.length];
        // Returns the fix's quality value when it is positive, and 0 otherwise.
        return newest != null && newest.quality > 0 ? newest.quality : 0;
    }

    public static Result getFilter() {
        return source.getListener();
    }

    public static int getSourceId() {
        return sourceId;
    }

    public static void setListener(Result strategy) {
        source.setListener(strategy);
    }

    public static void configure(int serialPort, int timeout) {
        source.onOffsetChanged(serialPort, timeout);
    }

    public static void setMode(int baudRate) {
        source.onStatus(baudRate);
    }

    public final Vector getSatellitesInView(int precision) {
        return source.getSyncedRecords(precision);
    }

    public static void setThreshold(int threshold, int segmentDistance) {
        source.setOffset(threshold, segmentDistance);
    }

    public static boolean connectListener(String imei, BtSearchScreenController controller) {
        return source.canOpen(imei, controller);
    }

    public static boolean stopSearch() {
        return source.isClosed();
    }

    public static void connect(String fixCoordinate, boolean unitE6) {
        source.onOpen(fixCoordinate, unitE6);
    }
}
