/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib.ptpip.eventlistener;

/**
 * Events of the camera. Called on the thread of the command or on the camera's scheduler.
 */
public class PtpipEventListener {
    public void onObjectAdded(int objectHandle) {
    }

    public void onCaptureComplete(int transactionId) {
    }

    public void onDevicePropChanged(int devicePropCode) {
    }

    public void onEventListenerInterrupted() {
    }
}
