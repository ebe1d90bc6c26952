package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The phone's vibrator
 * is a device the emulator lacks, so stopping it does nothing.
 */
public class DeviceControl {
    public static void stopVibra() {
    }
}
