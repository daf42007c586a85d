package unnamed;

import java.util.Vector;

/**
 * Drives the route guidance loop: reads GPS fixes, advances along the active route,
 * triggers recalculation when off-route, and renders the map view each tick.
 */
public final class RouteTracker {

    public static int updateIntervalSec = 60;
    public static int minFixCount = 3;
    public static int maxRetries = 2;
    public boolean showGuidance = true;
    public static int screenWidth = 1280;
    public static int screenMargin = screenWidth / 10;
    public PathSet[] routes;            // active PathSet candidates
    public int routeIndex;
    public Result position;
    public int offsetAccum;
    public PathFollower monitor;
    public RouteSearcher calculator;
    public NavView view;
    public GpsReceiver gpsSource;
    public GpsFix lastFix;
    public int displayMode = 0;
    public boolean running;             // guard loop active
    private GpsFix currentFix;

    public RouteTracker(NavView view, GpsReceiver gpsSource) {
        this.view = view;
        this.gpsSource = gpsSource;
        this.monitor = new PathFollower(this);
    }

    /**
     * Begin navigation on the given route. Blocks until the
     * guidance loop ends.
     *
     * @param routes Array of PathSet candidates
     * @param startNodeId id looked up in routes to pick the active route
     * @return completion code
     */
    public final byte startRoute(PathSet[] routes, int startNodeId) {
        // Code 4 is also returned when the loop fails with an exception, so callers cannot tell an
        // empty route list from a crash.
        if (routes == null || routes.length <= 0) {
			return 4;
		}

        selectRoute(routes, startNodeId);
        return runNavigation();
    }

    /**
     * Initialize tracking state for the selected route.
     * Builds a Result whose start fix comes from the route geometry.
     */
    private void selectRoute(PathSet[] routes, int startNodeId) {
        position = new Result();
        this.routes = routes;

        // The returned index is used directly; an id not present in routes is not handled here.
        int idx = PathFollower.findIndexById(startNodeId, routes);
        position.route = routes[idx];
        lastFix = null;

        // Set start fix from first route segment geometry
        GpsFix anchor = position.position;
        Polyline[] lines;
        Polyline firstLine;
        // The start coordinates are only filled when the first segment has at least one point; the
        // tile fields are set in every case.
        if ((lines = position.route.getSatellite(0).segments) != null
                && lines.length > 0
                && (firstLine = lines[0]) != null
                && firstLine.pointCount() > 0) {
            anchor.latitude = firstLine.getX(0);
            anchor.longitude = firstLine.getY(0);
            anchor.fixTime = position.route.startTime();
        }
        anchor.tileX = position.route.tileX();
        anchor.tileY = position.route.tileY();
        // packTile runs after both tile coordinates are set.
        anchor.packTile();

        monitor.reset();
    }

