/*
 * Stand-in for the camera library and the camera (PTP/IP over Wi-Fi), which cannot be had here:
 * a simulated camera in process, whose memory is the folder named by the system property
 * "camera.storage" (see SimulatedCamera).
 */
package com.theta.lib.rexif;

import android.media.ExifInterface;

import com.theta.lib.rexif.entity.JpegImageData;
import com.theta.lib.rexif.entity.OmniInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the EXIF thumbnail of a JPEG, and the camera's attitude from its GPano XMP.
 */
public class ExifReader {
    private static final String XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0";

    private final byte[] thumbnail;
    private final String xmp;

    public ExifReader(File file) throws IOException, ExifReadException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (bytes.length < 4 || (bytes[0] & 0xFF) != 0xFF || (bytes[1] & 0xFF) != 0xD8) {
            throw new ExifReadException("Not a JPEG: " + file);
        }
        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(bytes));
        thumbnail = exif.hasThumbnail() ? exif.getThumbnailBytes() : null;
        xmp = findXmp(bytes);
    }

    public JpegImageData getThumbnail() {
        return thumbnail == null ? null : new JpegImageData(thumbnail);
    }

    /**
     * @return the attitude, or null when the file carries none
     */
    public OmniInfo getOmniInfo() {
        Double heading = degrees("PoseHeadingDegrees");
        Double pitch = degrees("PosePitchDegrees");
        Double roll = degrees("PoseRollDegrees");
        if (heading == null && pitch == null && roll == null) {
            return null;
        }
        return new OmniInfo(heading == null ? null : (heading + 360) % 360, pitch,
                roll == null ? null : (roll + 360) % 360);
    }

    private Double degrees(String name) {
        if (xmp == null) {
            return null;
        }
        Matcher m = Pattern.compile("GPano:" + name + "(?:>|=\")\\s*(-?[0-9.]+)").matcher(xmp);
        return m.find() ? Double.valueOf(m.group(1)) : null;
    }

    /** The text of the XMP APP1 segment, looked for among the segments before the image data. */
    private static String findXmp(byte[] b) {
        int i = 2;
        while (i + 4 <= b.length && (b[i] & 0xFF) == 0xFF) {
            int marker = b[i + 1] & 0xFF;
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            int length = ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
            if (marker == 0xE1 && length > XMP_HEADER.length() + 2) {
                String text = new String(b, i + 4, Math.min(length - 2, b.length - i - 4), StandardCharsets.ISO_8859_1);
                if (text.startsWith(XMP_HEADER)) {
                    return new String(b, i + 4 + XMP_HEADER.length(),
                            Math.min(length - 2, b.length - i - 4) - XMP_HEADER.length(), StandardCharsets.UTF_8);
                }
            }
            i += 2 + length;
        }
        return null;
    }
}
