/*
 * Stand-in for the Cardboard VR SDK, which no registry here serves: a GLSurfaceView that draws
 * the two eyes side by side with the head held still. No lens distortion, no head tracking.
 */
package com.google.vrtoolkit.cardboard;

/**
 * Geometry of the viewer, in metres.
 */
public class CardboardDeviceParams {
    private float screenToLensDistance = 0.042f;
    private float interLensDistance = 0.06f;
    private float verticalDistanceToLensCenter = 0.035f;

    public void setScreenToLensDistance(float screenToLensDistance) {
        this.screenToLensDistance = screenToLensDistance;
    }

    public void setInterLensDistance(float interLensDistance) {
        this.interLensDistance = interLensDistance;
    }

    public void setVerticalDistanceToLensCenter(float verticalDistanceToLensCenter) {
        this.verticalDistanceToLensCenter = verticalDistanceToLensCenter;
    }
}
