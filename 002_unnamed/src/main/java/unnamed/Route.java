/*
 * Holds a route's header values and its ordered segments, which parse decodes from a TxNode whose
 * first value must be 2. register applies configuration to each segment, then fills the suffix-sum
 * offsets that isValid checks and the gaps between neighbouring segments. The PathSet accessors
 * map onto header fields: id returns totalLength, startTime returns timestampMillis, tileX returns
 * timestamp and tileY returns turnCount.
 */
package unnamed;

// 导航过程中的路线信息
public final class Route implements PathSet {

    /**
     * Ordered from start to end of the route; null until parse runs, and getSatellite and
     * getSatelliteCount treat null as empty.
     */
    public PathRun[] segments;

    public int totalLength;
    public long timestampMillis;
    public int timestamp;
    public int turnCount;
    public int cost;

    public final PathRun getSatellite(int index) {
        if (segments == null) {
            return null;
        }
        return segments[index];
    }

    public final int getSatelliteCount() {
        if (segments == null) {
            return 0;
        }
        return segments.length;
    }

    public final int id() {
        return totalLength;
    }

    public final long startTime() {
        return timestampMillis;
    }

    public final int tileX() {
        return timestamp;
    }

    public final int tileY() {
        return turnCount;
    }

    public final int maxOffset() {
        return cost;
    }

    public final void register(AppConfig2 cfg) {
        int tail = 0;
        int i = 0;
        while (i < segments.length) {
            segments[i].applyUpdate(cfg, i == segments.length - 1);
            i++;
        }
        // Offsets are suffix sums taken from the end. Lengths 100, 50, 30 give offsets 180, 80,
        // 30, so the last offset equals its own length.
        i = segments.length - 1;
        while (i >= 0) {
            tail += segments[i].totalLength;
            segments[i].offset = tail;
            i--;
        }
        // The loop starts at 1 because each gap compares a segment with its predecessor; the gap
        // of segment 0 is left as it was.
        i = 1;
        while (i < segments.length) {
            segments[i].gap = computeSpacing(segments[i], segments[i - 1]);
            i++;
        }
        cost = cfg.ids[21];
    }

    /**
     * Returns the index just before the first unapplied segment at or after from, or the last
     * index when all of them are applied. An unapplied segment at from 0 gives -1.
     */
    public final int findBreak(int from) {
        if (segments == null) {
            return -1;
        }
        int i = from;
        while (i < segments.length) {
            if (!segments[i].applied) {
                return i - 1;
            }
            i++;
        }
        return segments.length - 1;
    }

    public static Route parse(TxNode list) {
        if (null == list || 2 != (int) list.getValue(0)) {
            return null;
        }
        Route route = new Route();
        route.totalLength = (int) list.getValue(1);
        route.timestampMillis = list.getValue(2);
        route.timestamp = (int) list.getValue(3);
        route.turnCount = (int) list.getValue(4);
        int count = list.getChildCount();
        route.segments = new PathRun[count];
        int i = 0;
        while (i < count) {
            route.segments[i] = PathRun.parse(list.getChild(i));
            i++;
        }
        return route;
    }

    /**
     * True when the last segment's offset equals its own length, which register sets; an empty
     * segments array throws.
     */
    public final boolean isValid() {
        PathRun last = segments[segments.length - 1];
        if (last.offset == last.totalLength) {
            return true;
        }
        return false;
    }

    private static int computeSpacing(PathRun next, PathRun prev) {
        byte nk = next.kind;
        byte pk = prev.kind;
        AppConfig2 cfg = AppConfig2.getInstance();
        int[] tb = cfg.ids;
        // The checks run in order and the first match wins. Two consecutive segments whose kinds
        // are both 1 or 2 get a gap of 0.
        if (pk == 1 || pk == 2) {
            if (nk == 1 || nk == 2) {
                return 0;
            }
        }
        if (nk == 3 && prev.turnType == 4) {
            return next.totalLength + 1;
        }
        // Example with ids[11] = 500, ids[16] = 300 and ids[17] = 200: a segment 400 long fails
        // the first length test, passes the second and gets 100.
        if (next.totalLength > tb[11]) {
            return tb[16] / 3;
        }
        if (next.totalLength > tb[16]) {
            return tb[17] / 2;
        }
        return 0;
    }
}
