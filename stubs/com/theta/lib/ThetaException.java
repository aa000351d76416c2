/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib;

/**
 * A PTP response code other than OK, e.g. 0x2019 device busy, 0x200C store full.
 */
public class ThetaException extends Exception {
    private final int status;

    public ThetaException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
