/*
 * Writes real JPEG files through Android's Bitmap. The top half of each image is the sky colour
 * and the bottom half the ground colour. When a pose is given, an APP1 segment carrying GPano XMP
 * is spliced in right after the start-of-image marker, so the file is read as a panorama with that
 * tilt.
 */
package cn.jalnevo.testing;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Test images: real JPEGs, optionally carrying the camera's tilt as GPano XMP.
 */
public final class Images {
    public static final int SKY = Color.rgb(90, 160, 230);
    public static final int GROUND = Color.rgb(60, 140, 60);

    private Images() {
    }

    public static File jpeg(File file, int width, int height) throws IOException {
        return jpeg(file, width, height, null);
    }

    /**
     * @param pose heading, pitch and roll in degrees, written as GPano XMP, or null for none
     */
    public static File jpeg(File file, int width, int height, double[] pose) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // sky above, ground below
        bitmap.eraseColor(SKY);
        // Rows from height / 2 downward are ground: for a height of 100, rows 50 to 99.
        for (int y = height / 2; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, GROUND);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] bytes = jpeg.toByteArray();
        // Parent folders are created so that images can be written into new directories, such as
        // the camera folder.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The first two bytes are the start-of-image marker, and the XMP segment must come
            // directly after it.
            out.write(bytes, 0, 2);
            if (pose != null) {
                // The APP1 payload starts with the XMP namespace identifier ended by a NUL byte,
                // followed by the XMP packet with the pose as attributes.
                byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0<x:xmpmeta><rdf:Description"
                        + " GPano:PoseHeadingDegrees=\"" + pose[0] + "\" GPano:PosePitchDegrees=\"" + pose[1]
                        + "\" GPano:PoseRollDegrees=\"" + pose[2] + "\"/></x:xmpmeta>").getBytes(StandardCharsets.UTF_8);
                // The marker 0xFF 0xE1 is followed by a 16-bit big-endian length that counts its
                // own two bytes. A 200-byte payload gives 202, written as 0x00 0xCA.
                out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) ((xmp.length + 2) >> 8), (byte) (xmp.length + 2)});
                out.write(xmp);
            }
            // The rest of the compressed image follows unchanged after the start-of-image marker.
            out.write(bytes, 2, bytes.length - 2);
        }
        return file;
    }
}
