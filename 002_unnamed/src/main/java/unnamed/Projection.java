/*
 * Projects map points to screen pixels and converts between screen pixels and tile cells, all
 * through shared static state. projectPointTo picks one of three routes. When ready is false, it
 * uses a flat zoom-scaled mapping or a tile mapping shifted by counter, and always succeeds. When
 * ready is true, it rotates the point through state.transform and then scales it directly or
 * applies a perspective divide using tracker. Every route except the tile one then centres the
 * result on the screen. toCell and fromCell are inverses of each other, apart from the low bits
 * that the zoom shift discards.
 */
package unnamed;

/**
 * Projects map points to screen coordinates using the shared
 * {@link MapTransform}, the {@link Offset} perspective state and the
 * zoom tables held here as static fields.
 */
public final class Projection {

    /**
     * In the 3D route, true selects the direct scaling by scaleWeights/scaleLevels instead of the
     * perspective divide through tracker.
     */
    public static boolean enabled = false;

    /**
     * Index into scaleLevels and scaleWeights, so it must stay within 0–14; the tile route also
     * uses it as a right-shift count.
     */
    public static int counter = 0;

    public static MapTransform state = new MapTransform();

    /**
     * Its scrollX and scrollY are recomputed only when dirty is set, so changing offsetX or
     * offsetY needs dirty set as well.
     */
    public static Offset tracker = new Offset();

    static {
        // Constructing Counters once here runs its setup before any projection reads
        // Counters.pendingCount or errorCount.
        new Counters();
    }

    public static int[] scaleLevels = {
        100,
        200,
        400,
        800,
        1600,
        3200,
        6400,
        12800,
        25600,
        51200,
        102400,
        204800,
        409600,
        819200,
        1638400
    };

    public static int[] scaleWeights = {
        100,
        100,
        100,
        100,
        100,
        100,
        100,
        100,
        100,
        100,
        100,
        100,
        100,
        100,
        100
    };

    public static int[] scaleLimits = { 100, 200, 400, 800, 1600, 3200, 6400,
        12800, 25600, 51200, 102400, 204800, 409600, 819200, 1638400 };

    public static int[] limitWeights = { 100, 100, 100, 100, 100, 100, 100,
        100, 100, 100, 100, 100, 100, 100, 100 };

    public static int[] sizeLevels = { 64, 128, 256, 512, 1024, 2048, 4096,
        8192, 16384, 32768, 65536, 131072, 262114, 524288, 1048576, 2097152 };

    public static int[] sizeWeights = { 64, 64, 64, 64, 64, 64, 64, 64,
        64, 64, 64, 64, 64, 64, 64, 64 };

    /**
     * True sends projectPointTo down the 3D rotation route; false sends it down the flat or tile
     * route.
     */
    public static boolean ready = true;

    /**
     * Example: point {60,50}, zoom 2, margin 100, edge 80, tileX 1000, tileY 2000 gives col 10 and
     * row 10, so out = {1040, 2040}; the row feeds out[0] and the column feeds out[1].
     */
    public static void toCell(int[] point, int zoom, int margin,
            int edge, int[] out) {
        int col = point[0] - (margin >> 1);
        int row = point[1] - (edge >> 1);
        int y = (col << zoom) + state.tileY;
        out[0] = (row << zoom) + state.tileX;
        out[1] = y;
    }

    public static void fromCell(int[] cell, int zoom, int margin,
            int edge, int[] out) {
        // Undoes toCell: {1040,2040} gives x = y = 40, shifted down to 10, plus the half margins,
        // giving {60,50}.
        int x = cell[1] - state.tileY;
        int y = cell[0] - state.tileX;
        int col = (x >> zoom) + (margin >> 1);
        int row = (y >> zoom) + (edge >> 1);
        out[0] = col;
        out[1] = row;
    }

    public static boolean projectPointTo(final int[] p, int depth,
            final int[] out) {

        if (!ready) {
            if (!RenderSettings.enabled) {
                // Flat projection scaled by the current zoom level.
                int dx = p[1] - (int) state.mapY;
                int dy = p[0] - (int) state.mapX;

                int scaleX = (int) MapTransform.fromFixed(RenderSettings.defaultDelay
                        * state.scaleFactor);
                int scaleY = RenderSettings.defaultDelay;

                int rx = dx * scaleX / scaleLevels[counter];
                int ry = dy * scaleY / scaleLevels[counter];

                int halfW = Offset.defaultWidth >> 1;
                int halfH = Offset.defaultHeight >> 1;

                out[0] = Counters.pendingCount + halfW + rx;
                out[1] = Counters.errorCount + halfH - ry;
            } else {
                // Tile projection: offsets shifted down by the zoom level.
                int dy = MercatorMath.longitudeToX(p[1]) - state.tileY;
                int dx = MercatorMath.latitudeToY(p[0]) - state.tileX;

                int flatX = (dy >> counter) + (Offset.defaultWidth >> 1);
                int flatY = (dx >> counter) + (Offset.defaultHeight >> 1);

                out[0] = flatX;
                out[1] = flatY;
            }
            return true;
        }

        out[0] = (int) (MapTransform.fromFixed(p[1] * state.scaleFactor)
                - state.screenX);
        out[1] = (int) ((p[0] - state.screenY));
        out[2] = depth;

        // Row vector times matrix: rotated[j] is the sum over k of out[k] * transform[k][j].
        int[] rotated = new int[3];
        for (int j = 0; j < 3; j++) {
            int val = 0;
            for (int k = 0; k < 3; k++) {
                val += out[k] * state.transform[k][j];
            }
            rotated[j] = val;
        }

        final int scale = state.scale << 13;
        rotated[2] -= scale;
        for (int i = 0; i < 3; i++) {
            rotated[i] = (int) MapTransform.fromFixed(rotated[i]);
        }

        if (enabled) {
            int rx = rotated[0] * scaleWeights[counter] / scaleLevels[counter];
            int ry = rotated[1] * scaleWeights[counter] / scaleLevels[counter];
            out[0] = rx;
            out[1] = ry;
        } else {
            final Offset T = tracker;
            if (T.dirty) {
                // Half the screen size times the tangent of each offset angle, cached on the
                // tracker until it is marked dirty again.
                T.scrollX = (Offset.defaultWidth *
                                MapTransform.sine(T.offsetX)) /
                        MapTransform.cosine(T.offsetX) / 2;
                T.scrollY = (Offset.defaultHeight *
                                MapTransform.sine(T.offsetY)) /
                        MapTransform.cosine(T.offsetY) / 2;
                T.dirty = false;
            }

            // Points with a non-negative depth are not in front of the viewer; out keeps partial
            // values, and projectPoint returns null for them.
            if (rotated[2] >= 0) {
                return false;
            }

            out[0] = ((-T.scrollX * rotated[0]) / rotated[2]);
            out[1] = ((-T.scrollY * rotated[1]) / rotated[2]);
            out[2] = -rotated[2];
        }

        if (out != null) {
            int halfW = Offset.defaultWidth >> 1;
            int halfH = Offset.defaultHeight >> 1;
            // Adds the Counters offsets and the screen centre; y is subtracted, so larger values
            // move up the screen.
            out[0] = Counters.pendingCount + halfW + out[0];
            out[1] = Counters.errorCount + halfH - out[1];
        }

        return true;
    }

    /**
     * Allocates a new three-element result each call; use projectPointTo with a reused array to
     * avoid that allocation.
     */
    public static int[] projectPoint(final int[] p, int depth) {
        int[] out = new int[3];
        boolean ok = projectPointTo(p, depth, out);
        return ok ? out : null;
    }
}
