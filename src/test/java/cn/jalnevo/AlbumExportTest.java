/*
 * Drives the album's export flow under Robolectric. Photos are added to the album and the activity
 * is built. Thumbnails are picked with a long click and then a plain click, and the export button
 * and its confirming dialog are pressed. The export surface's renderer is then drawn by hand until
 * a toast appears. The first test checks that each exported file in the public pictures folder is
 * a JPEG twice as wide as tall. The second holds the export's background work back so that a
 * denied permission answer arrives before it runs, and checks only that a toast still ends the
 * flow.
 */
package cn.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import cn.jalnevo.testing.App;
import cn.jalnevo.testing.GL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumExportTest extends AppTest {

    @Test
    public void selectedPhotosAreExportedAsJpegsToPublicStorage() throws Exception {
        // Granting write access first lets the export reach public storage without asking for
        // permission.
        shadowOf(App.application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        App.albumPhoto("a.jpg", "20260101T100000");
        App.albumPhoto("b.jpg", "20260102T090000");
        AppAlbumActivity album = Robolectric.buildActivity(AppAlbumActivity.class).setup().get();
        Map<String, View> thumbs = new HashMap<>();
        // Two photos on different days give four entries: one header for each day plus one entry
        // for each photo, as the album's newest-first listing test shows.
        App.waitUntil(() -> App.thumbList(album, thumbs).size() == 4);
        // GL.surface attaches a 2048 by 1024 renderer to the export surface, and the test calls
        // its onDrawFrame itself while waiting.
        GLSurfaceView.Renderer renderer = GL.surface((GLSurfaceView) album.findViewById(R.id.exportSurfaceView), 2048, 1024);

        // The long click starts the selection and the plain click adds to it, so both photos are
        // exported.
        thumbs.get("a.jpg").performLongClick();
        thumbs.get("b.jpg").performClick();
        album.findViewById(R.id.btn_export).performClick();
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each poll draws one frame before it looks for the toast, so export work that needs a
        // rendered frame can move on between checks.
        App.waitUntil(() -> {
            renderer.onDrawFrame(null);
            return ShadowToast.getTextOfLatestToast() != null;
        });

        assertEquals(album.getString(R.string.text_export_completed), ShadowToast.getTextOfLatestToast());
        // Exported files are looked for in a folder named after the app inside the public Pictures
        // directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album.getString(R.string.app_name));
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeFile fill in only the size fields of options, without
            // decoding pixels.
            options.inJustDecodeBounds = true;
            File exported = new File(folder, name);
            BitmapFactory.decodeFile(exported.getPath(), options);
            byte[] bytes = Files.readAllBytes(exported.toPath());
            // The first two bytes, read big-endian, must be 0xFFD8, the JPEG start-of-image
            // marker.
            assertEquals(0xFFD8, ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
            // This is exact integer equality, so 2048 by 1024 passes while 2048 by 1023 fails.
            assertTrue(options.outWidth == options.outHeight * 2);
        }
    }

    @Test
    public void anExportWhosePermissionIsAnsweredAtOnceStillEnds() throws Exception {
        App.albumPhoto("a.jpg", "20260101T100000");
        AppAlbumActivity album = Robolectric.buildActivity(AppAlbumActivity.class).setup().get();
        Map<String, View> thumbs = new HashMap<>();
        App.waitUntil(() -> App.thumbList(album, thumbs).size() == 2);
        GLSurfaceView.Renderer renderer = GL.surface((GLSurfaceView) album.findViewById(R.id.exportSurfaceView), 2048, 1024);
        List<Runnable> export = new ArrayList<>();
        // AsyncTasks are collected into export instead of being run, so the test decides when the
        // export's background work starts.
        ShadowPausedAsyncTask.overrideExecutor(export::add);

        thumbs.get("a.jpg").performLongClick();
        album.findViewById(R.id.btn_export).performClick();
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for a queued task makes sure the export has been handed to the executor before
        // the permission answer is given.
        App.waitUntil(() -> !export.isEmpty());
        // a permission denied for good is answered before the export's thread runs
        album.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Each held task then runs on its own new thread, after the denial has already been
        // delivered.
        export.forEach(task -> new Thread(task).start());
        // The test passes once a toast shows even though permission was refused; nothing else is
        // asserted.
        App.waitUntil(() -> {
            renderer.onDrawFrame(null);
            return ShadowToast.getTextOfLatestToast() != null;
        });
    }
}
