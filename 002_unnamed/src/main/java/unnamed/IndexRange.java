/*
 * Turns a list of per-row column spans into a flat array of tile keys, row by row, using either
 * Mercator or grid keys.
 */
package unnamed;

import java.util.Vector;

public final class IndexRange {
    public int[][] ranges;
    public int startIndex;
    public int count;
    public int zoom;
    private int precision;
    public boolean geodetic = false;

    /**
     * Each element is an int[3]; only the first element's [0] is read, as the first row index, and
     * element i supplies columns [1] to [2] inclusive of row startIndex + i. Example: {7,2,4} then
     * {0,3,3} gives rows 7 and 8 and count 4.
     */
    public IndexRange(Vector vector, int zoom, int precision) {
        this.precision = precision;
        this.zoom = zoom;
        count = 0;
        startIndex = 0;
        ranges = new int[vector.size()][2];
        for (int i = 0; i < vector.size(); i++) {
            int[] range = (int[]) vector.elementAt(i);
            if (i == 0) startIndex = range[0];
            ranges[i][0] = range[1];
            ranges[i][1] = range[2];
            count += range[2] - range[1] + 1;
        }
    }

    public final long[] toValues() {
        long[] values = new long[count];
        int counter = 0;
        for (int row = 0; row < ranges.length; row++) {
            for (int col = ranges[row][0]; col <= ranges[row][1]; col++) {
                values[counter++] = geodetic
                        ? MercatorMath.packTileKey(col, startIndex + row)
                        : GridTile.keyFromIndex(col, startIndex + row, precision);
            }
        }
        return values;
    }
}
