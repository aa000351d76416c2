/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib.ptpip.entity;

/**
 * Metadata of one object. Fields the simulated camera has no value for are 0 or "".
 */
public class ObjectInfo {
    private final int objectFormat;
    private final int objectCompressedSize;
    private final int thumbCompressedSize;
    private final int imagePixWidth;
    private final int imagePixHeight;
    private final String filename;
    private final String captureDate;

    public ObjectInfo(int objectFormat, int objectCompressedSize, int thumbCompressedSize,
            int imagePixWidth, int imagePixHeight, String filename, String captureDate) {
        this.objectFormat = objectFormat;
        this.objectCompressedSize = objectCompressedSize;
        this.thumbCompressedSize = thumbCompressedSize;
        this.imagePixWidth = imagePixWidth;
        this.imagePixHeight = imagePixHeight;
        this.filename = filename;
        this.captureDate = captureDate;
    }

    public int getStorageID() {
        return 0;
    }

    public int getObjectFormat() {
        return objectFormat;
    }

    public int getProtectionStatus() {
        return 0;
    }

    public int getObjectCompressedSize() {
        return objectCompressedSize;
    }

    public int getThumbCompressedSize() {
        return thumbCompressedSize;
    }

    public int getThumbFormat() {
        return objectFormat;
    }

    public int getThumbPixWidth() {
        return 0;
    }

    public int getThumbPixHeight() {
        return 0;
    }

    public int getImagePixWidth() {
        return imagePixWidth;
    }

    public int getImagePixHeight() {
        return imagePixHeight;
    }

    public int getImageBitDepth() {
        return 0;
    }

    public int getParentObject() {
        return 0;
    }

    public int getAssociationType() {
        return 0;
    }

    public int getAssociationDesc() {
        return 0;
    }

    public int getSequenceNumber() {
        return 0;
    }

    public String getFilename() {
        return filename;
    }

    public String getCaptureDate() {
        return captureDate;
    }

    public String getModificationDate() {
        return captureDate;
    }

    public String getKeywords() {
        return "";
    }
}
