/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib.ptpip.settingvalue;

/**
 * The value of each speed is its ISO number; AUTO is -1.
 */
public enum ISOSpeed {
    AUTO(-1), ISO100(100), ISO200(200), ISO400(400), ISO800(800), ISO1600(1600);

    private final short value;

    ISOSpeed(int value) {
        this.value = (short) value;
    }

    public short getValue() {
        return value;
    }

    public static ISOSpeed getFromValue(short value) {
        for (ISOSpeed isoSpeed : values()) {
            if (isoSpeed.value == value) {
                return isoSpeed;
            }
        }
        return null;
    }
}
