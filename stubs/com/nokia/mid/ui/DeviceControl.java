/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl, written from its one caller,
 * BacklightFlasher. The host has no display lights to set, so setLights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private DeviceControl() {
    }

    /** Sets light num (0 is the display backlight) to level 0..100. */
    public static void setLights(int num, int level) {
    }
}
