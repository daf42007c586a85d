/*
 * Connects route tracking to the route display. match and init hand path sets to the RouteTracker
 * and RoutePlanner, and advance drives the planner's loop. onResult and updateGuidance turn a fix
 * or a segment result into distances, headings and street names and push them to the
 * RouteController. State shared across calls: firstUpdate forces the next updateGuidance to redraw
 * and refresh sets it again; tolerance picks the divisor for time sums; and each PathRun's alerted
 * flags record which voice alert has already played.
 */
package unnamed;

public final class NavView {

    /**
     * Passed to the view as the status text of every onResult update.
     */
    public static String OFF_ROUTE_LABEL = "OFF ROUTE";
    /**
     * Stays -1 until set; a positive value replaces each run's own speed as the divisor in
     * computeHeadingDelta.
     */
    public int tolerance = -1;
    public RouteTracker tracker;
    public RoutePlanner distanceGuide;
    private RouteController view;
    private GpsReceiver compass;
    private String label;
    private int scrollOffset;
    public long lastDistance;
    private boolean firstUpdate = true;
    public boolean debugMode;
    public int[] lastPosition = new int[2];
    public int[] currentPosition = new int[2];

    public NavView(RouteController routeMap, GpsReceiver compassView, TileManager tileManager) {
        view = routeMap;
        compass = compassView;
        tracker = new RouteTracker(this, compass);
        distanceGuide = new RoutePlanner(this, compass);
        distanceGuide.gridIndex = tileManager;
    }

    public final byte match(PathSet[] paths, int monitor, String label) {
        // Kept so updateGuidance can show it as the destination name on the last run.
        this.label = label;
        return tracker.startRoute(paths, monitor);
    }

    public final void init(PathSet[] paths, int monitor) {
        distanceGuide.start(paths, monitor);
    }

    public final byte advance() {
        return distanceGuide.runLoop();
    }

    public final void onResult(GpsFix fix, Result segment) {
        try {
            int segId = segment.x();
            int pointIdx = segment.y();
            String leftStreet = segment.getRun().streetName;
            String rightStreet = segment.getRun().nextStreetName;
            // Distance from the fix to the segment point, scaled by ByteUtil.scaleFactor of the
            // point's first coordinate; it is sent as both distance values.
            int eta = ByteUtil.distance(fix.latitude, fix.longitude, segId, pointIdx, ByteUtil.scaleFactor(segId));
            String status = OFF_ROUTE_LABEL;
            int heading = compass.getFixCount();
            // Brings the heading into 0..359 by whole turns, e.g. 725 becomes 365 and then 5.
            while (heading >= 360) {
                heading -= 360;
            }
            while (heading < 0) {
                heading += 360;
            }
            int gpsHeading = ByteUtil.bearing(fix.latitude, fix.longitude, segId, pointIdx);
            int[] endPoint = new int[2];
            segment.getEndPoint(endPoint);
            // The extra 22 is about half of a 45-degree sector, so a fix bearing equal to the
            // segment bearing gives delta 382 -> 22, the middle of sector 0.
            int segHeading = ByteUtil.bearing(segId, pointIdx, endPoint[0], endPoint[1]) + 22;
            int delta = 360 - (gpsHeading - segHeading);
            while (delta >= 360) {
                delta -= 360;
            }
            while (delta < 0) {
                delta += 360;
            }
            // Eight sectors 0..7; a delta of 100 gives sector 2.
            int sector = delta / 45;
            view.setMode(computeHeadingDelta(segment.route, segment));
            view.recordPosition(fix, segment, leftStreet, rightStreet, sector, -1, eta, eta, status, 0, heading);
        } catch (Exception e) {
            // Any failure, such as a missing run or end point, drops this update without
            // redrawing.
            return;
        }
    }

