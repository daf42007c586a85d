/*
 * Matches incoming GPS readings against a set of route paths and reports each match to a NavView.
 * start installs the paths, builds a RouteSearcher and gathers nearby grid tiles. runLoop then
 * polls readings, spaces out requests, searches the paths and hands results to the view until a
 * stop condition yields a status byte. pollNext and collectCandidates keep state across calls: the
 * last accepted reading, a consecutive-failure count, and the tile vector whose centres define the
 * bounds.
 */
package unnamed;

import java.util.Vector;

public final class RoutePlanner {

    public NavView listener;
    private GpsFix current;
    public boolean running;
    private int failureCount;
    private GpsFix lastRecord;
    private long lastRequestTime;
    private Vector candidates;
    public int lastStamp = 0;
    public RouteSearcher matcher;
    public Result routeResult;
    public HitTester cache;
    public long[] bounds;
    public GpsReceiver dataSource;
    public PathSet[] providers;
    public TileManager gridIndex;

    /**
     * The number of consecutive polls without a newer reading that pollNext allows before it
     * returns null.
     */
    public static int maxFailures = 30;

    public RoutePlanner(NavView v, GpsReceiver ds) {
        listener = v;
        dataSource = ds;
        int[] radiiMeters = {20, 40, 60};
        cache = new HitTester(radiiMeters);
    }

    public final void start(PathSet[] paths, int offset) {
        if (paths == null || paths.length <= 0) {
            return;
        }
        setProviders(paths, offset);
        // Uses the palette array on AppConfig2, which LoginScreen.applyConfig fills from the saved
        // rules.
        matcher = new RouteSearcher(AppConfig2.getInstance().palette);
        failureCount = 0;
        current = pollNext();
        if (current != null) {
            // The vector is cleared first because collectCandidates keeps returning its cached
            // vector once that holds nine or more tiles.
            clearCandidates();
            candidates = collectCandidates(current.latitude, current.longitude, 10);
        }
    }

    private void setProviders(PathSet[] paths, int from) {
        providers = paths;
    }

    /**
     * Returns 2 when no reading is available. Returns 1 when the reading lies outside the bounds
     * or collides with candidate tiles; inside the loop, a collision counts only after three in a
     * row. Returns 0 after three consecutive failed matches, and 5 once running is cleared.
     * Exceptions inside the loop are swallowed and the loop goes on.
     */
    public final byte runLoop() {
        // Reset so that the first search in this run receives null, and a fresh Result is created
        // after it.
        routeResult = null;
        GpsFix gps = pollNext();
        if (gps == null) {
            return 2;
        }
        boolean outside = HitTester.isOutside(gps.latitude, gps.longitude, bounds);
        if (outside) {
            return 1;
        }
        boolean near = cache.collides(gps, candidates);
        if (near) {
            return 1;
        }
        current = gps;
        int noCover = 0;
        int wrongWay = 0;
        running = true;
        lastRequestTime = 0;
        while (running) {
            try {
                byte code;
                candidates = collectCandidates(current.latitude, current.longitude, 10);
                // Keeps successive requests at least RouteTracker.screenWidth milliseconds
                // apart; the first pass does not wait.
                if (lastRequestTime != 0) {
                    long now = System.currentTimeMillis();
                    long elapsed = now - lastRequestTime;
                    long pause = 0;
                    if (elapsed < RouteTracker.screenWidth) {
                        pause = RouteTracker.screenWidth - elapsed;
                    }
                    ByteUtil.sleep(pause);
                }
                gps = pollNext();
                lastRequestTime = System.currentTimeMillis();
                if (gps == null) {
                    listener.hideView();
                    continue;
                }
                listener.showView();
                current = gps;
                int matched = matcher.search(gps, providers, routeResult, false, true, true);
                if (routeResult == null) {
                    routeResult = new Result();
                }
                handleResult(gps, routeResult);
                // wrongWay counts consecutive zero matches: results 0, 0, 1 reset it, while 0, 0,
                // 0 end the loop with code 0.
                if (matched == 0) {
                    wrongWay++;
                    if (wrongWay >= 3) {
                        wrongWay = 0;
                        code = 0;
                    } else {
                        continue;
                    }
                } else {
                    wrongWay = 0;
                    byte status = 0;
                    outside = HitTester.isOutside(gps.latitude, gps.longitude, bounds);
                    if (outside) {
                        status = 1;
                    } else {
                        boolean near2 = cache.collides(gps, candidates);
                        // A collision must repeat three times in a row before 1 is reported; the
                        // first two only retry.
                        if (near2) {
                            noCover++;
                            if (noCover >= 3) {
                                noCover = 0;
                                status = 1;
                            } else {
                                continue;
                            }
                        } else {
                            // The normal case keeps the matcher's result, clears the collision
                            // streak and keeps looping.
                            routeResult.copyFrom(matcher.result);
                            noCover = 0;
                            continue;
                        }
                    }
                    code = status;
                }
                return code;
            } catch (Throwable ignore) {
            }
        }
        int code2 = 5;
        return (byte) code2;
    }

