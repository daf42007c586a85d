package unnamed;

/**
 * Byte I/O and integer maths shared by the network, storage, map and guidance code.
 *
 * <p>Byte order: every multi-byte value is little-endian (low byte first), the same order as the
 * TxNode wire format and RecordIndexCache.writeLong.</p>
 *
 * <p>Angles: the "scaled" helpers (sinScaled, cosScaled and their other names) take whole degrees;
 * sin, cos, lookupA, lookupB and atan2 work in 1/256 degree (angle &lt;&lt; 8) with sine and cosine
 * in 16.16 fixed point (65536 = 1.0). A compass bearing is measured clockwise from north, so with x
 * = latitude (north) and y = longitude (east) a step d along bearing b is (d cos b, d sin b).</p>
 *
 * <p>Coordinates are degrees * 100000. A longitude difference is turned into the same units as a
 * latitude difference with scaleFactor(latitude), cos(latitude) in 1/8192 units, so distances come
 * out in latitude units (1/100000 degree, about 1.11 m; Formatter converts them to metres).</p>
 */
public class ByteUtil {

    /** 1.0 in the 16.16 fixed point that sin/cos return. */
    public static final int ONE = 65536;

    /** 1.0 in the 1/8192 fixed point of scaleFactor. */
    public static final int SCALE_ONE = 8192;

    protected ByteUtil() {
    }

    // ---------------------------------------------------------------- byte I/O (little-endian)

    /**
     * Stores value at index, first growing the array (to at least index + 1, doubling) when it is
     * too short; returns the array to use from now on.
     */
    public static byte[] setByte(byte[] buffer, byte value, int index) {
        if (buffer == null) {
            buffer = new byte[Math.max(16, index + 1)];
        } else if (index >= buffer.length) {
            byte[] grown = new byte[Math.max(buffer.length << 1, index + 1)];
            System.arraycopy(buffer, 0, grown, 0, buffer.length);
            buffer = grown;
        }
        buffer[index] = value;
        return buffer;
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16
                | (data[offset + 3] & 0xFF) << 24;
    }

    /** Signed 16-bit value. */
    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    /** A 4-byte field of a binary header (RIFF length fields); same as readInt. */
    public static int readValue(byte[] data, int offset) {
        return readInt(data, offset);
    }

    public static void writeInt(byte[] data, int value, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }

    public static void writeShort(byte[] data, int value, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    /** A 4-byte field of a binary header (RIFF length fields); same as writeInt. */
    public static void writeValue(byte[] data, int value, int offset) {
        writeInt(data, value, offset);
    }

    /** Four bytes per int; null stays null. */
    public static byte[] toBytes(int[] values) {
        if (values == null) {
            return null;
        }
        byte[] data = new byte[values.length << 2];
        for (int i = 0; i < values.length; i++) {
            writeInt(data, values[i], i << 2);
        }
        return data;
    }

    /** The inverse of toBytes(int[]); trailing bytes short of a whole int are ignored. */
    public static int[] toInts(byte[] data) {
        if (data == null) {
            return null;
        }
        int[] values = new int[data.length >> 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = readInt(data, i << 2);
        }
        return values;
    }

    /** Eight bytes. */
    public static byte[] toBytes(long value) {
        byte[] data = new byte[8];
        for (int i = 0; i < 8; i++) {
            data[i] = (byte) value;
            value >>= 8;
        }
        return data;
    }

    /** The inverse of toBytes(long): the first eight bytes. */
    public static long toLong(byte[] data) {
        long value = 0;
        for (int i = 7; i >= 0; i--) {
            value = value << 8 | (data[i] & 0xFF);
        }
        return value;
    }

    // ---------------------------------------------------------------- threads

    /** Thread.sleep that returns early, without an exception, when interrupted. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // ---------------------------------------------------------------- trigonometry

    /** Sine of angle (1/256 degree), 16.16 fixed point. */
    public static int sin(int angle) {
        return round(Math.sin(Math.toRadians(angle / 256.0)) * ONE);
    }

    /** Cosine of angle (1/256 degree), 16.16 fixed point. */
    public static int cos(int angle) {
        return round(Math.cos(Math.toRadians(angle / 256.0)) * ONE);
    }

    /** Same as sin: used for the cross offset of a direction arrow. */
    public static int lookupA(int angle) {
        return sin(angle);
    }

    /** Same as cos: used for the along offset of a direction arrow and for a latitude's scale. */
    public static int lookupB(int angle) {
        return cos(angle);
    }

    /** value * sin(degrees), rounded. */
    public static long sinScaled(long value, int degrees) {
        return value * sin(degrees << 8) + (ONE >> 1) >> 16;
    }

    /** value * cos(degrees), rounded. */
    public static long cosScaled(long value, int degrees) {
        return value * cos(degrees << 8) + (ONE >> 1) >> 16;
    }

    /** Same as sinScaled, for rotating screen points. */
    public static long sinMul(int value, int degrees) {
        return sinScaled(value, degrees);
    }

    /** Same as cosScaled, for rotating screen points. */
    public static long cosMul(int value, int degrees) {
        return cosScaled(value, degrees);
    }

    /** North (latitude) part of a step of length distance along a bearing: distance * cos. */
    public static long latDelta(long distance, int bearing) {
        return cosScaled(distance, bearing);
    }

    /** East (longitude) part of a step of length distance along a bearing: distance * sin. */
    public static long lonDelta(long distance, int bearing) {
        return sinScaled(distance, bearing);
    }

    /** Same as latDelta. */
    public static long deltaX(long distance, int bearing) {
        return cosScaled(distance, bearing);
    }

    /** Same as lonDelta. */
    public static long deltaY(long distance, int bearing) {
        return sinScaled(distance, bearing);
    }

    /** North part of a speed along a heading (GpsFix velocity components). */
    public static long extractX(long speed, int heading) {
        return cosScaled(speed, heading);
    }

    /** East part of a speed along a heading (GpsFix velocity components). */
    public static long extractY(long speed, int heading) {
        return sinScaled(speed, heading);
    }

    /** The length of the velocity (x, y); the inverse of extractX/extractY. */
    public static int combine(int x, int y) {
        return hypot(x, y);
    }

    /** Part of a vector value lying along heading: value * cos(heading). */
    public static long project(long value, int heading) {
        return cosScaled(value, heading);
    }

    /** Part of a vector value lying across heading: value * sin(heading). */
    public static long projectCross(long value, int heading) {
        return sinScaled(value, heading);
    }

    /**
     * Angle of the vector (x, y) from the x axis towards the y axis in 1/256 degree, -180 * 256 ..
     * 180 * 256; 0 for the zero vector. Found by bisection on sin/cos, since CLDC has no atan.
     */
    public static int atan2(int y, int x) {
        if (y == 0) {
            return x < 0 ? 180 << 8 : 0;
        }
        if (x == 0) {
            return y < 0 ? -(90 << 8) : 90 << 8;
        }
        double ax = Math.abs((double) x);
        double ay = Math.abs((double) y);
        // ax * sin(t) - ay * cos(t) rises from -ay to ax over 0..90 degrees; find its zero
        int low = 0;
        int high = 90 << 8;
        while (high - low > 1) {
            int mid = (low + high) >> 1;
            double t = Math.toRadians(mid / 256.0);
            if (ax * Math.sin(t) < ay * Math.cos(t)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        int angle = high;
        if (x < 0) {
            angle = (180 << 8) - angle;
        }
        return y < 0 ? -angle : angle;
    }

    /** Compass bearing in degrees 0..359 of a step of dLat (north) and dLon (east, scaled). */
    public static int bearing(int dLat, int dLon) {
        int degrees = atan2(dLon, dLat) + 128 >> 8;
        return degrees < 0 ? degrees + 360 : degrees % 360;
    }

    /** Compass bearing in degrees 0..359 from the first point to the second. */
    public static int bearing(int lat1, int lon1, int lat2, int lon2) {
        return bearing(lat2 - lat1, (int) scaleLongitude((long) lon2 - lon1, lat1 / 100000));
    }

    /** Index 0..7 of the compass point (N, NE, E, ... NW) nearest to a bearing in degrees. */
    public static int sectorIndex(int bearing) {
        int degrees = bearing % 360;
        if (degrees < 0) {
            degrees += 360;
        }
        return (degrees + 22) / 45 % 8;
    }

    // ---------------------------------------------------------------- lengths and distances

    public static int hypot(int x, int y) {
        return (int) Math.sqrt((double) x * x + (double) y * y);
    }

    public static long project(long x, long y) {
        return (long) Math.sqrt((double) x * x + (double) y * y);
    }

    public static int magnitude(int x, int y) {
        return hypot(x, y);
    }

    public static int distance(int dx, int dy) {
        return hypot(dx, dy);
    }

    public static int vectorLength(int dx, int dy) {
        return hypot(dx, dy);
    }

    /** cos(latitude) in 1/8192 units; latitude in degrees * 100000. */
    public static int scaleFactor(int latitude) {
        return round(Math.cos(Math.toRadians(latitude / 100000.0)) * SCALE_ONE);
    }

    /** A longitude difference times cos(latitude), latitude in whole degrees. */
    public static long scaleLongitude(long dLon, int latitudeDegrees) {
        return cosScaled(dLon, latitudeDegrees);
    }

    /** Length of (dLat, dLon) with dLon scaled by scale (scaleFactor of the latitude). */
    public static int vectorLength(int dLat, int dLon, int scale) {
        return hypot(dLat, (int) ((long) dLon * scale >> 13));
    }

    /** Distance between two points in latitude units, scale = scaleFactor of the latitude. */
    public static int distance(int lat1, int lon1, int lat2, int lon2, int scale) {
        return vectorLength(lat2 - lat1, lon2 - lon1, scale);
    }

    /** Distance between two points in latitude units, scaled at the first point's latitude. */
    public static int distance(int lat1, int lon1, int lat2, int lon2) {
        return distance(lat1, lon1, lat2, lon2, scaleFactor(lat1));
    }

    // ---------------------------------------------------------------- segments

    /**
     * How far along the segment (dx, dy) of length length the point (px, py) (relative to the
     * segment start) projects, in the units of length; longitudes scaled by scale. Throws
     * ArithmeticException for a segment of no extent.
     */
    public static int projectDot(int dx, int dy, int length, int px, int py, int scale) {
        long sy = (long) dy * scale >> 13;
        long spy = (long) py * scale >> 13;
        long dot = (long) dx * px + sy * spy;
        long square = (long) dx * dx + sy * sy;
        return (int) (dot * length / square);
    }

    /** As projectDot, but 0 for a segment of no extent. */
    public static int projectProgress(int dx, int dy, int length, int px, int py, int scale) {
        if (dx == 0 && (long) dy * scale >> 13 == 0) {
            return 0;
        }
        return projectDot(dx, dy, length, px, py, scale);
    }

    /**
     * Signed distance of the point (px, py) from the line through the segment (dx, dy), both
     * relative to the segment start, longitudes scaled by scale; for a segment of no extent the
     * distance to its start. length is the segment length, not needed here.
     */
    public static int crossArea(int dx, int dy, int length, int px, int py, int scale) {
        long sy = (long) dy * scale >> 13;
        long spy = (long) py * scale >> 13;
        double norm = Math.sqrt((double) dx * dx + (double) sy * sy);
        if (norm == 0) {
            return vectorLength(px, py, scale);
        }
        return (int) (((double) dx * spy - (double) sy * px) / norm);
    }

    /** Cross product (b - a) x (p - a): > 0 when p is on one side of the line a-b, < 0 on the other. */
    public static long cross(int ax, int ay, int bx, int by, int px, int py) {
        return (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
    }

    /** Whether the segments (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4) meet (touching counts). */
    public static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long d1 = sign(cross(x3, y3, x4, y4, x1, y1));
        long d2 = sign(cross(x3, y3, x4, y4, x2, y2));
        long d3 = sign(cross(x1, y1, x2, y2, x3, y3));
        long d4 = sign(cross(x1, y1, x2, y2, x4, y4));
        if (d1 * d2 < 0 && d3 * d4 < 0) {
            return true;
        }
        return d1 == 0 && onSegment(x3, y3, x4, y4, x1, y1)
                || d2 == 0 && onSegment(x3, y3, x4, y4, x2, y2)
                || d3 == 0 && onSegment(x1, y1, x2, y2, x3, y3)
                || d4 == 0 && onSegment(x1, y1, x2, y2, x4, y4);
    }

    /** Whether (x, y) lies in the rectangle left..right, top..bottom (edges included). */
    public static boolean inRect(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    private static boolean onSegment(int ax, int ay, int bx, int by, int px, int py) {
        return px >= Math.min(ax, bx) && px <= Math.max(ax, bx)
                && py >= Math.min(ay, by) && py <= Math.max(ay, by);
    }

    private static long sign(long value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    private static int round(double value) {
        return (int) Math.floor(value + 0.5);
    }
}