    public final void updateGuidance(PathSet path, Result segment, int monitor, int anchor) {
        int baseTrigger = -segment.offset;
        PathRun settings = segment.getRun();
        int pollFlags = segment.position.speed;
        int progress = segment.segmentLength();
        // Worked example: offset 0, segment length 500 and speed 40 give trigger 500 and a
        // distance of 500 - 10 = 490; negative distances are clamped to 0 below.
        int currentZeroTrigger = baseTrigger - (pollFlags >> 2) + progress;
        int currentTrigger = baseTrigger + progress;
        int currentDistance = Math.max(currentZeroTrigger, 0);
        lastDistance = currentDistance;
        // Run offset minus run distance plus the distance left on this run, e.g. 3000 - 1000 + 490
        // = 2490.
        long eta = settings.offset - settings.distance + currentDistance;
        int heading = compass.getFixCount();
        while (heading >= 360) {
            heading -= 360;
        }
        while (heading < 0) {
            heading += 360;
        }
        int moveAngle = heading;
        // A moving segment takes its heading from its start and end points; a stationary one keeps
        // the compass heading.
        if (!segment.isStationary()) {
            try {
                segment.getEndPoint(currentPosition);
                segment.getStartPoint(lastPosition);
                // Both differences are shifted left 8 bits before ByteUtil.atan2 and the result is
                // shifted right 8; the second difference is first scaled by
                // ByteUtil.scaleLongitude using the start point's first coordinate divided by
                // 100000.
                moveAngle = 90 - (ByteUtil.atan2((int) (((long) (currentPosition[0] - lastPosition[0])) << 8),
                        (int) (((long) ByteUtil.scaleLongitude((long) (currentPosition[1] - lastPosition[1]),
                                lastPosition[0] / 100000)) << 8)) >> 8);
                while (moveAngle < 0) {
                    moveAngle += 360;
                }
                while (moveAngle >= 360) {
                    moveAngle -= 360;
                }
            } catch (Exception e) {
            }
            // a direction roughly opposite to the compass heading is taken as reversed
            if (Math.abs(moveAngle - heading) > 120 && Math.abs(moveAngle - heading) < 240
                    && (moveAngle -= 180) < 0) {
                // Example: moveAngle 30 with heading 200 differs by 170, so 30 - 180 = -150, which
                // becomes 210.
                moveAngle += 360;
            }
        }
        // Redraw on the first update after refresh, once the run distance is no more than the
        // trigger, or while the gap to it is at least refreshDistance.
        if (firstUpdate || settings.distance <= currentTrigger
                || settings.distance - currentTrigger >= settings.refreshDistance) {
            firstUpdate = false;
            view.setMode(computeHeadingDelta(path, segment));
            int turnType = 0;
            String leftStreet = "";
            String rightStreet = "";
            boolean trigger1 = !settings.outerAlerted;
            boolean trigger2 = !settings.farAlerted;
            boolean trigger3 = !settings.nearAlerted;
            // Each threshold is the larger of the run's fixed value and monitor times slack plus a
            // monitor term, divided by 4. For example, wideThreshold 400, monitor 32 and wideSlack
            // 10 give max(400, 384) >> 2 = 100.
            long guidanceThreshold = Math.max(settings.wideThreshold,
                    monitor * (settings.wideSlack + (monitor >> 4))) >> 2;
            // Beyond the wide threshold the view shows the current run's own street names and no
            // turn type.
            boolean turnedOff = (currentDistance > guidanceThreshold && guidanceThreshold > 0L);
            long nearThreshold = Math.max(settings.nearThreshold,
                    monitor * (settings.nearSlack + (monitor >> 6))) >> 2;
            long farThreshold = Math.max(settings.farThreshold,
                    monitor * (settings.farSlack + (monitor >> 4))) >> 2;
            // the outer alert is played only while still well beyond the far alert range
            if (trigger1) {
                settings.outerAlerted = true;
                // Example: far threshold 100 with monitor 32 plays the outer alert only beyond
                // 164, and then suppresses the far and near alerts this round; outerAlerted is set
                // either way.
                if (trigger1 = (farThreshold + (monitor << 1) < currentDistance)) {
                    trigger3 = false;
                    trigger2 = false;
                }
            }
            if (trigger2 && (trigger2 = currentDistance < farThreshold)) {
                settings.farAlerted = true;
                // Inside the far range the middle alert plays, and the near alert is held back
                // while still more than one monitor beyond the near threshold.
                if (trigger2 = (nearThreshold + monitor < currentDistance)) {
                    trigger3 = false;
                }
            }
            if (trigger3 && (trigger3 = currentDistance < nearThreshold)) {
                settings.nearAlerted = true;
            }
            if (!turnedOff) {
                turnType = settings.turnType;
            }
            if (turnedOff) {
                leftStreet = segment.getRun().streetName;
                rightStreet = segment.getRun().nextStreetName;
            } else if (segment.runIndex >= path.getSatelliteCount() - 1) {
                if (path.isValid()) {
                    leftStreet = this.label != null && this.label.length() > 0
                            ? this.label
                            : path.getSatellite(path.getSatelliteCount() - 1).streetName;
                    rightStreet = "";
                }
            } else {
                leftStreet = path.getSatellite(segment.runIndex + 1).streetName;
                rightStreet = path.getSatellite(segment.runIndex + 1).nextStreetName;
            }
            if (rightStreet == null) {
                rightStreet = "";
            }
            String currentStreet = segment.getRun().streetName;
            if (debugMode) {
                // Debug mode overwrites the second street line with tracker and compass
                // diagnostics.
                rightStreet = new StringBuffer().append(tracker.position.route.id()).append(", ")
                        .append(anchor).append(",").append(monitor >> 2).append(",").append(compass.getFixCount())
                        .append(",").append(segment.position.speed).append(tracker.monitor.offRoute).append(",")
                        .append(tracker.monitor.stepCount).toString();
            }

            int nextTurn = -1;
            int pathIndex = segment.runIndex;
            // A follow-up turn is shown only for priority-1 runs inside the far range that have a
            // following run.
            if (settings.priority == 1 && currentDistance < farThreshold && pathIndex < path.getSatelliteCount() - 1) {
                nextTurn = path.getSatellite(pathIndex + 1).turnType;
            }
            try {
                view.recordTrackPoint(leftStreet, rightStreet, turnType, nextTurn, currentDistance, eta, currentStreet,
                        segment.runIndex, moveAngle);
            } catch (Exception e) {
            }
            // At most one alert plays per update, outer before middle before inner; only the inner
            // one passes flag 1.
            if (trigger1) {
                view.requestAlternative(settings.alertOuter, (byte) 0, lastDistance);
            } else if (trigger2) {
                view.requestAlternative(settings.alertMiddle, (byte) 0, lastDistance);
            } else if (trigger3) {
                view.requestAlternative(settings.alertInner, (byte) 1, lastDistance);
            }
        }
    }

