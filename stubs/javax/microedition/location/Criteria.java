/*
 * Stand-in for the phone's location API (JSR-179 javax.microedition.location), written from its
 * one caller, GpsTracker. A criteria object only records what GpsTracker asks for; the stand-in
 * LocationProvider serves it the same way whatever is asked.
 */
package javax.microedition.location;

public class Criteria {
    private int preferredResponseTime;
    private boolean speedAndCourseRequired;

    public void setPreferredResponseTime(int time) {
        preferredResponseTime = time;
    }

    public void setSpeedAndCourseRequired(boolean required) {
        speedAndCourseRequired = required;
    }
}
