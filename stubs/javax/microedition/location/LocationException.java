/*
 * Stand-in for the phone's location API (JSR-179 javax.microedition.location), written from its
 * one caller, GpsTracker: thrown when no location provider can be had.
 */
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException(String message) {
        super(message);
    }
}
