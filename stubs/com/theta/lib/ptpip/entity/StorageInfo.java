/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib.ptpip.entity;

public class StorageInfo {
    private final int freeSpaceInImages;

    public StorageInfo(int freeSpaceInImages) {
        this.freeSpaceInImages = freeSpaceInImages;
    }

    public int getFreeSpaceInImages() {
        return freeSpaceInImages;
    }
}
