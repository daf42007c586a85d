/*
 * Maps coordinates to square grid tiles and back, and decodes one tile's binary payload into roads
 * and labels. A coordinate is shifted by fixed offsets and divided by the level's scale into a
 * column and a row. These are packed as row times row width plus column, and leftOf and topOf undo
 * that packing. parse scans the bytes several times: headerEnd skips the road records to reach the
 * name table, readNames decodes that table first because roads refer to names by index, and then
 * the roads and the labels are read.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class GridTile {

    /**
     * Tile edge length for each level index. Every level lookup indexes this array, so levels run
     * from 0 to 3.
     */
    public static final int[] scales = {256, 512, 1024, 2048};

    public long key;

    public int level;

    public byte version;

    public MenuEntry[] roads = null;
    public RecordEntry[] labels = null;
    public byte[] rawData = null;

    /**
     * Returns the keys of the 3x3 block centred on the point's tile, with dx in the outer loop and
     * dy in the inner, so index 4 is the point's own tile. Example at level 0 with lon 0 and lat
     * 0: x = 9000000/256 = 35156, y = 18000000/256 = 70312, and the centre key is 70312 * 70312 +
     * 35156 = 4943812500.
     */
    public static long[] neighborKeys(long lon, long lat, int level) {
        long[] out = new long[9];
        int idx = 0;
        lon = lon + 9000000L;
        lat = lat + 18000000L;
        int x = (int) lon / scales[level];
        int y = (int) lat / scales[level];
        int dx = -1;
        while (dx <= 1) {
            int dy = -1;
            while (dy <= 1) {
                out[idx] = keyOf(x + dx, y + dy, level);
                idx++;
                dy++;
            }
            dx++;
        }
        return out;
    }

    private static long keyOf(int x, int y, int level) {
        // A row holds 18000000 / scale columns. The long cast keeps the row product from
        // overflowing int.
        return (long) y * (18000000 / scales[level]) + x;
    }

    public static long centerX(long key, int level, int scale) {
        // The centre is the decoded left edge plus half the scale, for example 128 units in for
        // scale 256.
        return leftOf(key, scale) + scale / 2;
    }

    public static long centerY(long key, int level, int scale) {
        return topOf(key, scale) + scale / 2;
    }

    public static long centerXAtLevel(long key, int level) {
        int scale = scales[level];
        return centerX(key, level, scale);
    }

    public static long centerYAtLevel(long key, int level) {
        int scale = scales[level];
        return centerY(key, level, scale);
    }

    public static int[] tileIndexOf(long lon, long lat, int scale) {
        lon = lon + 9000000L;
        lat = lat + 18000000L;
        int x = (int) lon / scale;
        int y = (int) lat / scale;
        return new int[]{x, y};
    }

    public static int[] tileOrigin(int tx, int ty, int scale) {
        int lon = tx * scale - 9000000;
        int lat = ty * scale - 18000000;
        return new int[]{lon, lat};
    }

    public static long keyAt(long lon, long lat, int level, int scale) {
        lon = lon + 9000000L;
        lat = lat + 18000000L;
        int x = (int) lon / scale;
        int y = (int) lat / scale;
        return keyFromIndex(x, y, scale);
    }

    public static long keyFromIndex(int x, int y, int scale) {
        return (long) y * (18000000 / scale) + x;
    }

    // 基于瓦片编号偏移
    public static long shiftKey(long key, int dx) {
        return key + dx * 1104183296L;
    }

    public static long leftOf(long key, int scale) {
        // The column is the remainder modulo the row width. For the level-0 example key
        // 4943812500, x = 35156 and the edge is 35156 * 256 - 9000000 = -64.
        int x = (int) (key % ((long) (18000000) / scale));
        return (long) x * scale - 9000000;
    }

    public static long topOf(long key, int scale) {
        // The row is the quotient by the row width, and y * scale is computed in int before
        // widening. For the example key, y = 70312 and the top is -128.
        int y = (int) (key / (18000000 / scale));
        return y * scale - 18000000;
    }

    private static int readValue(byte[] data, int offset, int width) {
        if (width == 4) {
            return ByteUtil.readInt(data, offset);
        } else if (width == 2) {
            return ByteUtil.readShort(data, offset);
        } else {
            return data[offset];
        }
    }

    /**
     * Returns an int[2] with dx and dy added. The width is the tile version, and 2-byte values are
     * sign-extended through the short cast.
     */
    private static Object readPair(byte[] data, int offset, int width, int dx, int dy) {
        int[] vals = new int[2];
        if (width == 4) {
            vals[0] = ByteUtil.readInt(data, offset);
            vals[1] = ByteUtil.readInt(data, offset + 4);
        } else if (width == 2) {
            vals[0] = (short) ByteUtil.readShort(data, offset);
            vals[1] = (short) ByteUtil.readShort(data, offset + 2);
        } else {
            vals[0] = data[offset];
            vals[1] = data[offset + 1];
        }
        vals[0] += dx;
        vals[1] += dy;
        return vals;
    }

    // 解析瓦片二进制数据
    public static GridTile parse(byte[] data, int dx, int dy) {
        // Fewer than four bytes is treated as no tile and yields null.
        if (data == null || data.length <= 3) {
            return null;
        }
        // The version byte also serves as the byte width of each road vertex coordinate, as
        // parseRoad and headerEnd both use it.
        byte version = data[0];
        GridTile tile = new GridTile();
        tile.version = version;
        tile.roads = new MenuEntry[data[1]];
        int sc = 2;
        Vector roadNames = readNames(data);
        int i = 0;
        while (i < tile.roads.length) {
            tile.roads[i] = new MenuEntry();
            sc = parseRoad(data, sc, tile.roads[i], roadNames, version, dx, dy);
            i++;
        }
        // The label offset is found by rescanning from the start rather than continuing from sc,
        // because the name table sits between the roads and the labels.
        sc = findLabelOffset(data);
        parseLabels(data, sc, tile, dx, dy);
        return tile;
    }

    private static void parseLabels(byte[] data, int sc, GridTile tile, int dx, int dy) {
        if (sc >= data.length) {
            return;
        }
        // Label layout: a width byte and a count byte, then for each label two values of that
        // width, a one-byte index and a length-prefixed UTF-8 name.
        byte w = data[sc++];
        int total = data[sc++];
        tile.labels = new RecordEntry[total];
        int i = 0;
        while (i < total) {
            tile.labels[i] = new RecordEntry();
            tile.labels[i].size = readValue(data, sc, w) + dx;
            sc += w;
            tile.labels[i].flags = readValue(data, sc, w) + dy;
            sc += w;
            tile.labels[i].index = readValue(data, sc, 1);
            sc += 1;
            int nameLen = data[sc++];
            try {
                tile.labels[i].name = new String(data, sc, nameLen, "UTF-8");
                sc += nameLen;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            i++;
        }
    }

    private static int findLabelOffset(byte[] data) {
        int sc = headerEnd(data);
        int numNames = data[sc++];
        int nameIdx = 0;
        while (nameIdx < numNames) {
            int nameLen = data[sc++];
            sc += nameLen;
            nameIdx++;
        }
        return sc;
    }

    private static int headerEnd(byte[] data) {
        int sc = 0;
        int version = data[sc++];
        int numRoads = data[sc++];
        int r = 0;
        while (r < numRoads) {
            // Five fixed bytes per road (type, a skipped byte, two skipped bytes, name index)
            // match what parseRoad reads before the pair count.
            sc += 5;
            int numPairs = data[sc++];
            // Each vertex holds two values of version bytes each. For example, version 2 with 3
            // pairs skips 12 bytes.
            int segs = version * numPairs * 2;
            sc += segs;
            r++;
        }
        return sc;
    }

    private static Vector readNames(byte[] data) {
        int sc = headerEnd(data);
        int numNames = data[sc++];
        Vector names = new Vector(numNames);
        int nameIdx = 0;
        while (nameIdx < numNames) {
            int nameLen = data[sc++];
            try {
                String name = new String(data, sc, nameLen, "UTF-8");
                names.addElement(name);
                sc += nameLen;
            } catch (UnsupportedEncodingException uex) {
                uex.printStackTrace();
            }
            nameIdx++;
        }
        return names;
    }

    private static int parseRoad(byte[] data, int sc, MenuEntry road, Vector names, int version, int dx, int dy) {
        road.type = data[sc++];
        sc++;
        sc += 2;
        byte nameIx = data[sc++];
        // Index -1 means the road has no name. An index past the end of the table also leaves the
        // label null.
        if (nameIx != -1 && nameIx < names.size()) {
            road.label = (String) names.elementAt(nameIx);
        }
        byte numPairs = data[sc++];
        road.children = new Vector(numPairs);
        int p = 0;
        while (p < numPairs) {
            // Vertices are stored as int[2] elements of children, already offset by dx and dy.
            Object vertex = readPair(data, sc, version, dx, dy);
            road.children.addElement(vertex);
            sc += version * 2;
            p++;
        }
        return sc;
    }
}
