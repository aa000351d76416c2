/*
 * Tests the viewer's menu jobs: delete, export, editing in another app, VR view and share. Each
 * test uses the two album photos from setUp, taken on different days, with external-storage write
 * permission granted. Viewers and renderers come from the SphereViewActivityTest helpers. Some
 * results only appear after a frame is drawn, so those tests draw a frame in each polling round of
 * App.waitUntil. Outcomes are checked through written files, toasts, dialogs, the database and
 * started intents.
 */
package cn.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import cn.jalnevo.db.DBAdapter;
import cn.jalnevo.opengl.OpenGLRenderer;
import cn.jalnevo.testing.App;
import cn.jalnevo.testing.Touch;

import com.google.vrtoolkit.cardboard.CardboardView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewerJobsTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        // Granted up front so that jobs writing to shared storage, such as export, have the
        // permission.
        shadowOf(App.application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        App.albumPhoto("a.jpg", "20260101T100000");
        App.albumPhoto("b.jpg", "20260102T090000");
    }

    private static String text(File file) throws Exception {
        // ISO-8859-1 maps every byte to one char, so a JPEG's binary data decodes without error
        // and the XMP text inside it can be searched.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void deletingInTheViewerRemovesThePhotoAndTheAlbumReloads() {
        AppAlbumActivity album = Robolectric.buildActivity(AppAlbumActivity.class).setup().get();
        Map<String, View> thumbs = new HashMap<>();
        // The album lists a day header and then the names for each day, so two photos on two days
        // make 4 entries: two headers and two names.
        App.waitUntil(() -> App.thumbList(album, thumbs).size() == 4);
        thumbs.get("b.jpg").performClick();
        // The album starts the viewer for a result; that same intent opens the viewer and later
        // carries the result back.
        Intent open = shadowOf(album).getNextStartedActivityForResult().intent;
        SphereViewActivity viewer = Robolectric.buildActivity(SphereViewActivity.class, open).setup().get();

        App.menu(viewer, R.string.text_delete);
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Deleting asks for confirmation, and only the positive button goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitUntil(() -> !viewer.getFileStreamPath("b.jpg").exists());
        // The deleted photo's little-planet thumbnail is removed with it, and only one row is left
        // in the database.
        assertFalse(viewer.getFileStreamPath("little_planet_thumbs_b.jpg").exists());
        assertEquals(1, new DBAdapter(viewer).selectPhotosInApp().size());

        viewer.finish();
        // This hands the viewer's result to the album, as the framework would. Its reload then
        // shrinks the list to 2 entries: one header and one name.
        shadowOf(album).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        App.waitUntil(() -> App.thumbList(album, thumbs).size() == 2);
    }

    @Test
    public void exportWritesTheTiltedImageWithTheSourcesPanoramaData() throws Exception {
        SphereViewActivity viewer = SphereViewActivityTest.open("a.jpg");
        OpenGLRenderer renderer = SphereViewActivityTest.renderer(viewer);
        App.menu(viewer, R.string.menu_export);
        // Completion shows up as a toast, so a frame is drawn in each round until any toast
        // appears.
        App.waitUntil(() -> {
            renderer.onDrawFrame(null);
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertEquals(viewer.getString(R.string.text_export_completed), ShadowToast.getTextOfLatestToast());
        // The exported copy keeps the source's name and goes in a folder named after the app,
        // under the shared Pictures directory.
        File exported = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                viewer.getString(R.string.app_name)), "a.jpg");
        assertTrue(text(exported).contains("<GPano:ProjectionType>equirectangular</GPano:ProjectionType>"));
    }

    @Test
    public void editingHandsTheImageToTheEditorOrOpensItsStorePage() {
        SphereViewActivity viewer = SphereViewActivityTest.open("a.jpg");
        App.menu(viewer, R.string.edit_with_theta_plus);
        // With no editor installed, the menu item opens a market: URI, and its id query parameter
        // names the editor's package.
        Uri store = shadowOf(viewer).getNextStartedActivity().getData();
        assertEquals("market", store.getScheme());

        PackageInfo editor = new PackageInfo();
        editor.packageName = store.getQueryParameter("id");
        // Once a package with that name is installed, the same menu item sends the image to it
        // with ACTION_SEND; the send is polled with a frame drawn in each round.
        shadowOf(viewer.getPackageManager()).installPackage(editor);
        OpenGLRenderer renderer = SphereViewActivityTest.renderer(viewer);
        App.menu(viewer, R.string.edit_with_theta_plus);
        Intent[] send = new Intent[1];
        App.waitUntil(() -> {
            renderer.onDrawFrame(null);
            return (send[0] = shadowOf(viewer).getNextStartedActivity()) != null;
        });
        assertEquals(Intent.ACTION_SEND, send[0].getAction());
        assertEquals(editor.packageName, send[0].getComponent().getPackageName());
    }

    @Test
    public void vrViewOpensThePhotoFacingTheCurrentYaw() {
        SphereViewActivity viewer = SphereViewActivityTest.open("a.jpg");
        Touch.drag(viewer, -200, 0);
        float yaw = SphereViewActivityTest.renderer(viewer).getSight().getYaw();
        App.menu(viewer, R.string.text_vr_view);
        VRViewActivity vr = App.next(VRViewActivity.class).get();
        assertEquals(viewer.getFileStreamPath("a.jpg").getPath(), vr.getIntent().getStringExtra(VRViewActivity.SPHERE_IMAGE_FILENAME));
        // The VR screen receives the album file's full path and the yaw the drag left, unchanged.
        assertEquals(yaw, vr.getIntent().getFloatExtra(VRViewActivity.INITIAL_YAW, 0), 0);
        assertFalse(vr.isFinishing());
        assertTrue(vr.findViewById(R.id.cardboard_view) instanceof CardboardView);

        // asked for while the app is in the background, it opens when a screen of the app resumes
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("cn.jalnevo", 1, null);
        // Marking the app's only process as background makes the app count as not in front, so the
        // VR screen is held back and no activity is started.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) viewer.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        App.menu(viewer, R.string.text_vr_view);
        assertNull(shadowOf(App.application()).peekNextStartedActivity());
        Robolectric.buildActivity(AlbumActivity.class).setup();
        // Resuming an album screen is what releases the held VR view, and next() fails unless
        // VRViewActivity is started.
        App.next(VRViewActivity.class);
    }

    @Test
    public void sharingTheCurrentCompositionWritesItAsTheInitialView() throws Exception {
        SphereViewActivity viewer = SphereViewActivityTest.open("a.jpg");
        OpenGLRenderer renderer = SphereViewActivityTest.renderer(viewer);
        Touch.drag(viewer, -200, 0);
        float yaw = renderer.getSight().getYaw();
        // The share control is an action view inside the menu item, so its button is clicked
        // directly; item 0 of the dialog that follows writes the composition copy.
        App.options(viewer).findItem(R.id.share_button).getActionView().findViewById(R.id.btn_share).performClick();
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        File copy = viewer.getFileStreamPath("designatedCompositionfile.jpg");
        App.waitUntil(copy::exists);
        // The heading is expected at one decimal: a yaw of 270.04 gives Math.round(2700.4) = 2700,
        // then 270.0. The pitch stays 0.0 because the drag was only horizontal.
        assertTrue(text(copy).contains("<GPano:InitialViewHeadingDegrees>" + Math.round(yaw * 10) / 10.0 + "</GPano:InitialViewHeadingDegrees>"));
        assertTrue(text(copy).contains("<GPano:InitialViewPitchDegrees>0.0</GPano:InitialViewPitchDegrees>"));
    }
}
