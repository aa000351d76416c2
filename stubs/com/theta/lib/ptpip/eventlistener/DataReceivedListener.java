/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib.ptpip.eventlistener;

/**
 * Progress of an object transfer.
 */
public interface DataReceivedListener {
    /**
     * @param percent cumulative percent received, 0..100
     */
    void onDataPacketReceived(int percent);
}
