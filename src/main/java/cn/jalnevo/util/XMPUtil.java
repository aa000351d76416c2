package cn.jalnevo.util;

import android.graphics.BitmapFactory;

import cn.jalnevo.entity.Xmp;

import com.theta.lib.rexif.ExifReadException;
import com.theta.lib.rexif.ExifReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes the GPano XMP of a JPEG file.
 */
public class XMPUtil {
    private static final byte[] XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);
    private static final int MARKER_APP0 = 0xE0;
    private static final int MARKER_APP1 = 0xE1;
    private static final int MARKER_SOS = 0xDA;
    private static final int MAX_SEGMENT_LENGTH = 0xFFFF;

    private final File file;

    /**
     * @param file JPEG file
     * @throws IOException if the file does not exist
     */
    public XMPUtil(File file) throws IOException {
        if (file == null || !file.isFile()) {
            throw new IOException("No such image file: " + file);
        }
        this.file = file;
    }

    /**
     * Gets the XMP of the image: its size, and the heading corrected by the camera's tilt.
     *
     * @return Xmp of the image
     */
    public Xmp getXmp() throws IOException, ExifReadException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Failed to read the image size: " + file);
        }
        Xmp xmp = new Xmp();
        xmp.setImageWidthPixels(options.outWidth);
        xmp.setImageHeightPixels(options.outHeight);
        xmp.setFullWidthPixels(options.outWidth);
        xmp.setFullHeightPixels(options.outHeight);
        xmp.setCorrectZenithValue(new ExifReader(file).getOmniInfo());
        return xmp;
    }

    /**
     * Writes the XMP into the file as its XMP APP1 segment, after the APP0 and EXIF segments,
     * replacing an older XMP segment.
     *
     * @param xmp Xmp to write
     */
    public void writeXMP(Xmp xmp) throws IOException {
        byte[] xml = new XMPGPanoSerializer().serialize(xmp);
        byte[] jpeg = Files.readAllBytes(file.toPath());
        if (xml == null || jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            throw new IOException("Failed to write xmp into " + file);
        }
        int segmentLength = 2 + XMP_HEADER.length + xml.length;
        if (segmentLength > MAX_SEGMENT_LENGTH) {
            throw new IOException("XMP too long: " + xml.length);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + segmentLength + 2);
        out.write(jpeg, 0, 2);
        int position = 2;
        boolean inserted = false;
        // segments up to the image data; an older XMP segment is left out
        while (position + 4 <= jpeg.length && (jpeg[position] & 0xFF) == 0xFF
                && (jpeg[position + 1] & 0xFF) != MARKER_SOS) {
            int marker = jpeg[position + 1] & 0xFF;
            int length = ((jpeg[position + 2] & 0xFF) << 8) | (jpeg[position + 3] & 0xFF);
            if (!inserted && marker != MARKER_APP0 && marker != MARKER_APP1) {
                writeSegment(out, xml, segmentLength);
                inserted = true;
            }
            if (!isXmpSegment(jpeg, position, length)) {
                out.write(jpeg, position, 2 + length);
            }
            position += 2 + length;
        }
        if (!inserted) {
            writeSegment(out, xml, segmentLength);
        }
        out.write(jpeg, position, jpeg.length - position);
        Files.write(file.toPath(), out.toByteArray());
    }

    private static void writeSegment(ByteArrayOutputStream out, byte[] xml, int segmentLength) throws IOException {
        out.write(0xFF);
        out.write(MARKER_APP1);
        out.write(segmentLength >> 8);
        out.write(segmentLength & 0xFF);
        out.write(XMP_HEADER);
        out.write(xml);
    }

    private static boolean isXmpSegment(byte[] jpeg, int position, int length) {
        if ((jpeg[position + 1] & 0xFF) != MARKER_APP1 || length < 2 + XMP_HEADER.length) {
            return false;
        }
        for (int i = 0; i < XMP_HEADER.length; i++) {
            if (jpeg[position + 4 + i] != XMP_HEADER[i]) {
                return false;
            }
        }
        return true;
    }
}
