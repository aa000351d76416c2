/*
 * Writes 400 by 200 JPEGs into app storage and saves each one as a photo row. It then starts the
 * LittlePlanet service and checks the square thumbs it writes under names with the
 * "little_planet_thumbs_" prefix. One test samples pixel colours in thumbs of a level and an
 * upside-down photo, then waits for the album screen to show them. The other makes a thumb path
 * unwritable and checks that the service stops being started again.
 */
package cn.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import cn.jalnevo.db.DBAdapter;
import cn.jalnevo.db.entity.PhotoInfo;
import cn.jalnevo.entity.Photo;
import cn.jalnevo.service.LittlePlanet;
import cn.jalnevo.testing.App;
import cn.jalnevo.testing.Images;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class LittlePlanetTest extends AppTest {

    /**
     * Creates the image file and its database row, passing the pose array to Images.jpeg as is.
     * The tests pass null for the level photo and {0, 0, 180} for the upside-down one.
     */
    private static void photo(String name, double[] pose) throws Exception {
        Images.jpeg(App.application().getFileStreamPath(name), 400, 200, pose);
        Photo photo = new Photo();
        photo.setImageFileName(name);
        photo.setCaptureDate("20260101T100000");
        new DBAdapter(App.application()).save(new PhotoInfo(photo));
    }

    /**
     * Compares only the red and blue channels, each within 19 levels, so JPEG noise does not fail
     * the check and green is ignored. For example, red 200 against 215 passes, but 200 against 220
     * fails.
     */
    private static boolean nearly(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 20 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 20;
    }

    @Test
    public void littlePlanetsAreCorrectedByTheTiltAndShownInTheAlbum() throws Exception {
        photo("level.jpg", null);
        photo("upside_down.jpg", new double[] {0, 0, 180});
        App.application().startService(new Intent(App.application(), LittlePlanet.class));
        App.runServices();

        Bitmap level = BitmapFactory.decodeFile(App.application().getFileStreamPath("little_planet_thumbs_level.jpg").getPath());
        Bitmap upsideDown = BitmapFactory.decodeFile(App.application().getFileStreamPath("little_planet_thumbs_upside_down.jpg").getPath());
        assertEquals(210, level.getWidth());
        assertEquals(210, level.getHeight());
        // the sky is in the middle of a little planet, the ground around it; a camera held upside
        // down saw the sky in the lower half of its picture
        assertTrue(nearly(Images.SKY, level.getPixel(105, 80)));
        assertTrue(nearly(Images.GROUND, level.getPixel(105, 2)));
        assertTrue(nearly(Images.GROUND, upsideDown.getPixel(105, 80)));
        assertTrue(nearly(Images.SKY, upsideDown.getPixel(105, 2)));

        AppAlbumActivity album = Robolectric.buildActivity(AppAlbumActivity.class).setup().get();
        Map<String, View> thumbs = new HashMap<>();
        // Waits until the map holds three thumbs and the level photo's image has been set, because
        // they may not be in place when setup returns.
        App.waitUntil(() -> App.thumbList(album, thumbs).size() == 3 && ((ImageView) thumbs.get("level.jpg")).getDrawable() != null);
        assertEquals(210, ((BitmapDrawable) ((ImageView) thumbs.get("level.jpg")).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aThumbThatCannotBeWrittenIsNotTriedOverAndOver() throws Exception {
        photo("stuck.jpg", null);
        // a folder stands where the thumb would be written
        App.application().getFileStreamPath("little_planet_thumbs_stuck.jpg").mkdir();
        App.application().startService(new Intent(App.application(), LittlePlanet.class));
        // Each pass runs one queued start of the service by hand, up to three passes. A service
        // that kept queuing itself again would still leave a start pending and fail the assertion
        // below.
        for (int pass = 0; pass < 3 && shadowOf(App.application()).peekNextStartedService() != null; pass++) {
            Robolectric.buildIntentService(LittlePlanet.class, shadowOf(App.application()).getNextStartedService()).create().handleIntent();
        }
        assertNull(shadowOf(App.application()).peekNextStartedService());
    }
}
