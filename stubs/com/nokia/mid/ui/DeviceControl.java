/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl, written from its one caller,
 * BacklightFlasher. The host has no display lights; setLights keeps the level each light was set
 * to, as the phone's lights would show it.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /** The level of each light, by its number; 0 is the display backlight. */
    public static final int[] levels = new int[2];

    private DeviceControl() {
    }

    /** Sets light num (0 is the display backlight) to level 0..100. */
    public static void setLights(int num, int level) {
        levels[num] = level;
    }
}