    /**
     * Main navigation loop. Polls GPS fixes, advances the monitor,
     * renders guidance, and checks for off-route recalculation.
     * Runs until the route is lost or the loop is stopped.
     */
    public final byte runNavigation() {
        try {
            if (calculator == null) {
				calculator = new RouteSearcher(AppConfig2.getInstance().palette);
			}

            // Get initial fix and compute route
            Vector recent;
            // With no recent valid fix, currentFix keeps its value from an earlier run, or stays
            // null on the first run.
            if ((recent = gpsSource.getEntries(1)).size() > 0) {
				currentFix = (GpsFix) recent.firstElement();
			}

            int status;
            if ((status = calculator.search(currentFix, routes, position, false, false, true)) != 0) {
				return 1;
			}
            // Compared before copyFrom, because afterwards both sides hold the same route.
            boolean routeChanged = position.route.id() != calculator.result.route.id();
            position.copyFrom(calculator.result);
            if (routeChanged) {
                view.onRouteChanged(position.route.id(), false);
            }
            running = true;

            // lastProgress of -1 marks that no progress sample exists yet, so the first tick
            // starts the accumulator at zero.
            offsetAccum = 0;
            int lastProgress = -1;

            // Main loop: track position, render guidance, check for off-route
            while (true) {
                if (!running) {
					return 5; 
				}
                try {
                    long tickStart = System.currentTimeMillis();

                    // Get latest GPS fix
                    GpsFix fix = null;
                    if ((recent = gpsSource.getEntries(1)).size() > 0) {
						fix = (GpsFix) recent.firstElement();
					}

                    // Advance position along route
                    byte advResult;
                    // Results 0 and 1 come with a fix and resume the view; 2, 3 and 4 pause it after
                    // rendering.
                    if ((advResult = monitor.advance(fix, position)) != 3
                            && advResult != 2
                            && advResult != 4) {
                        view.showView();
                    }

                    if (advResult == 1) {
                    	// After a successful recalculation the tracking state is cleared as for a
                    	// new route, and advResult 0 lets this tick render normally.
                    	if (0 == calculator.search(fix, routes, position, false, false, false)) {
                            routeChanged = (position.route.id() != calculator.result.route.id());
                            position.copyFrom(calculator.result);
                            monitor.clear();
                            offsetAccum = 0;
                            lastProgress = -1;
                            advResult = 0;
                            if (routeChanged) {
                                view.onRouteChanged(position.route.id(), showGuidance);
                            }
                        } else if (monitor.offRoute) {
                            advResult = 1;
                        }
                    }

                    // Check accumulated deviation from route progress
                    int progress = position.progress();
                    // Only backward progress builds up; any forward step resets the sum to zero.
                    // Example: progress 50, 45, 40 gives -5 then -10; a later move to 42 clears
                    // it.
                    offsetAccum = lastProgress < 0
                            ? 0
                            : offsetAccum + (progress - lastProgress);
                    if (offsetAccum > 0) {
						offsetAccum = 0;
					}
                    // Going back further than the route's maxOffset marks the vehicle off-route
                    // even if the monitor did not.
                    if (Math.abs(offsetAccum) > position.route.maxOffset()) {
                        monitor.offRoute = true;
                        advResult = 1;
                    }
                    lastProgress = progress;

                    if (advResult != 1) {
                        // Render current state to map view
                        view.setScroll(displayMode);
                        int speed = 0;
                        if (fix != null) {
							speed = fix.speed;
						}
                        if (showGuidance) {
                        	view.updateGuidance(position.route, position, speed, monitor.lastDelta);
                        }
                        if (advResult != 0 && advResult != 1) {
                        	view.hideView();
                        }

                        // Throttle tick rate
                        long elapsed = System.currentTimeMillis() - tickStart;
                        // The tick length is screenWidth milliseconds; a tick taking 300 ms at the
                        // default of 1280 then sleeps 980 ms.
                        long sleepMs = elapsed < screenWidth
                                ? screenWidth - elapsed
                                : 0;
                        ByteUtil.sleep(sleepMs);
                        continue;
                    }

                    // Off-route and recalculation failed
                    return 1;

                } catch (Exception ex) {
                    // a failed tick does not end guidance
                }
            }
        } catch (Exception ex) {
            running = false;
            return 4;
        }
        finally {
            running = false;
        }
    }

    /**
     * Returns true for recoverable status codes.
     */
    public static boolean isRecoverableState(int status) {
        // Status 0 counts as recoverable together with the listed codes; every other value is not.
        switch (status) {
            case 0:
            case 2:
            case 4:
            case 11:
            case 12:
            case 14:
            case 15:
            case 18:
            case 19:
            case 21:
            case 24:
                return true;
            default:
                return false;
        }
    }

    /**
     * Recalculate route from current GPS fix.
     *
     * @param fix Current GPS position
     * @param forceRecalc flag passed on to the route search
     * @return true if new route was computed
     */
    public final boolean recalculate(GpsFix fix, boolean forceRecalc) {
        if (calculator == null) {
			calculator = new RouteSearcher(AppConfig2.getInstance().palette);
		}

        if (0 == calculator.search(fix, routes, position, forceRecalc, false, false)) {
            // The null checks protect only this comparison; copyFrom below still needs a
            // non-null position.
            boolean routeChanged = position != null && position.route != null
                    && position.route.id() != calculator.result.route.id();
            position.copyFrom(calculator.result);
            monitor.clear();

            if (routeChanged) {
                view.onRouteChanged(position.route.id(), showGuidance);
            }
            return true;
        }
        return false;
    }

    /**
     * Find route array index for a given route ID.
     */
    public final int findRouteIndex(int routeId) {
        // Returns -1 when no route has this id.
        int result = -1;
        for (int i = 0; i < routes.length; i++) {
            if (routes[i].id() == routeId) {
                result = i;
                break;
            }
        }
        return result;
    }
}
