/*
 * Keeps a map view position in one of three modes and turns it into Reply objects that are queued
 * on the TileLoader. Track mode follows fixes read from ListCache.mainCanvas, while point and
 * current-position modes center on a fixed start point with a label. The move and zoom methods
 * change position or zoomLevel and then call refresh, which builds a Reply while holding
 * stateLock. A background thread started by configure wakes every waitTimeout ms, or earlier when
 * waitLock is notified. In track mode it polls for fixes, and in the other modes it re-sends the
 * state while the owner is paused, until stop clears running.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

// Tracks the shown map position in track, point or current-position mode and
// sends the state to the TileLoader from a polling thread.
public final class LocationTracker extends SettingsStore implements Runnable {
    /**
     * Set by configure from the NavHandler given to the constructor; its followMode, paused and
     * lastActivityTime fields steer what dispatchUpdate sends and when the view snaps back.
     */
    public NavigationMapScreen owner;
    /**
     * Starts at 1; each level doubles the move step, and it also picks the Reply level and zoom
     * scale.
     */
    public int zoomLevel;
    /**
     * View center, heading and last seen fix time; moves change it while holding stateLock, and
     * pollServerPosition compares fixTime against it.
     */
    public GpsFix position;

    // tracker modes
    public static byte MODE_TRACK = 1;
    public static byte MODE_POINT = 2;
    public static byte MODE_CURRENT = 3;

    /**
     * The element the point constructor was built from; getCurrentPoint hands back this same
     * object while the view still sits on its coordinates.
     */
    public Element startPoint;

    public static int stepSize = 6; // move step, shifted left by zoomLevel

    private static int waitTimeout = 1300; // polling loop wait in ms
    private boolean running;
    private Object stateLock;
    private Object waitLock;
    /**
     * Consecutive track-mode polls without a new fix; reset when a fix arrives or when the limit
     * is reached.
     */
    private int idleCount;
    public byte mode;
    /**
     * In track mode true means the view follows the server fix; every move clears it, and
     * restorePosition or 15 s without user activity sets it again.
     */
    public boolean restored;
    /**
     * Asks the next poll in following state to refresh even when the fix barely moved; cleared
     * after that poll.
     */
    public boolean forceUpdate;
    /**
     * Coordinates of the latest server fix; track replies draw the marker here, and
     * restorePosition jumps back to them.
     */
    private int savedLat;
    private int savedLon;

    /**
     * Where the tracker started in point and current modes; the label is shown only while position
     * equals these.
     */
    private int startLat;
    private int startLon;
    private String label;
    private String shortLabel;

    private int phase;

    // point mode constructor for the given element; the label is its name, or its title when the name is empty.
    public LocationTracker(NavHandler navHandler, Element markerLocation) {
        super(navHandler);
        this.zoomLevel = 1;
        this.position = new GpsFix();
        this.startPoint = new Element();
        this.running = false;
        this.stateLock = new Object();
        this.waitLock = new Object();
        this.idleCount = 0;
        this.mode = MODE_POINT;
        this.restored = false;
        this.label = "";
        this.shortLabel = "";
        this.phase = 0;

        // configure resets state and starts the polling thread before the start point and label
        // are set, so refresh is called only at the end, once they are in place.
        this.configure(navHandler, markerLocation.latitude, markerLocation.longitude, MODE_POINT);
        this.startPoint = markerLocation;
        this.startLat = markerLocation.latitude;
        this.startLon = markerLocation.longitude;

        this.label = markerLocation.name != null && markerLocation.name.length() > 0 ? markerLocation.name : markerLocation.title;

        // Labels longer than 9 characters are cut to their first 8 plus "...", so a 12-character
        // name shows 8 characters and the dots; labels of 9 or fewer stay whole.
        this.shortLabel = this.label.length() > 9 ? new StringBuffer().append(this.label.substring(0, 8)).append("...").toString() : this.label;

        this.mode = MODE_POINT;
        this.refresh();
    }

    // delegates with an empty label, so the tracker starts in current-position mode
    public LocationTracker(NavHandler navHandler, int latitude, int longitude, byte mode) {
        this(navHandler, latitude, longitude, "", mode);
    }

    // core constructor shared by the public ctors.
    private LocationTracker(NavHandler navHandler, int latitude, int longitude, String label, byte mode) {
        super(navHandler);
        this.zoomLevel = 1;
        this.position = new GpsFix();
        this.startPoint = new Element();
        this.running = false;
        this.stateLock = new Object();
        this.waitLock = new Object();
        this.idleCount = 0;
        this.mode = MODE_POINT;
        this.restored = false;
        this.label = "";
        this.shortLabel = "";
        this.phase = 0;

        // without a label, use current-position mode; otherwise point mode. The mode argument is not used.
        if (label == null || label.length() <= 0) {
            label = "当前位置";
            mode = MODE_CURRENT;
        } else {
            mode = MODE_POINT;
        }

        this.configure(navHandler, latitude, longitude, mode);
        if (mode != MODE_TRACK) {
            this.startLat = latitude;
            this.startLon = longitude;
            this.label = label;
        }

        // Unlike the point constructor, the short label here is the full label, uncut.
        this.shortLabel = this.label;
        this.refresh();
    }

    /**
     * Shared setup for both constructors: binds the owner, clears SceneView items, sets position
     * and mode, and starts the thread.
     */
    private void configure(NavHandler navHandler, int latitude, int longitude, byte mode) {
        this.owner = (NavigationMapScreen) navHandler;
        SceneView.getInstance().clearItems();

        this.position.latitude = latitude;
        this.position.longitude = longitude;

        this.restored = false;
        this.mode = mode;

        this.startThread();
    }

    /**
     * Only track mode with a nonzero heading rotates moves; point and current modes always move as
     * if the heading were 0.
     */
    private int getBearing() {
        int bearing = this.mode == MODE_TRACK && this.position.heading != 0 ? this.position.heading : 0;
        return bearing;
    }

    public final void moveForward() {
        this.restored = false;
        int heading = this.getBearing();
        synchronized (this.stateLock) {
            // The step grows by powers of two: with stepSize 6 it is 12 at level 1 and 96 at level
            // 4. The heading goes to ByteUtil as 360 minus the bearing, so a bearing of 90 is
            // passed as 270 and 0 as 360.
            long distPx = stepSize << this.zoomLevel;
            int deltaLon = (int) ByteUtil.lonDelta(distPx, 360 - heading);
            this.position.longitude += deltaLon;
            int deltaLat = (int) ByteUtil.latDelta(distPx, 360 - heading);
            this.position.latitude += deltaLat;
        }
        this.refresh();
    }

    public final void moveBackward() {
        this.restored = false;
        int heading = this.getBearing();
        synchronized (this.stateLock) {
            long distPx = stepSize << this.zoomLevel;
            int deltaLon = (int) ByteUtil.lonDelta(distPx, 360 - heading);
            this.position.longitude -= deltaLon;
            int deltaLat = (int) ByteUtil.latDelta(distPx, 360 - heading);
            this.position.latitude -= deltaLat;
        }
        this.refresh();
    }

    /**
     * Side moves reuse the same two ByteUtil deltas but swap them between longitude and latitude,
     * with signs opposite to moveRight.
     */
    public final void moveLeft() {
        this.restored = false;
        int heading = this.getBearing();
        synchronized (this.stateLock) {
            long distPx = stepSize << this.zoomLevel;
            int deltaMerc = (int) ByteUtil.latDelta(distPx, 360 - heading);
            this.position.longitude -= deltaMerc;
            int deltaLat = (int) ByteUtil.lonDelta(distPx, 360 - heading);
            this.position.latitude += deltaLat;
        }
        this.refresh();
    }

    public final void moveRight() {
        this.restored = false;
        int heading = this.getBearing();
        synchronized (this.stateLock) {
            long distPx = stepSize << this.zoomLevel;
            int deltaMerc = (int) ByteUtil.latDelta(distPx, 360 - heading);
            this.position.longitude += deltaMerc;
            int deltaLat = (int) ByteUtil.lonDelta(distPx, 360 - heading);
            this.position.latitude -= deltaLat;
        }
        this.refresh();
    }

    public final void zoomOut() {
        // The level never drops below 0.
        if (this.zoomLevel > 0) {
            --this.zoomLevel;
        }
        this.refresh();
    }

    public final void zoomIn() {
        // Point and current modes cap the level at the last index of RenderSettings.blockSizes;
        // track mode caps it at 15.
        int maxZoom = (this.mode == MODE_POINT || this.mode == MODE_CURRENT) ? RenderSettings.blockSizes.length - 1 : 15;
        if (this.zoomLevel < maxZoom) {
            ++this.zoomLevel;
        }
        this.refresh();
    }

    public final void restorePosition() {
        // Marks the view as following and jumps to the last server fix, then wakes the polling
        // thread so it need not wait out waitTimeout; no refresh is sent here, so the redraw comes
        // from a later poll.
        this.restored = true;
        this.position.latitude = this.savedLat;
        this.position.longitude = this.savedLon;
        synchronized (this.waitLock) {
            this.waitLock.notify();
        }
    }

    // builds a Reply from the tracker state and queues it on the TileLoader
    private void dispatchUpdate(boolean forceRedraw) {
        // Holding stateLock keeps a move from changing position while the Reply is filled; any
        // exception leaves this update unqueued.
        synchronized (this.stateLock) {
            try {
                Reply reply = new Reply();
                // A route is drawn only in track mode while following.
                reply.hasRoute = (this.mode == MODE_TRACK) && this.restored;
                if (this.mode == MODE_TRACK) {
                    reply.hasFix = true;
                    // In track mode the position marker sits at the latest server fix, which can
                    // differ from the view center after manual moves.
                    reply.posX = this.savedLat;
                    reply.posY = this.savedLon;
                    reply.tiled = true;
                    reply.iconSwapped = !AppInfo.updateNightMode();
                } else {
                    // point and current modes: show the label at the start point
                    reply.hasFix = false;
                    reply.hasPoint = true;
                    reply.label = this.shortLabel;
                    reply.pointX = this.startLat;
                    reply.pointY = this.startLon;
                }

                // The view block is sent in every case except track mode while following.
                if (!this.restored || this.mode != MODE_TRACK) {
                    reply.hasView = true;
                    // viewX and viewY are filled only once the view has left the start point.
                    if (this.startLat != this.position.latitude || this.startLon != this.position.longitude) {
                        reply.viewX = this.position.latitude;
                        reply.viewY = this.position.longitude;
                    }
                }

                // The center always comes from position, and the bearing is the heading negated;
                // simulateStep stores the server heading already negated.
                reply.centerX = this.position.latitude;
                reply.centerY = this.position.longitude;
                reply.bearing = -this.position.heading;

                // Track replies are marked cached only when the owner is not in follow mode.
                reply.cached = !this.owner.followMode && (this.mode == MODE_TRACK);

                // Priority is 3 for track mode with follow mode, 2 for track mode without it, and
                // 10 for point and current modes.
                if (this.mode == MODE_TRACK) {
                    reply.priority = this.owner.followMode ? 3 : 2;
                } else {
                    reply.priority = 10;
                }

                // In track mode without follow mode the level is left unset.
                if (this.owner.followMode || this.mode != MODE_TRACK) {
                    reply.level = this.zoomLevel;
                }

                reply.zoom = StyleTable.getZoomScale(this.zoomLevel);
                reply.timestamp = System.currentTimeMillis();

                if (this.mode == MODE_POINT || this.mode == MODE_CURRENT) {
                    // Point and current replies carry the polling interval of 1300 ms in locked.
                    reply.locked = waitTimeout;
                }

                if (this.mode == MODE_POINT || this.mode == MODE_CURRENT) {
                    Element markerLocation = new Element();
                    markerLocation.name = buildLabel();
                    markerLocation.latitude = this.position.latitude;
                    markerLocation.longitude = this.position.longitude;
                    markerLocation.type = 3;
                }

                // lowDensity is a static field of Reply, shared by all replies rather than set on
                // this one.
                Reply.lowDensity = true;
                TileLoader.getInstance().enqueue(reply);
            } catch (Exception ignored) {
            }
        }
    }

    public final void refresh() {
        // Passes the owner's paused flag as forceRedraw.
        this.dispatchUpdate(this.owner.paused);
    }

    public final void startThread() {
        // The tile cache is reset on every call, but a new thread is started only when none is
        // running.
        TileManager.resetTileCache();
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }

    public final void stop() {
        // Clears the tile cache even when no thread runs; the notify wakes the thread from its
        // wait so the loop ends without waiting out the timeout.
        TileManager.resetTileCache();
        if (!this.running) {
            return;
        }
        this.running = false;
        synchronized (this.waitLock) {
            this.waitLock.notify();
        }
    }

    private GpsFix pollServerPosition() {
        // Returns the first entry only when its fixTime differs from the last one seen, recording
        // that fixTime in position; a missing or empty list or a repeated fix gives null.
        Vector positions = ListCache.mainCanvas.getEntries(1);
        if (positions != null && positions.size() > 0) {
            GpsFix fix = (GpsFix) positions.firstElement();
            if (fix.fixTime == this.position.fixTime) {
                return null;
            } else {
                this.position.fixTime = fix.fixTime;
                return fix;
            }
        } else {
            return null;
        }
    }

    private void simulateStep() {
        // One track-mode poll: a new fix raises event 2 on the listener and is saved, and while
        // following the view jumps to it only on forceUpdate, speed above 30, or a ByteUtil.hypot
        // distance above 50 from the current position.
        GpsFix serverPosition = pollServerPosition();
        if (serverPosition != null) {
            listener.onEvent(this, 2);
            this.idleCount = 0;
            this.savedLat = serverPosition.latitude;
            this.savedLon = serverPosition.longitude;
            if (this.restored) {
                if (this.forceUpdate || serverPosition.speed > 30
                        || ByteUtil.hypot(serverPosition.latitude - this.position.latitude, serverPosition.longitude - this.position.longitude) > 50) {
                    this.position.latitude = serverPosition.latitude;
                    this.position.longitude = serverPosition.longitude;
                    // Heading is stored negated, and dispatchUpdate negates it again for the
                    // bearing.
                    this.position.heading = -serverPosition.heading;
                    this.position.fixTime = serverPosition.fixTime;
                    this.position.quality = serverPosition.quality;
                    this.refresh();
                }
                this.forceUpdate = false;
            }
        } else {
            if (this.restored && this.forceUpdate) {
                this.refresh();
                this.forceUpdate = false;
            }

            // After 16 empty polls in a row, about 21 s at 1300 ms each, event 1 is raised and the
            // count starts over.
            ++this.idleCount;
            if (this.idleCount > 15) {
                listener.onEvent(this, 1);
                this.idleCount = 0;
            }
        }

        // When not following and the owner reports no activity for more than 15 s, the view snaps
        // back to the last fix; forceUpdate makes the next poll redraw even if no new fix arrives.
        if (!this.restored && System.currentTimeMillis() - this.owner.lastActivityTime > 15000L) {
            this.restored = true;
            this.forceUpdate = true;
            this.restorePosition();
        }
    }

    public final void run() {
        // Track mode polls once per pass; other modes send updates only while the owner is paused,
        // two with forceRedraw true and then one with false.
        while (this.running) {
            try {
                if (this.mode == MODE_TRACK) {
                    this.simulateStep();
                } else {
                    if (this.owner.paused) {
                        // phase counts 0..2 and then wraps to 0
                        if (this.phase != 2) {
                            ++this.phase;
                            this.dispatchUpdate(true);
                        } else {
                            this.phase = 0;
                            this.dispatchUpdate(false);
                        }
                    }

                }

                synchronized (this.waitLock) {
                    // Waits up to waitTimeout ms; restorePosition and stop notify waitLock to end
                    // the wait early.
                    this.waitLock.wait((long) waitTimeout);
                }
            } catch (Throwable t) {
                // Any Throwable is logged and the loop goes on, so one failed pass does not end
                // the thread.
                ErrorLog.logger.handleError(t);
            }
        }
    }

    // label of a marked point: “标记地址:” followed by month, day and counter
    private static String buildLabel() {
        // The month is counted from 0.
        return new StringBuffer().append("标记地址:")
                .append(AppInfo.formatTwoDigitsNext(Calendar.getInstance().get(Calendar.MONTH))).append("-")
                .append(AppInfo.padTwoDigits(Calendar.getInstance().get(Calendar.DATE))).append("-").append(PrefStore.dayCounter).toString();
    }

    // return picked point element (point/current modes), reuses startPoint when coords unchanged
    public final Element getCurrentPoint() {
        // Builds a type-3 element at the current position; if it matches the start point's
        // coordinates the start point object itself is returned, otherwise the new element gets
        // the label or a generated name. Track mode yields null.
        if (this.mode == MODE_POINT || this.mode == MODE_CURRENT) {
            Element result = new Element();
            result.latitude = this.position.latitude;
            result.longitude = this.position.longitude;
            result.type = 3;
            if (this.startPoint.latitude == result.latitude && this.startPoint.longitude == result.longitude) {
                result = this.startPoint;
            } else {
                result.name = this.position.latitude == this.startLat && this.position.longitude == this.startLon ? this.label : buildLabel();
            }

            return result;
        } else {
            return null;
        }
    }

    public final String getLabel() {
        // Gives the label only while the view is at its start coordinates, and null after any move
        // away.
        return this.position.latitude == this.startLat && this.position.longitude == this.startLon ? this.label : null;
    }
}
