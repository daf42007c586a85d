/*
 * Keeps a route-matched position estimate up to date from incoming fixes. advance first keeps path
 * runs loaded ahead of the current run and frees those well behind it. step then either blends the
 * fix into ctx.position through a gain matrix or, with no usable fix, dead-reckons along the
 * route. step returns 0 normally, 1 once offRoute is set or a counter passes
 * RouteTracker.maxRetries, 2 after too many idle ticks, and 3 when RouteTracker reports no
 * recoverable state. reset must run before the first advance, because it creates posDelta,
 * targetVec and velocity.
 */
package unnamed;

public final class PathFollower {
    /**
     * Holds the difference fix minus ctx.position (latitude, longitude, tileX, tileY); it is
     * written in step and read by applyCorrection.
     */
    private GpsFix velocity;
    private RouteTracker config;
    /**
     * The ctx.runIndex seen at the last advance; loading and freeing happen only when runIndex
     * moves past it.
     */
    private int segmentIndex;
    /**
     * Only ever set to false here; when true, applyCorrection treats every fix as nearby and in
     * bounds.
     */
    private boolean forceMatch;

    public int stepCount;
    public int driftCount;
    public int idleCount;
    public int slowCount;
    public int dragCount;
    public int lastDelta;
    public boolean offRoute;
    private int[] posBuffer;
    private int[] posDelta;
    private int[] targetVec;

    public PathFollower(RouteTracker config) {
        this.lastDelta = RouteTracker.screenMargin;
        this.offRoute = false;
        this.posBuffer = new int[2];
        this.forceMatch = false;
        this.config = config;
    }

    public final void reset() {
        this.idleCount = 0;
        this.clear();
        this.posDelta = new int[3];
        this.targetVec = new int[3];
        this.velocity = new GpsFix();
    }

    public final byte advance(GpsFix fix, Result ctx) {
        int i;
        if (this.segmentIndex < ctx.runIndex) {
            int accum = 0;
            PathSet set = ctx.route;
            i = ctx.runIndex + 1;

            // Skips runs already applied after the current one, summing their lengths as the
            // distance loaded ahead.
            while (i < set.getSatelliteCount() && set.getSatellite(i).applied) {
                accum += set.getSatellite(i).totalLength;
                ++i;
            }

            if (accum < 25000 && i < set.getSatelliteCount()) {
                while (accum < 25000 && set.getSatelliteCount() > i) {
                    // Loads runs until at least 25000 lies ahead or the route ends; the second
                    // argument is true only for the last run.
                    set.getSatellite(i).applyUpdate(AppConfig2.getInstance(), i == set.getSatelliteCount() - 1);
                    accum += set.getSatellite(i).totalLength;
                    ++i;
                }

                // walk back until 15000 of path lies behind the current segment
                int back = 0;
                // Runs are freed only when new ones were loaded in this call. For example, walking
                // back from run 5 with runs of length 6000 gives 6000, 12000, then 18000 at run 3,
                // which stops the walk. Runs 0..2 lose their segments and are reset, while runs
                // 3..5 stay.
                for (i = this.segmentIndex; i >= 0 && (back += set.getSatellite(i).totalLength) <= 15000; --i) {
                }

                for (i = i - 1; i >= 0; --i) {
                    PathRun run = set.getSatellite(i);
                    for (int j = 0; j < run.segmentIds.length; ++j) {
                        AppConfig2.getInstance().remove(run.segmentIds[j]);
                    }
                    run.reset();
                }
            }

            this.segmentIndex = ctx.runIndex;
        }

        byte status = this.step(fix, ctx);
        return status;
    }

    public static int findIndexById(int id, PathSet[] paths) {
        int found = -1;

        for (int i = 0; i < paths.length; ++i) {
            if (paths[i].id() == id) {
                found = i;
                break;
            }
        }

        return found;
    }

    public final void clear() {
        this.driftCount = 0;
        this.stepCount = 0;
        this.dragCount = 0;
        this.slowCount = 0;
        this.offRoute = false;
    }

