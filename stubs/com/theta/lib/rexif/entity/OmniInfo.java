/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib.rexif.entity;

/**
 * The camera's attitude when the picture was taken: compass 0..360, pitch -90..90, roll 0..360.
 */
public class OmniInfo {
    private final Double orientationAngle;
    private final Double elevationAngle;
    private final Double horizontalAngle;

    public OmniInfo(Double orientationAngle, Double elevationAngle, Double horizontalAngle) {
        this.orientationAngle = orientationAngle;
        this.elevationAngle = elevationAngle;
        this.horizontalAngle = horizontalAngle;
    }

    public Double getOrientationAngle() {
        return orientationAngle;
    }

    public Double getElevationAngle() {
        return elevationAngle;
    }

    public Double getHorizontalAngle() {
        return horizontalAngle;
    }
}
