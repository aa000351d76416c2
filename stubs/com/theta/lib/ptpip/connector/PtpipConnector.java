/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib.ptpip.connector;

import com.theta.lib.SimulatedCamera;
import com.theta.lib.ThetaException;

/**
 * The process-wide PTP/IP session.
 */
public class PtpipConnector {
    public static boolean isConnected() {
        return SimulatedCamera.isConnected();
    }

    public static void close() throws ThetaException {
        SimulatedCamera.close();
    }
}
