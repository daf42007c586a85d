/*
 * Decides whether a GPS fix lies close enough to any road polyline stored in nearby grid tiles.
 * collides drops tiles whose level-0 center is too far from the fix and hands each road of the
 * remaining tiles to segmentHits. That method picks a radius from the thresholds by road type and
 * shifts every segment into coordinates centered on the fix. It clips the segment to a square of
 * that radius with segmentsIntersect and outcode, then measures the distance from the fix to the
 * line through what remains. isOutside is a separate static bounds test.
 */
package unnamed;

import java.util.Vector;

public final class HitTester {
    /**
     * Radii indexed 0 to 2 by road type group; the caller's array is kept by reference, so later
     * changes to it take effect.
     */
    private int[] thresholds;

    public HitTester(int[] thresholds) {
        this.thresholds = thresholds;
    }

    public final boolean collides(GpsFix gpsFix, Vector tiles) {
        // A null tile list is treated as empty and gives false.
        int count = tiles == null ? 0 : tiles.size();
        for (int i = 0; i < count; ++i) {
            GridTile gridTile = (GridTile)tiles.elementAt(i);
            long dx = Math.abs(GridTile.centerXAtLevel(gridTile.key, 0) - gpsFix.latitude);
            long dy = Math.abs(GridTile.centerYAtLevel(gridTile.key, 0) - gpsFix.longitude);
            // Prefilter: a tile is skipped when either axis of the fix differs from its center by
            // half of scales[0] plus 40 or more, or when it has no roads.
            if (dx >= (long)(GridTile.scales[0] / 2 + 40) || dy >= (long)(GridTile.scales[0] / 2 + 40) || gridTile.roads == null) continue;
            for (int j = 0; j < gridTile.roads.length; ++j) {
                if (null == gridTile.roads[j]) continue;
                if (!this.segmentHits(gpsFix, gridTile.roads[j], this.thresholds)) continue;
                return true;
            }
        }
        return false;
    }

    private boolean segmentHits(GpsFix gpsFix, MenuEntry menuEntry, int[] limits) {
        int[] start = new int[2];
        int[] end = new int[2];
        int[] boxMin = new int[2];
        int[] boxMax = new int[2];
        int radius;
        if (null == menuEntry) {
            return false;
        }
        // Types 0, 1, 5 and 6 use limits[0], types 3 and 4 use limits[1] and type 2 uses
        // limits[2]. Any other type never hits, so limits needs three entries once a type 2 road
        // occurs.
        if (menuEntry.type == 0 || menuEntry.type == 1 || menuEntry.type == 5 || menuEntry.type == 6) {
            radius = limits[0];
        } else if (menuEntry.type == 4 || menuEntry.type == 3) {
            radius = limits[1];
        } else {
            if (menuEntry.type != 2) {
                return false;
            }
            radius = limits[2];
        }
        boxMin[0] = -radius;
        boxMin[1] = -radius;
        boxMax[0] = radius;
        boxMax[1] = radius;
        // Each pair of neighbouring int[] points forms one segment; a polyline with fewer than two
        // points never hits.
        for (int i = 0; i < menuEntry.children.size() - 1; ++i) {
            int y1 = ((int[])menuEntry.children.elementAt(i))[1];
            int x1 = ((int[])menuEntry.children.elementAt(i))[0];
            int y2 = ((int[])menuEntry.children.elementAt(i + 1))[1];
            int x2 = ((int[])menuEntry.children.elementAt(i + 1))[0];
            // Index 1 of a point is measured from the fix's longitude and index 0 from its
            // latitude with the sign flipped, which puts the fix at the origin.
            start[0] = y1 - gpsFix.longitude;
            start[1] = gpsFix.latitude - x1;
            end[0] = y2 - gpsFix.longitude;
            end[1] = gpsFix.latitude - x2;
            if (!this.segmentsIntersect(start, end, boxMin, boxMax)) continue;
            int ax = start[0];
            int ay = start[1];
            int bx = end[0];
            int by = end[1];
            // squared distance of the origin from the line through the clipped segment
            int cross = ax * by - bx * ay;
            int crossSquared = cross * cross;
            int lengthSquared = (ax - bx) * (ax - bx) + (ay - by) * (ay - by);
            // Integer division truncates. A zero length means clipping left a single point inside
            // the box, and that counts as a hit. Example: radius 10 and clipped segment (-10,5) to
            // (10,5) give cross -100, squared 10000, length squared 400, and 10000/400 = 25 <=
            // 100, so it hits.
            if (0 == lengthSquared || crossSquared / lengthSquared <= radius * radius) {
                return true;
            }
        }
        return false;
    }

