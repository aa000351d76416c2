/*
 * Tests the camera's album over the camera's Wi-Fi. The camera's photos are shown in tabs for not
 * yet transferred, already transferred and all photos. Tests open one photo, import a selection by
 * copy or by move, and delete one photo on the camera. A preference chooses between copy and move,
 * the import is finished when ThumbListBaseActivity's static flags clear, and the camera's
 * temporary folder shows what is left on the camera.
 */
package cn.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import cn.jalnevo.db.DBAdapter;
import cn.jalnevo.testing.App;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraAlbumActivityTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Map<String, View> thumbs = new HashMap<>();
    private File camera;
    private CameraAlbumActivity album;

    @Before
    public void setUp() throws Exception {
        camera = App.camera(folder.getRoot());
        App.onCameraWifi();
        album = Robolectric.buildActivity(CameraAlbumActivity.class).setup().get();
        // One day header plus the camera's two photos.
        App.waitUntil(() -> App.thumbList(album, thumbs).size() == 3);
    }

    private List<String> tab(int id) {
        album.findViewById(id).performClick();
        // the photos of the tab, after its one day header
        List<String> list = App.thumbList(album, thumbs);
        // Math.min keeps an empty list empty (a sublist from 0 to 0); otherwise the header at
        // index 0 is dropped.
        return list.subList(Math.min(1, list.size()), list.size());
    }

    private void importSelection(boolean move) {
        // This preference makes the import move when true and copy when false, and commit stores
        // it before the transfer starts.
        album.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO", move).commit();
        // Importing starts from the not yet transferred tab.
        tab(R.id.camera_not_transfered_thumbs);
        thumbs.get("R0010001.JPG").performLongClick();
        thumbs.get("R0010002.JPG").performClick();
        album.findViewById(R.id.btn_trans_off).performClick();
        // the transfer is over when the album leaves select mode
        App.waitUntil(() -> !ThumbListBaseActivity.isTransfer && !ThumbListBaseActivity.selectMode);
        // Both imported photos end up as rows in the app's database.
        assertEquals(2, new DBAdapter(album).selectPhotosInApp().size());
    }

    @Test
    public void cameraPhotosAreListedInTabsAndOneOpensAfterItIsTransferred() {
        // Newest first, with nothing transferred yet.
        assertEquals(Arrays.asList("R0010002.JPG", "R0010001.JPG"), tab(R.id.camera_not_transfered_thumbs));
        assertEquals(Arrays.asList(), tab(R.id.camera_already_transfered_thumbs));

        tab(R.id.camera_all_thumbs);
        // Tapping a photo that is not yet in the app transfers it before opening it.
        thumbs.get("R0010001.JPG").performClick();
        String opened = App.next(SphereViewActivity.class).getIntent().getStringExtra(SphereViewActivity.SPHERE_IMAGE_FILENAME);
        // Only the end is compared, since the name passed to the viewer may have a prefix before
        // the camera's file name.
        assertTrue(opened.endsWith("R0010001.JPG"));
        assertTrue(album.getFileStreamPath(opened).exists());
        // Opening the photo puts it in the already transferred tab.
        assertEquals(Arrays.asList("R0010001.JPG"), tab(R.id.camera_already_transfered_thumbs));
    }

    @Test
    public void importByCopyKeepsThePhotosOnTheCamera() {
        importSelection(false);
        assertTrue(new File(camera, "R0010001.JPG").exists());
        // Copied photos stay on the camera and now show as transferred.
        assertEquals(Arrays.asList("R0010002.JPG", "R0010001.JPG"), tab(R.id.camera_already_transfered_thumbs));
    }

    @Test
    public void importByMoveDeletesThemFromTheCamera() {
        importSelection(true);
        assertFalse(new File(camera, "R0010001.JPG").exists());
        assertFalse(new File(camera, "R0010002.JPG").exists());
    }

    @Test
    public void selectedPhotosAreDeletedOnTheCamera() {
        thumbs.get("R0010002.JPG").performLongClick();
        album.findViewById(R.id.btn_del_off).performClick();
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete, the header and the remaining photo make two entries.
        App.waitUntil(() -> !new File(camera, "R0010002.JPG").exists() && App.thumbList(album, thumbs).size() == 2);
        assertTrue(new File(camera, "R0010001.JPG").exists());
    }
}
