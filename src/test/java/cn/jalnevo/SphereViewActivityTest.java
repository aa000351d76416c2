/*
 * Tests the panorama viewer activity under Robolectric in three areas: refusing images it cannot
 * show, changing the view by touch, and moving between neighbouring album photos. The static
 * helpers open the viewer as the app album does and reach its renderer by running the GL surface
 * callbacks at 1080x1920. They also read back the file name the viewer reports when it finishes,
 * and ViewerJobsTest reuses them. Photos are put into the album with App.albumPhoto before the
 * viewer opens, because the older and newer buttons are driven by their capture dates.
 */
package cn.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import cn.jalnevo.opengl.OpenGLRenderer;
import cn.jalnevo.opengl.SightPosition;
import cn.jalnevo.testing.App;
import cn.jalnevo.testing.GL;
import cn.jalnevo.testing.Images;
import cn.jalnevo.testing.Touch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SphereViewActivityTest extends AppTest {

    static SphereViewActivity open(String name) {
        // Both extras are set, so the viewer opens as a photo from the app's album; setup()
        // carries the activity through creation up to resumed.
        Intent intent = new Intent().putExtra(SphereViewActivity.SPHERE_IMAGE_FILENAME, name)
                .putExtra("EXTRA_NAME_OPEN_FROM_APP_ALBUM", true);
        return Robolectric.buildActivity(SphereViewActivity.class, intent).setup().get();
    }

    static OpenGLRenderer renderer(SphereViewActivity viewer) {
        // Robolectric runs no GL thread, so the surface's renderer gets its created and changed
        // callbacks here; the cast expects the activity to have installed an OpenGLRenderer.
        return (OpenGLRenderer) GL.surface((GLSurfaceView) viewer.findViewById(R.id.glSurfaceView), 1080, 1920);
    }

    static String shown(SphereViewActivity viewer) {
        // The file name is read from the result intent after finish(), so it is whatever the
        // activity left in its result by then.
        viewer.finish();
        return shadowOf(viewer).getResultIntent().getStringExtra("EXTRA_NAME_LAST_OPENED_IMAGE_FILE_NAME");
    }

    /** Android stops an activity that finishes in onCreate there. */
    static boolean closesAtOnce(String name) {
        Intent intent = new Intent().putExtra(SphereViewActivity.SPHERE_IMAGE_FILENAME, name);
        // Only create() is run and the album extra is left out, so isFinishing() is true only if
        // onCreate itself called finish().
        return Robolectric.buildActivity(SphereViewActivity.class, intent).create().get().isFinishing();
    }

    @Test
    public void onlyReadablePanoramasAreShown() throws Exception {
        // A 300x100 image is 3:1 rather than 2:1, so it is refused with the prompt to pick a
        // panorama; a file that does not exist gets the corrupt-data message instead.
        Images.jpeg(App.application().getFileStreamPath("wide.jpg"), 300, 100);
        assertTrue(closesAtOnce("wide.jpg"));
        assertEquals(App.application().getString(R.string.select_panorama_photo), ShadowToast.getTextOfLatestToast());

        assertTrue(closesAtOnce("missing.jpg"));
        assertEquals(App.application().getString(R.string.err_data_corrupt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragFlingAndPinchChangeTheView() throws Exception {
        App.albumPhoto("a.jpg", "20260101T100000");
        SphereViewActivity viewer = open("a.jpg");
        OpenGLRenderer renderer = renderer(viewer);
        SightPosition sight = renderer.getSight();

        Touch.drag(viewer, -200, 0);
        float yaw = sight.getYaw();
        // A horizontal drag of -200 must move yaw more than one degree away from zero.
        assertNotEquals(0f, yaw, 1f);
        Touch.drag(viewer, 0, 300);
        assertTrue(sight.getPitch() != 0);

        // The fling is applied frame by frame, so yaw still changes between the first and second
        // drawn frame.
        Touch.fling(viewer, -400, 0);
        renderer.onDrawFrame(null);
        float afterOneFrame = sight.getYaw();
        renderer.onDrawFrame(null);
        assertNotEquals(afterOneFrame, sight.getYaw(), 0.01f);

        float angle = sight.getAngle();
        Touch.pinch(viewer, 200, 600);
        // This pinch must narrow the view angle, which the sight keeps in getAngle().
        assertTrue(sight.getAngle() < angle);
    }

    @Test
    public void olderAndNewerFollowTheAlbumOrderAndATapTogglesTheBars() throws Exception {
        App.albumPhoto("a.jpg", "20260101T100000");
        App.albumPhoto("b.jpg", "20260102T090000");
        App.albumPhoto("c.jpg", "20260103T090000");
        SphereViewActivity viewer = open("b.jpg");
        viewer.findViewById(R.id.btn_old).performClick();
        // The condition holds at once, so this only idles the main looper a single time to let the
        // click's work run.
        App.waitUntil(() -> true);
        assertEquals("a.jpg", shown(viewer));

        viewer = open("b.jpg");
        viewer.findViewById(R.id.btn_new).performClick();
        App.waitUntil(() -> true);
        assertEquals("c.jpg", shown(viewer));

        // a photo saved with no capture date has no neighbours
        App.albumPhoto("undated.jpg", null);
        viewer = open("undated.jpg");
        // Both neighbour buttons are disabled for a photo with a null capture date.
        assertFalse(viewer.findViewById(R.id.btn_old).isEnabled());
        assertFalse(viewer.findViewById(R.id.btn_new).isEnabled());

        viewer = open("b.jpg");
        // The action bar starts hidden; each tap toggles it, and idling one second lets delayed
        // main-looper work finish before the check.
        assertFalse(viewer.getActionBar().isShowing());
        Touch.tap(viewer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(viewer.getActionBar().isShowing());
        Touch.tap(viewer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(viewer.getActionBar().isShowing());
    }
}