    // clips the segment to the box (Cohen-Sutherland), moving its end points in place
    private boolean segmentsIntersect(int[] start, int[] end, int[] boxMin, int[] boxMax) {
        boolean inside = false;
        int done = 0;
        int startCode = HitTester.outcode(start, boxMin, boxMax);
        int endCode = HitTester.outcode(end, boxMin, boxMax);
        do {
            // Accepts when both ends are inside and rejects when both lie beyond the same edge;
            // otherwise one outside end moves onto the box edge and the test repeats. Example with
            // box ±10: (-20,0)-(20,0) has codes 8 and 4, becomes (-10,0)-(10,0), then both codes
            // are 0 and it returns true.
            if (0 == (startCode | endCode)) {
                done = 1;
                inside = true;
                continue;
            }
            if (0 != (startCode & endCode)) {
                done = 1;
                continue;
            }
            int clippedX;
            int clippedY;
            int code = 0 != startCode ? startCode : endCode;
            if (0 != (code & 1)) {
                // The divisor is never zero here. A shared bit was rejected above, so only one end
                // is beyond this edge and the two ends differ in index 1. The same reasoning holds
                // for each edge below.
                clippedX = start[0] + (end[0] - start[0]) * (boxMax[1] - start[1]) / (end[1] - start[1]);
                clippedY = boxMax[1];
            } else if (0 != (code & 2)) {
                clippedX = start[0] + (end[0] - start[0]) * (boxMin[1] - start[1]) / (end[1] - start[1]);
                clippedY = boxMin[1];
            } else {
                int[] edge;
                if (0 != (code & 4)) {
                    clippedY = start[1] + (end[1] - start[1]) * (boxMax[0] - start[0]) / (end[0] - start[0]);
                    edge = boxMax;
                } else {
                    clippedY = start[1] + (end[1] - start[1]) * (boxMin[0] - start[0]) / (end[0] - start[0]);
                    edge = boxMin;
                }
                clippedX = edge[0];
            }
            // The start point is clipped first while it is outside; only after that is the end
            // point moved.
            if (code == startCode) {
                start[0] = clippedX;
                start[1] = clippedY;
                startCode = HitTester.outcode(start, boxMin, boxMax);
                continue;
            }
            end[0] = clippedX;
            end[1] = clippedY;
            endCode = HitTester.outcode(end, boxMin, boxMax);
        } while (0 == done);
        return inside;
    }

    /**
     * Bits 1 and 2 mark index 1 above or below the box, bits 4 and 8 mark index 0 above or below
     * it. A point lying on an edge gets no bit.
     */
    private static int outcode(int[] point, int[] boxMin, int[] boxMax) {
        int code = 0;
        if (point[1] > boxMax[1]) {
            code |= 1;
        } else if (point[1] < boxMin[1]) {
            code |= 2;
        }
        if (point[0] > boxMax[0]) {
            code |= 4;
        } else if (point[0] < boxMin[0]) {
            code |= 8;
        }
        return code;
    }

    /**
     * Returns false only when the point is strictly inside, with bounds[0] and bounds[1] limiting
     * x and bounds[2] and bounds[3] limiting y. Example with {0,100,0,50}: (100,10) is outside,
     * (99,10) is not. A null bounds array counts as outside.
     */
    public static boolean isOutside(int x, int y, long[] bounds) {
        boolean outside = true;
        if (bounds == null) {
            return true;
        }
        if (x > bounds[0] && x < bounds[1] && y > bounds[2] && y < bounds[3]) {
            outside = false;
        }
        return outside;
    }
}
