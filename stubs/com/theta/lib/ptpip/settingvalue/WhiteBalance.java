/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib.ptpip.settingvalue;

public enum WhiteBalance {
    AUTO(2), OUTSIDE(4), SHADE(0x8001), CLOUDINESS(0x8002), INCANDESCENT_LAMP1(6),
    INCANDESCENT_LAMP2(0x8020), FLUORESCENT_LAMP1(0x8003), FLUORESCENT_LAMP2(0x8004),
    FLUORESCENT_LAMP3(0x8005), FLUORESCENT_LAMP4(0x8006);

    private final short value;

    WhiteBalance(int value) {
        this.value = (short) value;
    }

    public short getValue() {
        return value;
    }

    public static WhiteBalance getFromValue(short value) {
        for (WhiteBalance whiteBalance : values()) {
            if (whiteBalance.value == value) {
                return whiteBalance;
            }
        }
        return null;
    }
}
