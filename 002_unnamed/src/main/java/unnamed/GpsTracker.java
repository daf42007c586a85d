/*
 * Receives JSR-179 location updates and turns each valid one into a GpsFix in scaled integer
 * units, passing it to the GpsSyncBuffer base through syncAsync and addRecord. start, pause,
 * resume and stop attach or detach this object as the provider's listener. status, read through
 * getFlags, holds the outcome: 0 for a good fix or an available provider, 1 when no provider was
 * obtained, 2 for an invalid position, and 3 or 4 for provider states. buildFix keeps the previous
 * fix in lastFix so it can derive speed and heading when none is reported.
 */
package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class GpsTracker
        extends GpsSyncBuffer
        implements LocationListener {
    private LocationProvider provider;
    private int interval = 1;
    private int timeout = 1;
    private int maxAge = 1;
    private boolean listening;
    private boolean paused;
    private int status;
    private GpsFix lastFix = null;

    public GpsTracker() {
        try {
            Criteria criteria = new Criteria();
            criteria.setPreferredResponseTime(1000);
            criteria.setSpeedAndCourseRequired(true);
            provider = LocationProvider.getInstance(criteria);
        } catch (Error | Exception e) {
            super.name = e.getMessage();
            status = 1;
        }

    }

    public final boolean hasData() {
        return false;
    }

    public final synchronized void start() {
        // The listening flag stops a second call from registering again; stop clears it and also
        // clears paused, so a later resume does not reattach.
        if (!listening && provider != null) {
            provider.setLocationListener(this, interval, timeout, maxAge);
            listening = true;
        }
    }

    public final void stop() {
        listening = false;
        paused = false;
        if (provider != null) {
            provider.setLocationListener(null, -1, -1, -1);
        }
    }

    /**
     * Detaches the listener and marks the tracker paused; resume
     * reattaches it.
     */
    public final synchronized void pause() {
        if (!paused) {
            provider.setLocationListener(null, -1, -1, -1);
            paused = true;
        }
    }

    public final synchronized void resume() {
        if (paused) {
            paused = false;
            provider.setLocationListener(this, interval, timeout, maxAge);
        }

    }

    public final void reset() {
        resume();
    }

    public final int currentTime() {
        return 30;
    }

    public final int getFlags() {
        return status;
    }

    /**
     * Valid locations set status 0 and always reach addRecord, but only fixes marked valid reach
     * syncAsync; null or invalid ones set status 2 and are only counted.
     */
    public final void locationUpdated(LocationProvider provider, Location location) {
        GpsFix gpsFix;
        if (location != null && location.isValid()) {
            gpsFix = buildFix(location);
            super.name = "OK";
            status = 0;
            if (gpsFix.valid) {
                super.syncAsync(gpsFix);
            }

            super.addRecord(gpsFix);
        } else {
            super.name = "NULL_POS";
            status = 2;
            super.countEvent();
        }

    }

    public final void providerStateChanged(LocationProvider provider, int state) {
        // Maps the JSR-179 states OUT_OF_SERVICE (3), TEMPORARILY_UNAVAILABLE (2) and AVAILABLE
        // (1) to status 3, 4 and 0.
        if (status != 1) {
            if (state == 3) {
                status = 3;
            } else if (state == 2) {
                status = 4;
            } else if (state == 1) {
                status = 0;
            }
        }

    }

    private GpsFix buildFix(Location location) {
        QualifiedCoordinates qualifiedCoordinates = location.getQualifiedCoordinates();
        long timestamp = location.getTimestamp() / 10L;
        // Coordinates are degrees times 100000, truncated, so 51.5 becomes 5150000.
        int latitude = (int) (qualifiedCoordinates.getLatitude() * 100000.0D);
        int longitude = (int) (qualifiedCoordinates.getLongitude() * 100000.0D);
        // The cast binds before the multiplication: 3.9 becomes 3 and then 27.
        int speed = (int) location.getSpeed() * 9;
        int heading = (int) location.getCourse();
        int horizontalAccuracy = 30;
        float accuracy;
        if (!Float.isNaN(accuracy = qualifiedCoordinates.getHorizontalAccuracy())) {
            // Scales the truncated accuracy by 7358/8192, so 10.0 gives 73580 >> 13 = 8; with no
            // accuracy value the default 30 stays.
            horizontalAccuracy = (int) accuracy * 7358 >> 13;
        }

        GpsFix gpsFix = new GpsFix(timestamp, latitude, longitude, speed, heading, 0, horizontalAccuracy);
        String extraInfo = location.getExtraInfo("application/X-jsr179-location-nmea");
        String gga = extractGga(extraInfo);
        gpsFix.quality = parseFixQuality(gga);
        gpsFix.receivedAt = System.currentTimeMillis();
        // currentTime returns 30, so heading is copied only for a truncated speed of 4 or more (36
        // > 30).
        if (speed > 0 && speed > currentTime()) {
            super.lastSequence = heading;
        }

        long deltaT;
        // With no reported speed and a previous fix less than 60000 fixTime units older, speed and
        // heading come from the movement between the two fixes.
        if (lastFix != null
                && (deltaT = gpsFix.fixTime - lastFix.fixTime) < 60000L
                && speed == 0) {
            gpsFix.speed = (int) (ByteUtil.distance(gpsFix.latitude, gpsFix.longitude, lastFix.latitude, lastFix.longitude) * 900 / deltaT);
            gpsFix.heading = ByteUtil.bearing(gpsFix.latitude - lastFix.latitude, gpsFix.longitude - lastFix.longitude);
        }

        lastFix = gpsFix;

        return gpsFix;
    }

    /**
     * Returns the text before "$GPGLL" only when the block starts with "$GPGGA" and holds a GLL
     * sentence later on; otherwise null, which makes parseFixQuality return 0.
     */
    private static String extractGga(String sentences) {
        String gga = null;
        if (sentences != null && sentences.length() > 0 && sentences.startsWith("$GPGGA")) {
            int gll = sentences.indexOf("$GPGLL");
            if (gll > 0) {
                gga = sentences.substring(0, gll);
            }
        }

        return gga;
    }

    private static byte parseFixQuality(String gga) {
        byte fixQuality = 0;
        if (gga != null && gga.length() > 0) {
            try {
                int comma;
                // 44 is ','; dropping the tag makes field 0 the first value. Only comma-ended
                // fields are kept, at most 15: in
                // "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,..." field 6 is "08", parsed as
                // 8.
                if ((comma = gga.indexOf(44)) != -1) {
                    gga = gga.substring(comma + 1);
                }

                String[] ggaFields = new String[15];
                int index = 0;

                while (gga != null && index < 15 && (comma = gga.indexOf(44)) != -1) {
                    ggaFields[index] = gga.substring(0, comma).trim();
                    gga = gga.substring(comma + 1);
                    index++;
                }

                // Field 6 after the tag is the GGA satellite count, kept as the fix quality; a
                // missing or non-numeric value is
                // caught and leaves 0.
                fixQuality = Byte.parseByte(ggaFields[6]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return fixQuality;
    }
}
