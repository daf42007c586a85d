/*
 * Stand-in for the phone's location API (JSR-179 javax.microedition.location), written from its
 * one caller, GpsTracker, which implements it.
 */
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
