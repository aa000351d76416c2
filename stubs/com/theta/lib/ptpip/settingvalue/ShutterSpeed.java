/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib.ptpip.settingvalue;

/**
 * The value of each speed is its exposure time in microseconds; AUTO is 0.
 */
public enum ShutterSpeed {
    AUTO(0), SPEED10_75(133333), SPEED1_15(66667), SPEED1_30(33333), SPEED1_60(16667),
    SPEED1_125(8000), SPEED1_250(4000), SPEED1_500(2000), SPEED1_1000(1000), SPEED1_2000(500),
    SPEED1_4000(250), SPEED1_8000(125);

    private final long value;

    ShutterSpeed(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public static ShutterSpeed getFromValue(long value) {
        for (ShutterSpeed shutterSpeed : values()) {
            if (shutterSpeed.value == value) {
                return shutterSpeed;
            }
        }
        return null;
    }
}