    /**
     * Sums distance * 10 / speed over every run after idx, then adds len * 10 / speed for run idx.
     * Runs with speed 0 are skipped so nothing divides by zero. With isPrecise, pos is the divisor
     * for all terms. Example: one later run of 1000 at speed 20 gives 500, and len 200 at speed 10
     * adds 200, for 700.
     */
    public static int sumDistance(PathSet path, int idx, int len, boolean isPrecise, int pos) {
        int result = 0;
        for (int i = idx + 1; i < path.getSatelliteCount(); i++) {
            PathRun run = path.getSatellite(i);
            if (run.speed > 0) {
                result += run.distance * 10 / (isPrecise ? pos : run.speed);
            }
        }
        PathRun run;
        if (len > 0 && idx >= 0 && (run = path.getSatellite(idx)).speed > 0) {
            result += len * 10 / (isPrecise ? pos : run.speed);
        }
        return result;
    }

    /**
     * Returns the remaining sum from sumDistance; tolerance above zero makes tolerance the common
     * divisor.
     */
    public final int computeHeadingDelta(PathSet path, Result routeState) {
        return sumDistance(path, routeState.runIndex, routeState.segmentLength(), tolerance > 0, tolerance);
    }

    public final void setScroll(int offset) {
        // A non-negative offset is absolute; a negative one moves back and stops at 0, so 5 and
        // then -8 gives 0.
        if (offset >= 0) {
            scrollOffset = offset;
        } else {
            scrollOffset += offset;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        view.setPlayback(scrollOffset);
    }

    public final void onRouteChanged(int index, boolean autoAdvance) {
        view.switchSegment(index, autoAdvance);
    }

    public final void refresh() {
        // Forces the next updateGuidance to redraw and re-evaluate alerts.
        firstUpdate = true;
    }

    public final boolean isActive() {
        return tracker.running || distanceGuide.running;
    }

    public final void setActive(boolean flag) {
        tracker.running = flag;
        distanceGuide.running = flag;
    }

    public final void showView() {
        view.onResume();
    }

    public final void hideView() {
        view.onPause();
    }
}
