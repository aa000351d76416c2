/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib.ptpip.entity;

import java.util.List;

public class ObjectHandles {
    private final List<Integer> handles;

    public ObjectHandles(List<Integer> handles) {
        this.handles = handles;
    }

    public int size() {
        return handles.size();
    }

    public int getObjectHandle(int index) {
        return handles.get(index);
    }
}
