/*
 * Exercises the app's own album with three photos spread over two days. It checks that they are
 * listed newest first under day headers and laid out side by side in a row. It checks that a
 * delete removes their files, thumbnail files and database rows, and that a failed delete is
 * reported. It also checks that a tapped photo opens in the sphere viewer and the album survives
 * its result. Every test starts from the same setup, and the thumbs map lets a test find a photo's
 * view by file name.
 */
package cn.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import cn.jalnevo.db.DBAdapter;
import cn.jalnevo.testing.App;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AppAlbumActivityTest extends AppTest {
    /**
     * Filled by App.thumbList with each listed photo's view keyed by name, so tests can click a
     * photo by its file name.
     */
    private final Map<String, View> thumbs = new HashMap<>();
    private AppAlbumActivity album;

    @Before
    public void setUp() throws Exception {
        App.albumPhoto("a.jpg", "20260101T100000");
        App.albumPhoto("b.jpg", "20260102T090000");
        App.albumPhoto("c.jpg", "20260102T180000");
        album = Robolectric.buildActivity(AppAlbumActivity.class).setup().get();
        // Five entries: two day headers plus the three photos.
        App.waitUntil(() -> App.thumbList(album, thumbs).size() == 5);
    }

    @Test
    public void photosAreListedNewestFirstByDay() {
        // The later day's header comes first, then its two photos with the later one first, then
        // the earlier day's header and its single photo.
        assertEquals(Arrays.asList("2026/01/02", "c.jpg", "b.jpg", "2026/01/01", "a.jpg"), App.thumbList(album, thumbs));
    }

    @Test
    public void aRowOfThumbnailsShowsSideBySide() {
        Rect c = App.onScreen(thumbs.get("c.jpg"));
        Rect b = App.onScreen(thumbs.get("b.jpg"));
        // A zero width would mean the view has no size, which would make the position checks below
        // meaningless.
        assertTrue(c.width() > 0 && b.width() > 0);
        assertEquals(c.top, b.top);
        // c must end before b starts, and both must fit within 720 pixels from the left.
        assertTrue(c.right <= b.left && b.right <= 720);
    }

    @Test
    public void selectedPhotosAreDeletedWithTheirThumbnailsAndRows() {
        thumbs.get("c.jpg").performLongClick();
        thumbs.get("a.jpg").performClick();
        album.findViewById(R.id.btn_del_off).performClick();
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        App.waitUntil(() -> App.thumbList(album, thumbs).size() == 2);
        assertEquals(Arrays.asList("2026/01/02", "b.jpg"), App.thumbList(album, thumbs));
        // Each deleted photo has its own file and a thumbnail file prefixed little_planet_thumbs_,
        // and all four must be gone from the app's private files.
        for (String name : new String[] {"a.jpg", "c.jpg", "little_planet_thumbs_a.jpg", "little_planet_thumbs_c.jpg"}) {
            assertFalse(name, album.getFileStreamPath(name).exists());
        }
        // Of the three rows, only b.jpg's remains.
        assertEquals(1, new DBAdapter(album).selectPhotosInApp().size());
    }

    @Test
    public void aFailedDeleteIsToldAndItsProgressCloses() throws Exception {
        // the photo's row went while the album showed it
        new DBAdapter(album).delete("a.jpg", null, null);
        thumbs.get("a.jpg").performLongClick();
        album.findViewById(R.id.btn_del_off).performClick();
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The failure shows as a dialog fragment tagged FailedToDeleteDialog.
        App.waitUntil(() -> album.getFragmentManager().findFragmentByTag("FailedToDeleteDialog") != null);
        // The progress dialog must be dismissed after the failure rather than left open.
        App.waitUntil(() -> album.getFragmentManager().findFragmentByTag("ProgressDialog") == null);
    }

    @Test
    public void aTappedPhotoOpensInTheViewerAndTheAlbumComesBack() {
        thumbs.get("b.jpg").performClick();
        // Tapping a photo outside select mode starts the viewer for a result, with the file name
        // as an extra.
        Intent viewer = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(SphereViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("b.jpg", viewer.getStringExtra(SphereViewActivity.SPHERE_IMAGE_FILENAME));

        ActivityController<SphereViewActivity> sphere = Robolectric.buildActivity(SphereViewActivity.class, viewer).setup();
        sphere.get().finish();
        // The viewer's result code and intent are handed back to the album by hand through
        // receiveResult.
        shadowOf(album).receiveResult(viewer, shadowOf(sphere.get()).getResultCode(), shadowOf(sphere.get()).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(sphere.get()).getResultCode());
        // The album still lists all five entries after the viewer returns.
        assertEquals(5, App.thumbList(album, thumbs).size());
    }
}