    private byte step(GpsFix fix, Result ctx) {
        this.lastDelta = RouteTracker.screenMargin;
        if (fix != null) {
            // A negative gap counts as a full screenMargin only when the position still carries
            // the route start time. Otherwise it becomes 0, which, like a repeated timestamp,
            // sends the fix down the no-fix branch.
            long delta = fix.fixTime - ctx.position.fixTime;
            this.lastDelta = (int) delta;
            if (this.lastDelta < 0) {
                this.lastDelta = ctx.position.fixTime == ctx.route.startTime() ? RouteTracker.screenMargin : 0;
            }
        }

        if (fix != null && this.lastDelta != 0) {
            this.config.routeIndex++;
            this.config.lastFix = fix;
            this.config.displayMode = fix.quality;

            this.idleCount = 0;
            // Moves along the route at the previous speed over the elapsed gap, before the
            // timestamp is advanced.
            applyMotion(this.lastDelta, ctx);
            ctx.position.fixTime = fix.fixTime;

            // Slow fixes skip the heading test and instead lower driftCount by one per fix.
            if (fix.speed >= AppConfig2.getInstance().palette[0]) {
                this.trackProgress(fix.heading, ctx);
            } else {
                this.driftCount = Math.max(0, this.driftCount - 1);
            }

            GpsFix tile = ctx.position;
            this.velocity.latitude = fix.latitude - tile.latitude;
            this.velocity.longitude = fix.longitude - tile.longitude;
            this.velocity.tileX = fix.tileX - tile.tileX;
            this.velocity.tileY = fix.tileY - tile.tileY;

            // Runs of kind 1 pass true as flag, which leaves latitude, longitude, dragCount and
            // tolerance widening untouched in applyCorrection.
            boolean flag = ctx.getRun().kind == 1;

            this.applyCorrection(this.lastDelta, fix, flag, ctx);
            this.offRoute = this.offRoute || this.driftCount > RouteTracker.minFixCount;

            boolean done = this.offRoute || this.dragCount > RouteTracker.maxRetries;

            if (done || this.driftCount > RouteTracker.maxRetries) {
                return 1;
            }
        } else {
            // A zero-gap fix keeps displayMode only on the first idle tick; a missing fix always
            // sets it to -1.
            if (fix == null || this.idleCount >= 1) {
                this.config.displayMode = -1;
            }

            if (this.lastDelta == 0) {
                this.lastDelta = RouteTracker.screenMargin;
            }

            // idleCount rises before both exit checks, so status 2 fires on the
            // updateIntervalSec-th consecutive idle tick.
            ++this.idleCount;

            if (!RouteTracker.isRecoverableState(0)) {
                return 3;
            }

            if (this.idleCount >= RouteTracker.updateIntervalSec) {
                return 2;
            }

            applyMotion(this.lastDelta, ctx);
            ctx.position.fixTime += (long) this.lastDelta;
        }

        return 0;
    }

    private static void applyMotion(int delta, Result ctx) {
        // Gaps over 60000 contribute no movement. Otherwise offset grows by the gap times speed,
        // shifted right by 10; e.g. 1000 × 512 >> 10 = 500.
        if (delta > 60000) {
            delta = 0;
        }
        delta *= ctx.position.speed;
        ctx.offset += delta >> 10;
        ctx.updatePosition();
    }

    /**
     * Counts consecutive fixes whose heading projection along the run falls below
     * scale/16 of its length. Turn type 1 on the next run suspends the count.
     */
    private void trackProgress(int heading, Result ctx) {
        if (!ctx.isFinalSegment()) {
            if (ctx.nextRun().turnType == 1) {
                return;
            }

            ctx.getEndPoint(this.posBuffer);
            long dx = this.posBuffer[0] - ctx.segmentStartX();
            long dy = this.posBuffer[1] - ctx.segmentStartY();
            long scale = ctx.segmentLength();

            // Projects the segment vector onto the heading, with the y part scaled by the run's
            // longitudeScale. For example, scale 1 and length 1600 give a threshold of 819200.
            long cross = ByteUtil.project(8192L * dx, heading)
                    + ByteUtil.projectCross(dy * ctx.getRun().longitudeScale(), heading);
            long threshold = (ctx.getRun().scale * scale * 8192L) >> 4;

            // Any fix at or above the threshold resets the count to 0 rather than lowering it by
            // one.
            this.driftCount = cross < threshold ? this.driftCount + 1 : 0;
        }
    }

    /**
     * With poor quality above ids[27], the tolerance grows with run length, is clamped to
     * ids[26]..ids[19], and rises quadratically with quality capped at ids[20].
     */
    public static int computeLimit(PathRun run, int quality) {
        int[] params = AppConfig2.getInstance().ids;
        int limit;

        if (quality > params[27]) {
            // The shift binds more loosely than multiplication: length 1000 and ids[22] = 512 give
            // 1000*10*512 >> 10 = 5000 before clamping.
            int spread = run.totalLength * 10 * params[22] >> 10;
            spread = Math.min(spread, params[19]);
            spread = Math.max(spread, params[26]);
            int clamped = Math.min(params[20], quality);
            // This is likewise (clamped - ids[27]) >> 1: with ids[27] = 10, quality 18 and ids[20]
            // = 30 it is 4, which adds 32 plus ids[31].
            int diff = clamped - params[27] >> 1;

            limit = spread + diff * diff * 2 + params[31];
        } else {
            limit = run.tolerance;
        }

        return limit;
    }

