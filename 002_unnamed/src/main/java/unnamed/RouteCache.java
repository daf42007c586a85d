/*
 * Prefetches map tiles along a route ahead of the current position. updatePosition walks the route
 * from the last scan point, turns stretches of road into padded areas and queues the tiles they
 * cover per zoom level; once enough are queued, or the route end is reached, it hands the lists to
 * a worker thread started by the singleton's constructor. That thread sends the requests to
 * TileManager in batches and requeues unavailable tiles until none remain or a newer route or
 * batch replaces them. Cursors, route and readyLists are shared with the thread under lock.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class RouteCache
        implements Runnable {
    public static int BATCH_SIZE;
    /**
     * Longest wait in milliseconds after each batch; a new hand-over wakes the worker early
     * through notify.
     */
    public static int PAUSE_MILLIS;
    private static RouteCache instance;
    /**
     * Guards the cursors, route and readyLists shared by updatePosition, setRoute and the worker,
     * and is the monitor the worker waits on.
     */
    private Object lock;
    private PathSet route;
    /**
     * Positions are (list, ring, point) triples: run index in PathSet, segment index in that run,
     * point index in that polyline, compared in that order. work is where collectSegments starts,
     * scan where it stopped, candidate the point where the queued total passed the threshold, and
     * ready the point the caller must reach before collecting again.
     */
    private int workList;
    private int workRing;
    private int workPoint;
    private int readyList;
    private int readyRing;
    private int readyPoint;
    private int candidateList;
    private int candidateRing;
    private int candidatePoint;
    private int scanList;
    private int scanRing;
    private int scanPoint;
    /**
     * Tiles queued since the last hand-over; zero means updatePosition allocates fresh lists.
     */
    private int addedCount;
    /**
     * pendingLists and seenLists are indexed by zoom level and hold queued TxNode requests and
     * tile keys already queued; readyLists is the batch handed to the worker.
     */
    private Vector[] pendingLists;
    private Hashtable[] seenLists;
    private Vector[] readyLists;
    public int[][] corners;

    public static RouteCache getInstance() {
        return instance;
    }

    private RouteCache() {
        lock = new Object();
        workList = 0;
        workRing = 0;
        workPoint = 0;
        readyList = 0;
        readyRing = 0;
        readyPoint = 0;
        candidateList = 0;
        candidateRing = 0;
        candidatePoint = 0;
        scanList = 0;
        scanRing = 0;
        scanPoint = 0;
        addedCount = 0;
        corners = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
        Thread thread;
        (thread = new Thread(this)).start();
    }

    // Marks the first point lying more than 100 units along the route as both the ready and the scan position.
    private void resetState() {
        int distance = 0;
        int list = 0;
        PathRun run;

        runs:
        while (list < route.getSatelliteCount() && (run = route.getSatellite(list)) != null && run.segments != null && run.segments[0] != null) {
            int ring = 0;
            while (true) {
                if (ring < run.segments.length) {
                    Polyline polyline;
                    if ((polyline = run.segments[ring]) == null) {
                        ++ring;
                        continue;
                    }

                    int length = polyline.pointCount();
                    int point = 0;
                    while (point < length - 1) {
                        // Zero-length segments add nothing; for lengths 60 then 50 the total
                        // reaches 110 at point 1, so ready and scan become point 2.
                        if (polyline.getX(point) == polyline.getX(point + 1) && polyline.getY(point) == polyline.getY(point + 1)
                                || (distance += ByteUtil.vectorLength(polyline.getX(point) - polyline.getX(point + 1), polyline.getY(point) - polyline.getY(point + 1))) <= 100) {
                            ++point;
                            continue;
                        }

                        readyList = list;
                        scanList = list;
                        readyRing = ring;
                        scanRing = ring;
                        scanPoint = readyPoint = point + 1;
                        return;
                    }

                    if (point == length - 1) {
                        ++ring;
                        continue;
                    }
                }

                // A polyline with no points falls through here and ends the whole walk, as does an
                // unusable run in the outer condition.
                if (ring != run.segments.length) {
                    break;
                }

                ++list;
                continue runs;
            }

            break;
        }

        // If the walk never passed 100 units, both positions are the start of the run where it
        // ended, which lies past the last run when every run was walked.
        scanList = list;
        readyList = list;
        scanRing = 0;
        readyRing = 0;
        scanPoint = 0;
        readyPoint = 0;
    }

    /**
     * Queues tiles from the work position, stopping once this call has queued more than maxAdded
     * and marking the candidate when the batch total first passes readyThreshold; afterwards scan
     * holds where to continue.
     */
    private void collectSegments(int maxAdded, int readyThreshold) {
        System.currentTimeMillis();
        // If the total was already past the threshold, the candidate found earlier is kept.
        boolean candidateSet = addedCount > readyThreshold;
        int added = 0;
        Hashtable[] seen = seenLists;
        Vector[] pending = pendingLists;
        int list = workList;
        // The scan starts from the work position; an unusable run there ends the scan at once.
        PathRun workRun = route.getSatellite(workList);
        int x = 0;
        int y = 0;
        if (workRun != null && workRun.segments != null && workRun.segments[0] != null) {
            x = workRun.segments[workRing].getX(workPoint);
            y = workRun.segments[workRing].getY(workPoint);
        }
        int distance = 0;

        while (list < route.getSatelliteCount()) {
            PathRun run;
            if ((run = route.getSatellite(list)) != null && run.segments != null && run.segments[0] != null) {
                int ring;
                for (ring = list == workList ? workRing : 0; ring < run.segments.length; ++ring) {
                    Polyline polyline;
                    if ((polyline = run.segments[ring]) != null) {
                        int point = 0;
                        if (list == workList && ring == workRing) {
                            point = workPoint;
                        }

                        byte roadType = polyline.kind;
                        int count = polyline.pointCount();

                        for (; point < count - 1; ++point) {
                            if (polyline.getX(point) != polyline.getX(point + 1) || polyline.getY(point) != polyline.getY(point + 1)) {
                                int level = StyleTable.getZoomStep(roadType);
                                int halfWidth = StyleTable.getBaseX(roadType);
                                int startPad = StyleTable.getBaseZ(roadType);
                                int endPad = StyleTable.getBaseY(roadType);
                                // Samples every 100 accumulated units and at the last segment of
                                // each polyline; with segment lengths 40 and 70 the sample falls
                                // at the end of the second, and the area spans from the previous
                                // sample, first the work point, to there.
                                if ((distance += ByteUtil.vectorLength(polyline.getX(point) - polyline.getX(point + 1), polyline.getY(point) - polyline.getY(point + 1))) >= 100
                                        || point == count - 2) {
                                    distance = 0;
                                    int[][] area = computeCorners(halfWidth, startPad, endPad, x, y, polyline.getX(point + 1), polyline.getY(point + 1));
                                    x = polyline.getX(point + 1);
                                    y = polyline.getY(point + 1);
                                    IndexRange range;
                                    // Each road type has its own zoom level, half-width and end
                                    // padding from StyleTable; the area becomes tile keys at that
                                    // level.
                                    long[] tiles = (range = Outline.buildSpans(area, level, GridTile.scales[level], false)).toValues();

                                    for (int tileIndex = 0; tileIndex < tiles.length; ++tileIndex) {
                                        Long key = new Long(tiles[tileIndex]);
                                        // A tile is queued at most once per batch and level, and
                                        // only when shouldRequest returns false for it;
                                        // drainPending reads value 1 of the TxNode back as the
                                        // tile key.
                                        if (!seen[level].contains(key)
                                                && !TileManager.instance.shouldRequest(tiles[tileIndex], level, 1235)) {
                                            seen[level].put(key, key);
                                            TxNode request;
                                            (request = new TxNode()).setValue(1235L);
                                            request.setValue(tiles[tileIndex]);
                                            request.setValue((long) level);
                                            pending[level].addElement(request);
                                            ++added;
                                        }
                                    }

                                    if (addedCount + added > readyThreshold && !candidateSet) {
                                        candidateList = list;
                                        candidateRing = ring;
                                        candidatePoint = point + 1;
                                        candidateSet = true;
                                    }

                                    // The next point becomes the scan position; the breaks below
                                    // then unwind the ring and run loops, because point and ring
                                    // are not at their ends.
                                    if (added > maxAdded) {
                                        scanList = list;
                                        scanRing = ring;
                                        scanPoint = point + 1;
                                        break;
                                    }
                                }
                            }
                        }

                        if (point != count - 1) {
                            break;
                        }
                    }
                }

                if (ring != run.segments.length) {
                    break;
                }

                ++list;
                continue;
            }

            // Reached only for an unusable run: scan stops at its start, and so does the candidate
            // if none was set.
            scanList = list;
            scanRing = 0;
            scanPoint = 0;
            if (!candidateSet) {
                candidateList = list;
                candidateRing = 0;
                candidatePoint = 0;
            }

            break;
        }

        if (list == route.getSatelliteCount()) {
            scanList = list;
            candidateList = list;
            scanRing = 0;
            candidateRing = 0;
            scanPoint = 0;
            candidatePoint = 0;
        }

        addedCount += added;
    }

    // Builds the quadrilateral around the segment, extended at both ends and widened to each side.
    private int[][] computeCorners(int halfWidth, int startPad, int endPad, int x1, int y1, int x2, int y2) {
        int length;
        // With a length of 100 from (0,0) to (100,0), startPad 10, endPad 20 and halfWidth 5:
        // start (-10,0), end (120,0), extended length 130, offsets 5 and 0, corners (120,5),
        // (120,-5), (-10,-5), (-10,5). A zero length returns the previous corners unchanged.
        if ((length = ByteUtil.vectorLength(x1 - x2, y1 - y2)) > 0) {
            int startY = y1 + (y1 - y2) * startPad / length;
            int startX = x1 + (x1 - x2) * startPad / length;
            int endY = y2 + (y2 - y1) * endPad / length;
            int endX = x2 + (x2 - x1) * endPad / length;
            int extendedLength;
            if ((extendedLength = ByteUtil.vectorLength(endX - startX, endY - startY)) > 0) {
                int offsetY = halfWidth * (endX - startX) / extendedLength;
                int offsetX = halfWidth * (endY - startY) / extendedLength;
                corners[0][1] = endY + offsetY;
                corners[0][0] = endX - offsetX;
                corners[1][1] = endY - offsetY;
                corners[1][0] = endX + offsetX;
                corners[2][1] = startY - offsetY;
                corners[2][0] = startX + offsetX;
                corners[3][1] = startY + offsetY;
                corners[3][0] = startX - offsetX;
            }
        }

        return corners;
    }

    /**
     * Clearing addedCount makes the next updatePosition allocate fresh lists; replacing route also
     * makes the worker drop its batch, since it compares route by identity.
     */
    public final void setRoute(PathSet route) {
        synchronized (lock) {
            readyList = workList = 0;
            readyRing = workRing = 0;
            readyPoint = workPoint = 0;
            this.route = route;
            addedCount = 0;
            if (route != null) {
                resetState();
            }
        }

    }

    public final void updatePosition(PathSet route, int list, int ring, int point) {
        synchronized (lock) {
            // Acts only when the position is at or past ready. If it is still before scan,
            // collection resumes from scan; otherwise scan jumps forward to the position.
            if (list > readyList || list == readyList && ring > readyRing || list == readyList && ring == readyRing && point >= readyPoint) {
                if ((list <= scanList) && ((list != scanList) || (ring <= scanRing)) && ((list != scanList) || (ring != scanRing) || (point < scanPoint))) {
                    workList = scanList;
                    workRing = scanRing;
                    workPoint = scanPoint;
                } else {
                    scanList = list;
                    scanRing = ring;
                    scanPoint = point;
                    workList = scanList;
                    workRing = scanRing;
                    workPoint = scanPoint;
                }

                this.route = route;
                if (addedCount == 0) {
                    pendingLists = new Vector[GridTile.scales.length];
                    seenLists = new Hashtable[GridTile.scales.length];

                    for (int i = 0; i < GridTile.scales.length; ++i) {
                        pendingLists[i] = new Vector();
                        seenLists[i] = new Hashtable();
                    }
                }

                // Each call stops after the sample that takes it past 25 new tiles; the candidate
                // is marked once the batch passes 50.
                collectSegments(25, 50);
                // Hands the batch over after more than 100 tiles or at the route end; ready moves
                // to the candidate so later calls wait until the position gets there, and clearing
                // addedCount keeps the next batch out of the lists the worker now owns.
                if (addedCount > 100 || scanList == route.getSatelliteCount()) {
                    readyList = candidateList;
                    readyRing = candidateRing;
                    readyPoint = candidatePoint;
                    addedCount = 0;
                    readyLists = pendingLists;
                    lock.notify();
                }
            }

        }
    }

    public final void run() {
        do {
            try {
                while (true) {
                    PathSet route;
                    Vector[] readyLists;
                    synchronized (lock) {
                        // Waits until both a route and a batch exist, then works on local copies
                        // outside the lock.
                        if (this.route != null && this.readyLists != null) {
                            route = this.route;
                            readyLists = this.readyLists;
                        } else {
                            try {
                                lock.wait();
                            } catch (Exception e) {
                            }

                            continue;
                        }
                    }

                    if (route != null && readyLists != null) {
                        Vector[] drained = new Vector[readyLists.length];

                        do {
                            if (route != this.route || readyLists != this.readyLists) {
                                break;
                            }
                        } while (drainPending(route, readyLists, drained) != 0);

                        synchronized (lock) {
                            // Clears the fields only if nothing replaced them meanwhile, so a
                            // newer batch is not lost and the loop waits for the next hand-over.
                            if (this.route == route) {
                                this.route = null;
                            }

                            if (this.readyLists == readyLists) {
                                this.readyLists = null;
                            }
                        }
                    }
                }
            } catch (Throwable throwable) {
                // Any failure restarts the loop, after a 5-second pause when
                // ErrorLog.logger.handleError returns false.
                if (!ErrorLog.logger.handleError(throwable)) {
                    ByteUtil.sleep(5000L);
                }
            }
        } while (true);
    }

    // Requests the pending tiles in batches, then requeues those that are still unavailable and returns their count.
    private int drainPending(PathSet baseRoute, Vector[] pending, Vector[] requested) {
        // With BATCH_SIZE 20, 45 pending requests at one level go out as 20, 20 and 5, with a wait
        // after each; a notify ends the wait early, and a replaced route or batch then ends the
        // drain with 0.
        for (int level = 0; level < pending.length; ++level) {
            if (route != baseRoute || readyLists != pending) {
                return 0;
            }

            if (requested[level] == null) {
                requested[level] = new Vector();
            }

            while (pending[level] != null && pending[level].size() > 0 && baseRoute == route && pending == readyLists) {
                long[] values = new long[pending[level].size() < BATCH_SIZE ? pending[level].size() : BATCH_SIZE];

                for (int j = 0; j < values.length; ++j) {
                    TxNode request = (TxNode) pending[level].elementAt(0);
                    values[j] = request.getValue(1);
                    pending[level].removeElementAt(0);
                    requested[level].addElement(request);
                }

                TileManager.instance.enqueueRequests(values, level, 1235);
                synchronized (lock) {
                    if (route == baseRoute && pending == readyLists) {
                        try {
                            lock.wait(PAUSE_MILLIS);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        // Once every level is sent, all requested tiles are checked; a result of 0 tells run that
        // the batch is complete.
        int missing = 0;
        for (int level = 0; level < requested.length; ++level) {
            while (requested[level] != null && requested[level].size() > 0) {
                TxNode request = (TxNode) requested[level].elementAt(0);
                long tile = request.getValue(1);
                if (!TileManager.isTileAvailable(tile, level)) {
                    ++missing;
                    pending[level].addElement(request);
                }

                requested[level].removeElementAt(0);
            }
        }

        return missing;
    }

    static {
        BATCH_SIZE = 20;
        PAUSE_MILLIS = 30000;
        instance = new RouteCache();
    }
}