    private Vector collectCandidates(long lon, long lat, int range) {
        // The padding is half the level-0 tile edge, 256 / 2 = 128, added around the tile centres.
        int radius = GridTile.scales[0] / 2;
        if (candidates != null && candidates.size() >= 9) {
            return candidates;
        }
        // Without a grid index, the cached vector is returned as it is and the bounds stay
        // unchanged.
        if (gridIndex != null) {
            candidates = gridIndex.getTiles(lon, lat);
            long minX = Long.MAX_VALUE;
            long maxX = Long.MIN_VALUE;
            long minY = Long.MAX_VALUE;
            long maxY = Long.MIN_VALUE;
            if (candidates != null) {
                int i = 0;
                while (i < candidates.size()) {
                    GridTile tile = (GridTile) candidates.elementAt(i);
                    if (tile != null) {
                        long cx = GridTile.centerXAtLevel(tile.key, tile.level);
                        if (minX > cx) {
                            minX = cx;
                        }
                        if (maxX < cx) {
                            maxX = cx;
                        }
                        long cy = GridTile.centerYAtLevel(tile.key, tile.level);
                        if (minY > cy) {
                            minY = cy;
                        }
                        if (maxY < cy) {
                            maxY = cy;
                        }
                    }
                    i++;
                }
            }
            // Bounds are the minimum and maximum tile centres widened by the radius, stored in the
            // order minX, maxX, minY, maxY. For example, centres spanning x from 1000 to 1512 give
            // bounds[0] = 872 and bounds[1] = 1640.
            minX -= radius;
            maxX += radius;
            minY -= radius;
            maxY += radius;
            if (bounds == null) {
                bounds = new long[4];
            }
            bounds[0] = minX;
            bounds[1] = maxX;
            bounds[2] = minY;
            bounds[3] = maxY;
        }
        return candidates;
    }

    private void clearCandidates() {
        candidates = null;
    }

    private void handleResult(GpsFix gps, Result routeResult) {
        // Before any result, the view gets the quality of the last accepted reading, or -1 after a
        // stale or empty poll.
        listener.setScroll(lastStamp);
        boolean done = false;
        if (gps != null) {
            done = applyCached(gps);
        }
        if (!done) {
            listener.onResult(gps, routeResult);
        }
    }

    /**
     * Re-matches only the matcher's best segment. It delivers matcher.result and returns true when
     * that hit is in range, otherwise it returns false so handleResult reports routeResult
     * instead.
     */
    private boolean applyCached(GpsFix gps) {
        RouteSearcher m = matcher;
        PathRun route = m.bestRun;
        if (route == null) {
            return false;
        }
        int segIndex = m.bestSegY;
        Polyline seg = route.segments[segIndex];
        if (seg == null) {
            return false;
        }
        int[] indices = route.getSegmentLengths(segIndex);
        int segLen = route.longitudeScale();
        m.matchEdge(seg, indices, gps, segLen);
        if (!m.bestHitInRange) {
            return false;
        }
        listener.onResult(gps, m.result);
        return true;
    }

    /**
     * Takes at most one entry, and a reading counts as new only if its fixTime is later than the
     * last accepted one. The last accepted reading is returned even when stale, so readings at
     * times 10, 10, 10 all return the time-10 reading. It returns null once misses in a row exceed
     * maxFailures, or while no reading has ever been accepted.
     */
    private GpsFix pollNext() {
        GpsFix fix;
        int max = 1;
        Vector fixes = dataSource.getEntries(max);
        if (fixes.size() > 0) {
            fix = (GpsFix) fixes.firstElement();
            if (lastRecord == null || fix.fixTime - lastRecord.fixTime > 0) {
                lastStamp = fix.quality;
                lastRecord = fix;
                failureCount = 0;
            } else {
                lastStamp = -1;
                failureCount++;
            }
        } else {
            lastStamp = -1;
            failureCount++;
        }
        if (failureCount > maxFailures) {
            return null;
        }
        fix = lastRecord;
        return fix;
    }
}
