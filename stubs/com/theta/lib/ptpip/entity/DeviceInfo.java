/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib.ptpip.entity;

public class DeviceInfo {
    private final String model;
    private final String deviceVersion;
    private final String serialNumber;

    public DeviceInfo(String model, String deviceVersion, String serialNumber) {
        this.model = model;
        this.deviceVersion = deviceVersion;
        this.serialNumber = serialNumber;
    }

    public String getModel() {
        return model;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
