/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib.ptpip.entity;

public class PtpObject {
    private final byte[] dataObject;

    public PtpObject(byte[] dataObject) {
        this.dataObject = dataObject;
    }

    public byte[] getDataObject() {
        return dataObject;
    }
}
