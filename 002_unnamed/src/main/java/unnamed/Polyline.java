package unnamed;

/**
 * A piece of route geometry: one road polyline of a route run, with its id, road kind, group, the
 * nodes at its two ends with their labels (name is the start node's label, the road's name;
 * altLabel the end node's, its other name), its length and bounds.
 *
 * <p>Points are packed in coords as {lat0, lon0, lat1, lon1, ...} (1/100000 degree): getX(i) is the
 * latitude and getY(i) the longitude of point i, and minX/maxX bound the latitudes, minY/maxY the
 * longitudes. Distances are latitude units as ByteUtil measures them (longitudes scaled by the cos
 * of the first point's latitude): lengths[i] is the piece from point i to point i + 1, length their
 * sum.</p>
 *
 * <p>Byte record, as readFrom reads and getPayload writes it (AppConfig2 stores one per id; the
 * server sends them back to back in child 0 of the geometry node, category 18). Every value is
 * little-endian, as ByteUtil reads it:</p>
 * <pre>
 * offset  size  field
 *  0      4     id            int32
 *  4      1     kind          int8, the road kind (1: may be driven both ways)
 *  5      4     groupId       int32, -1 for none
 *  9      4     startNodeId   int32, -1 for none (the key of its label in AppConfig2)
 * 13      4     endNodeId     int32, -1 for none
 * 17      2     n             uint16, the number of points
 * 19      8n    points        n x (int32 latitude, int32 longitude), 1/100000 degree
 * </pre>
 * <p>A record is 19 + 8n bytes.</p>
 */
public final class Polyline {
    /** Size of the fixed part of a record, before the points. */
    private static final int HEADER = 19;

    public Integer id;
    public byte kind;
    public Integer groupId;
    public Integer startNodeId;
    public Integer endNodeId;
    public String name;
    public String altLabel;
    public int[] coords = new int[0];
    public int[] lengths = new int[0];
    public int length;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    public final int pointCount() {
        return coords.length >> 1;
    }

    /** Latitude of point i. */
    public final int getX(int i) {
        return coords[i << 1];
    }

    /** Longitude of point i. */
    public final int getY(int i) {
        return coords[(i << 1) + 1];
    }

    public final void setStart(Integer nodeId, String label) {
        startNodeId = nodeId;
        name = label;
    }

    public final void setEnd(Integer nodeId, String label) {
        endNodeId = nodeId;
        altLabel = label;
    }

    /** Reads one record at off and returns the number of bytes it takes. */
    public final int readFrom(byte[] buf, int off) {
        id = new Integer(ByteUtil.readInt(buf, off));
        kind = buf[off + 4];
        groupId = readId(buf, off + 5);
        startNodeId = readId(buf, off + 9);
        endNodeId = readId(buf, off + 13);
        int n = ByteUtil.readUnsignedShort(buf, off + 17);
        coords = new int[n << 1];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = ByteUtil.readInt(buf, off + HEADER + (i << 2));
        }
        measure();
        return HEADER + (n << 3);
    }

    /** This polyline as one record. */
    public final byte[] getPayload() {
        int n = pointCount();
        byte[] buf = new byte[HEADER + (n << 3)];
        ByteUtil.writeInt(buf, id.intValue(), 0);
        buf[4] = kind;
        ByteUtil.writeInt(buf, groupId == null ? -1 : groupId.intValue(), 5);
        ByteUtil.writeInt(buf, startNodeId == null ? -1 : startNodeId.intValue(), 9);
        ByteUtil.writeInt(buf, endNodeId == null ? -1 : endNodeId.intValue(), 13);
        ByteUtil.writeShort(buf, n, 17);
        for (int i = 0; i < n << 1; i++) {
            ByteUtil.writeInt(buf, coords[i], HEADER + (i << 2));
        }
        return buf;
    }

    private static Integer readId(byte[] buf, int off) {
        int value = ByteUtil.readInt(buf, off);
        return value == -1 ? null : new Integer(value);
    }

    /** Sets lengths, length and the bounds from coords. */
    private void measure() {
        int n = pointCount();
        lengths = new int[Math.max(n - 1, 0)];
        length = 0;
        minX = minY = Integer.MAX_VALUE;
        maxX = maxY = Integer.MIN_VALUE;
        int scale = n > 0 ? ByteUtil.scaleFactor(getX(0)) : ByteUtil.SCALE_ONE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, getX(i));
            maxX = Math.max(maxX, getX(i));
            minY = Math.min(minY, getY(i));
            maxY = Math.max(maxY, getY(i));
            if (i > 0) {
                lengths[i - 1] = ByteUtil.distance(getX(i - 1), getY(i - 1), getX(i), getY(i), scale);
                length += lengths[i - 1];
            }
        }
    }
}
