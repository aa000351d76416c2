/*
 * Checks that OpenGLRenderer loads only images that can be read and are 2:1. Loading a new image
 * takes its tilt from the GPano pose XMP, or resets the tilt to zero when the image has none, and
 * marks the texture as changed.
 */
package cn.jalnevo.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.jalnevo.testing.Images;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

@RunWith(RobolectricTestRunner.class)
public class SphereImageRendererTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void onlyReadable2To1ImagesAreViewedWithTheirTilt() throws Exception {
        OpenGLRenderer renderer = new OpenGLRenderer();
        // The pose is heading 0, pitch 12.5 and roll 3, and the renderer keeps the pitch as its
        // elevation angle and the roll as its horizontal angle.
        renderer.setupForView(Images.jpeg(folder.newFile("a.jpg"), 200, 100, new double[] {0, 12.5, 3}), 1000);
        assertEquals(200, renderer.viewOriginalWidth);
        assertEquals(12.5, renderer.viewElevationAngle, 0);
        assertEquals(3, renderer.viewHorizontalAngle, 0);

        renderer.changeTexture(Images.jpeg(folder.newFile("b.jpg"), 200, 100));
        // An image with no pose XMP resets the elevation to 0.
        assertEquals(0, renderer.viewElevationAngle, 0);
        assertEquals(true, renderer.isTextureChange);

        try {
            // A 150x100 image is not 2:1, so it raises DataFormatException; a file that does not
            // exist raises IOException instead.
            renderer.changeTexture(Images.jpeg(folder.newFile("c.jpg"), 150, 100));
            fail();
        } catch (DataFormatException expected) {
        }
        try {
            renderer.changeTexture(new File(folder.getRoot(), "missing.jpg"));
            fail();
        } catch (IOException expected) {
        }
    }
}
