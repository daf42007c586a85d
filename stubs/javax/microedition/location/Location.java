/*
 * Stand-in for the phone's location API (JSR-179 javax.microedition.location), written from its
 * one caller, GpsTracker: one position report of the stand-in LocationProvider. Speed (m/s) and
 * course (degrees) are NaN when the positions file gives none; there is no NMEA extra info.
 */
package javax.microedition.location;

public class Location {
    private final QualifiedCoordinates coordinates;
    private final long timestamp;
    private final float speed;
    private final float course;

    Location(QualifiedCoordinates coordinates, long timestamp, float speed, float course) {
        this.coordinates = coordinates;
        this.timestamp = timestamp;
        this.speed = speed;
        this.course = course;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    /** Milliseconds since 1970. */
    public long getTimestamp() {
        return timestamp;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public String getExtraInfo(String mimeType) {
        return null;
    }
}
