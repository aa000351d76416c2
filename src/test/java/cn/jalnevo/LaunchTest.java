/*
 * Runs the title screen twice against a fresh app to check first-start setup. The first launch
 * must reach the album and leave two photos in the app's database, plus a 210-pixel-wide
 * little-planet thumb for sample1.jpg that is recorded on its row.
 */
package cn.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import cn.jalnevo.db.DBAdapter;
import cn.jalnevo.testing.App;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class LaunchTest extends AppTest {

    @Test
    public void firstStartCopiesSamplesOnceAndMakesLittlePlanetsThenOpensTheAlbum() {
        Robolectric.buildActivity(TitleActivity.class).setup();
        App.next(AlbumActivity.class);
        App.runServices();

        DBAdapter db = new DBAdapter(App.application());
        assertEquals(2, db.selectPhotosInApp().size());
        File thumb = App.application().getFileStreamPath("little_planet_thumbs_sample1.jpg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so the width can be read without loading the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumb.getPath(), options);
        assertEquals(210, options.outWidth);
        assertEquals("little_planet_thumbs_sample1.jpg", db.select("sample1.jpg", null, null).getAppThumbFileName());

        // Deleting a sample before the second launch shows that samples are not copied again. The
        // file stays gone, and the database still counts two photos.
        App.application().getFileStreamPath("sample1.jpg").delete();
        Robolectric.buildActivity(TitleActivity.class).setup();
        App.next(AlbumActivity.class);
        assertEquals(2, db.selectPhotosInApp().size());
        assertTrue(!App.application().getFileStreamPath("sample1.jpg").exists());
    }
}
