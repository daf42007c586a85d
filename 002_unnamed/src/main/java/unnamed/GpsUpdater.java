/*
 * Runs a background thread that every 1.5 seconds takes the stored first location, decides whether
 * it is still fresh, and pushes formatted text to a compass screen. The constructor starts the
 * thread, so polling begins on creation and continues until stop clears running.
 */
package unnamed;

public final class GpsUpdater implements Runnable {
    public BaseScreen renderTarget;
    private int lastFixTime = -1;
    private int staleCount = 0;
    private boolean running = false;
    private int displayMode;

    public GpsUpdater() {
        renderTarget = new CompassScreen();
        displayMode = 0;
        running = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        while (running) {
            try {
                pollGps();
                ByteUtil.sleep(1500L);
            } catch (Throwable t) {
                ErrorLog.logger.handleError(t);
            }
        }
    }

    public final void stop() {
        running = false;
    }

    private void pollGps() {
        GpsFix latest = PrefStore.getFirstLocation();
        // A valid fix is shown while the mainCanvas length has grown since the last accepted fix;
        // with no growth it is accepted three more times (staleCount 0, 1, 2), then replaced by
        // null, which falls back to the receiver status text.
        GpsFix fix = (latest != null && latest.valid &&
                (lastFixTime == -1 || ListCache.mainCanvas.getLength() > lastFixTime || staleCount++ < 3))
                ? latest : null;

        if (fix != null) {
            if (staleCount > 0 && lastFixTime > 0 && ListCache.mainCanvas.getLength() > lastFixTime) {
                staleCount = 0;
            }
            lastFixTime = ListCache.mainCanvas.getLength();
        }

        try {
            updateDisplay(fix, displayMode);
        } catch (Exception e) {
        }
    }

    private void updateDisplay(GpsFix fix, int mode) {
        int accuracy = 0;
        int altitude = 0;
        long locationTime = 0;
        String lat;
        String lon;
        byte quality;
        int heading;
        String speedText;

        if (fix != null && fix.valid) {
            lat = AppInfo.formatCoordinate(fix.latitude, true, AppInfo.callCount == 0, true);
            lon = AppInfo.formatCoordinate(fix.longitude, false, AppInfo.callCount == 0, true);
            quality = fix.quality;

            // Speed is scaled by 3283/8192 for kph and by 2040/8192 for mph, so speed 100 gives 40
            // kph or 24 mph.
            long kph = fix.speed * 3283L >> 13;
            if (kph < 0L) kph = 0L;
            // At 5 kph or less the fix heading is replaced by the canvas fix count.
            heading = kph > 5L ? fix.heading : ListCache.mainCanvas.getFixCount();

            if (ConstantTables.codeTable[1] == 0) {
                speedText = "" + kph + " kph";
            } else {
                long mph = fix.speed * 2040L >> 13;
                speedText = "" + mph + " mph";
            }
        } else {
            speedText = "\u65e0GPS\u4fe1\u53f7";
            quality = 0;
            heading = 0;
            lat = GpsReceiver.getStatusText();
            lon = "" + GpsReceiver.getSatelliteCount();
        }

        if (mode == 0) {
            ((CompassScreen) renderTarget).update(lat, lon, quality, heading, speedText);
        }
    }
}
