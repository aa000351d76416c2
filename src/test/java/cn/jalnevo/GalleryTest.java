/*
 * Tests the screens that take content in. A picker activity starts the system pick and sends a
 * JPEG to the sphere viewer and a movie to the movie viewer. It refuses other types, or a JPEG
 * with no file, with a toast and a new pick, and it finishes when its storage request comes back
 * empty. A share receiver opens a shared file URI or content URI in the external viewer.
 * Gallery.uri builds URIs for the registered gallery provider from a type and a path, and every
 * test starts with write permission and a 200 by 100 JPEG in the app's external files.
 */
package cn.jalnevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.jalnevo.testing.App;
import cn.jalnevo.testing.Gallery;
import cn.jalnevo.testing.Images;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

public class GalleryTest extends AppTest {
    private File photo;

    @Before
    public void setUp() throws Exception {
        // Registers the Gallery provider under the authority gallery, so picked URIs can be
        // resolved during the test.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        shadowOf(App.application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photo = Images.jpeg(new File(App.application().getExternalFilesDir(null), "pano.jpg"), 200, 100);
    }

    /**
     * Checks that the picker started ACTION_PICK for a result, answers it with picked as the data,
     * and returns the pick intent.
     */
    private static Intent pick(ShadowActivity picker, Uri picked) {
        ShadowActivity.IntentForResult pick = picker.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        picker.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        return pick.intent;
    }

    @Test
    public void aPickedJpegOpensInThePhotoViewerAMovieInTheMovieViewer() {
        // The wanted type travels as an extra; the same intent is changed later for the movie
        // case.
        Intent select = new Intent().putExtra("INTENT_KEY_MIME_TYPE", "image/jpeg");
        ShadowActivity picker = shadowOf(Robolectric.buildActivity(SelectGalleryContentActivity.class, select).setup().get());
        pick(picker, Gallery.uri("image/jpeg", photo.getPath()));
        // The viewer is given the picked JPEG's file path, not its URI.
        Intent viewer = App.next(SphereViewActivity.class).getIntent();
        assertEquals(photo.getPath(), viewer.getStringExtra(SphereViewActivity.SPHERE_IMAGE_FILENAME));

        select.putExtra("INTENT_KEY_MIME_TYPE", "video/mp4");
        picker = shadowOf(Robolectric.buildActivity(SelectGalleryContentActivity.class, select).setup().get());
        Uri movie = Gallery.uri("video/mp4", "/sdcard/movie.mp4");
        pick(picker, movie);
        // The movie viewer gets the picked URI itself as data and is polled for, since it may
        // start after the result has been handled.
        App.waitUntil(() -> {
            Intent next = shadowOf(App.application()).peekNextStartedActivity();
            return next != null && movie.equals(next.getData())
                    && MovieSphereViewActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void anythingElseIsRefusedAndThePickerOpensAgain() {
        Intent select = new Intent().putExtra("INTENT_KEY_MIME_TYPE", "image/jpeg");
        ShadowActivity picker = shadowOf(Robolectric.buildActivity(SelectGalleryContentActivity.class, select).setup().get());
        // A PNG is refused even though the picker was asked for a JPEG.
        pick(picker, Gallery.uri("image/png", "/sdcard/a.png"));
        App.waitUntil(() -> picker.peekNextStartedActivityForResult() != null);
        Intent reopened = picker.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, reopened.getAction());
        // The refusal toast uses the corrupt data message.
        assertEquals(App.application().getString(R.string.err_data_corrupt), ShadowToast.getTextOfLatestToast());

        // a JPEG that the gallery holds no file for
        picker.receiveResult(reopened, Activity.RESULT_OK, new Intent().setData(Gallery.uri("image/jpeg", "")));
        // A JPEG with an empty path is refused the same way, with a new pick.
        App.waitUntil(() -> picker.peekNextStartedActivityForResult() != null);
        assertEquals(Intent.ACTION_PICK, picker.getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void anInterruptedStorageRequestEndsThePicker() {
        // With write permission denied, the picker asks for it after the pick.
        shadowOf(App.application()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent select = new Intent().putExtra("INTENT_KEY_MIME_TYPE", "image/jpeg");
        SelectGalleryContentActivity activity = Robolectric.buildActivity(SelectGalleryContentActivity.class, select).setup().get();
        pick(shadowOf(activity), Gallery.uri("image/jpeg", photo.getPath()));
        // Empty permission and result arrays are what an interrupted request returns, and the
        // picker must finish on them.
        activity.onRequestPermissionsResult(3, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anImageSharedFromAnotherAppOpensInTheExternalViewer() throws Exception {
        // A file URI shared through ACTION_SEND opens with its own path.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        Robolectric.buildActivity(ExternalAppShareActivity.class, send).setup();
        Intent viewer = App.next(ExternalApplicationSphereViewActivity.class).getIntent();
        assertEquals(photo.getPath(), viewer.getStringExtra(SphereViewActivity.SPHERE_IMAGE_FILENAME));

        // most apps share a content URI
        Uri shared = Uri.parse("content://other.app/images/7");
        // The content resolver serves the photo's bytes for the shared content URI.
        shadowOf(App.application().getContentResolver()).registerInputStream(shared, new FileInputStream(photo));
        Robolectric.buildActivity(ExternalAppShareActivity.class, send.putExtra(Intent.EXTRA_STREAM, shared)).setup();
        viewer = App.next(ExternalApplicationSphereViewActivity.class).getIntent();
        // The viewer is handed a local file whose bytes match the shared content exactly.
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(new File(viewer.getStringExtra(SphereViewActivity.SPHERE_IMAGE_FILENAME)).toPath()));
    }
}
