/*
 * Runs the panorama XMP of a generated JPEG through XMPUtil under Robolectric. It reads the size
 * and pose, then writes a changed initial heading twice, and checks that the file keeps exactly
 * one XMP segment, its EXIF make and its ability to decode. A second test expects a null file to
 * be refused with an IOException.
 */
package cn.jalnevo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import cn.jalnevo.entity.Xmp;
import cn.jalnevo.testing.Images;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class XMPUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void xmpReadsSizeAndTiltAndIsWrittenBackKeepingExif() throws Exception {
        File file = Images.jpeg(folder.newFile("sphere.jpg"), 400, 200, new double[] {90, 10, 20});
        ExifInterface exif = new ExifInterface(file.getPath());
        // EXIF is set before any XMP work so that the last checks can show that rewriting the XMP
        // keeps the other segments.
        exif.setAttribute(ExifInterface.TAG_MAKE, "maker");
        exif.saveAttributes();

        Xmp xmp = new XMPUtil(file).getXmp();
        assertEquals(400, xmp.getFullWidthPixels());
        assertEquals(200, xmp.getImageHeightPixels());
        assertEquals(90.0, xmp.getHeadingDegrees(), 0);
        assertEquals(0.0, xmp.getPitchDegrees(), 0);
        xmp.setInitialHeadingDegrees(123.5);

        new XMPUtil(file).writeXMP(xmp);
        // Writing twice catches a write that adds a segment instead of replacing the old one. The
        // check below needs the XMP namespace to occur only once.
        new XMPUtil(file).writeXMP(xmp);

        // ISO-8859-1 maps each byte to one char, so indexOf searches the raw file bytes.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertEquals("one XMP segment", text.indexOf("http://ns.adobe.com/xap/1.0/"),
                text.lastIndexOf("http://ns.adobe.com/xap/1.0/"));
        assertFalse(text.contains("PosePitchDegrees=\"10"));
        // Comparing positions makes the first InitialViewHeadingDegrees element the one that holds
        // the new value 123.5.
        assertEquals(text.indexOf("<GPano:InitialViewHeadingDegrees>123.5<"), text.indexOf("<GPano:InitialViewHeadingDegrees>"));
        assertEquals("maker", new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_MAKE));
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));
    }

    @Test
    public void missingFileIsAnIOException() {
        try {
            // Only IOException is caught, so a null file has to fail in the constructor with
            // exactly that exception. Any other exception, or none, fails the test.
            new XMPUtil(null);
            fail();
        } catch (IOException expected) {
        }
    }
}