    private static void updateSpeed(GpsFix fix, boolean flag, Result ctx) {
        // Skipped on the last run and for flagged runs. Poor quality widens tolerance and maxSpeed
        // and marks the run; the first good fix afterwards recomputes the normal limits once.
        if (ctx.runIndex < ctx.route.getSatelliteCount() - 1 && !flag) {
            int quality = fix.hdop;
            PathRun run = ctx.getRun();
            int[] params = AppConfig2.getInstance().ids;
            if (quality > params[27]) {
                int limit = computeLimit(run, quality);
                int scaled = (limit * 10 * params[30]) >> 10;

                run.tolerance = limit;
                run.maxSpeed = scaled;
                run.widened = true;
            } else if (run.widened) {
                run.computeSpeedLimits(false);
                run.widened = false;
            }
        }
    }

    private boolean applyCorrection(int delta, GpsFix fix, boolean flag, Result ctx) {
        // Runs first so the inBounds test below uses any widened tolerance.
        updateSpeed(fix, flag, ctx);

        PathRun run = ctx.getRun();

        long heading = 8192L * this.velocity.latitude;
        long bearing = (long) (this.velocity.longitude * run.longitudeScale());
        // inBounds compares the scaled latitude/longitude gap with the run's tolerance; nearby
        // compares the magnitude of the tile gap with the time gap.
        boolean inBounds = ByteUtil.project(heading, bearing) < 8192L * run.tolerance;

        boolean nearby = ByteUtil.magnitude(this.velocity.tileX, this.velocity.tileY) < delta;

        if (this.forceMatch) {
            nearby = true;
            inBounds = true;
        }

        // Picks the gain column from the gap: (gap - 64) >> 7 clamped to 0..7, so 300 gives 1 and
        // 1000 gives 7. Gains are fixed point over 8192, hence the >> 13.
        int scaled = (delta - 64) >> 7;
        int idx = Math.min(Math.max(scaled, 0), 7);

        GpsFix pos = ctx.position;
        int[][] matrix = AppConfig2.getInstance().gains;

        // Rows 2-3 and 6-7 correct the tile position, and rows 0-1 and 4-5 correct latitude and
        // longitude, each only when its test passes.
        if (nearby) {
            this.slowCount = Math.max(0, this.slowCount - 1);
            pos.tileX += matrix[2][idx] * this.velocity.tileX >> 13;
            pos.tileY += matrix[3][idx] * this.velocity.tileY >> 13;

            if (inBounds) {
                pos.tileX += matrix[6][idx] * this.velocity.latitude >> 13;
                pos.tileY += matrix[7][idx] * this.velocity.longitude >> 13;
            }
        } else {
            ++this.slowCount;
        }

        if (inBounds && !flag) {
            this.dragCount = Math.max(0, this.dragCount - 1);
            pos.latitude += matrix[0][idx] * this.velocity.latitude >> 13;
            pos.longitude += matrix[1][idx] * this.velocity.longitude >> 13;

            if (nearby) {
                pos.latitude += matrix[4][idx] * this.velocity.tileX >> 13;
                pos.longitude += matrix[5][idx] * this.velocity.tileY >> 13;
            }
        } else if (!flag) {
            ++this.dragCount;
        }

        // Only a fix that is both nearby and in bounds lowers stepCount. Any other fix raises it
        // and recomputes offRoute from it.
        if (nearby && inBounds) {
            if (!flag) {
                this.stepCount = Math.max(0, this.stepCount - 1);
            }
        } else {
            ++this.stepCount;
            this.offRoute = this.stepCount > RouteTracker.minFixCount;
        }

        this.posDelta[0] = pos.latitude - ctx.segmentStartX();
        this.posDelta[1] = pos.longitude - ctx.segmentStartY();

        // On the final segment, targetVec keeps the vector from the last non-final segment, or the
        // zeros from reset.
        if (!ctx.isFinalSegment()) {
            ctx.getEndPoint(this.posBuffer);
            this.targetVec[0] = this.posBuffer[0] - ctx.segmentStartX();
            this.targetVec[1] = this.posBuffer[1] - ctx.segmentStartY();
            this.targetVec[2] = ctx.segmentLength();
        }

        ctx.offset = ByteUtil.projectProgress(this.targetVec[0], this.targetVec[1], this.targetVec[2],
                this.posDelta[0], this.posDelta[1], run.longitudeScale());

        pos.speed = (int) pos.packTile();
        ctx.updatePosition();

        if (ctx.pastEnd) {
            ctx.offset = ctx.segmentLength();
        }

        if (nearby && inBounds) {
            return true;
        } else {
            return false;
        }
    }
}
