/*
 * Posts an album photo from the sphere viewer through the post screen to the local WebService.
 * share opens the viewer's share menu and leads to PostActivity. post presses the post button and
 * then hands the post screen's result back to the viewer by hand. The tests check the note length
 * limit, the hashtag suffix, the uploaded bytes, and the browse link and log lines. They also
 * check that a failed post can be retried once the service is back.
 */
package cn.jalnevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import cn.jalnevo.testing.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.util.Map;

import webservice.WebService;

public class PostTest extends AppTest {

    @Before
    public void startService() throws Exception {
        WebService.start();
        // Every test starts with a single album photo, a.jpg.
        App.albumPhoto("a.jpg", "20260101T100000");
    }

    @After
    public void stopService() {
        WebService.stop();
    }

    /** The viewer's share button, posting the photo as is, up to the post screen. */
    private static PostActivity share(SphereViewActivity viewer) {
        App.options(viewer).findItem(R.id.share_button).getActionView().findViewById(R.id.btn_share).performClick();
        // The choice dialog may not be showing yet when the click returns, so the helper waits for
        // it before picking an item.
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return App.next(PostActivity.class).get();
    }

    private static void post(SphereViewActivity viewer, PostActivity post) {
        App.options(post).findItem(R.id.post_button).getActionView().findViewById(R.id.btn_post).performClick();
        // The viewer started PostActivity for a result. Passing the same intent, result code and
        // data to receiveResult runs the viewer's result handling as a device would.
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivityForResult().intent,
                shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
    }

    @Test
    public void aPhotoIsPostedWithItsNoteAndShared() throws Exception {
        SphereViewActivity viewer = SphereViewActivityTest.open("a.jpg");
        PostActivity post = share(viewer);
        View postButton = App.options(post).findItem(R.id.post_button).getActionView().findViewById(R.id.btn_post);
        ((Switch) post.findViewById(R.id.switch_hash_tag)).setChecked(true);
        EditText note = (EditText) post.findViewById(R.id.photo_comment);
        // With the hashtag switch on, 245 characters show a counter of -1 and disable the post
        // button; a short note enables it again.
        note.setText(new String(new char[245]).replace('\0', 'x'));
        assertEquals("-1", ((TextView) post.findViewById(R.id.text_count)).getText().toString());
        assertFalse(postButton.isEnabled());
        note.setText("At the top");
        assertTrue(postButton.isEnabled());

        post(viewer, post);
        App.waitUntil(() -> viewer.findViewById(R.id.post_status_succeeded).getVisibility() == View.VISIBLE);
        Map<String, Object> created = WebService.getLatestPost();
        // The posted note is the typed text, followed by a space and the hashtag string.
        assertEquals("At the top " + viewer.getString(R.string.text_hash_tag), created.get("note"));
        String sphereUri = (String) created.get("sphere_uri");
        String sphereId = sphereUri.substring(sphereUri.lastIndexOf('/') + 1);
        // The sphere id is the last path segment of the returned URI, and the upload stored under
        // that id must match the file's bytes exactly.
        assertArrayEquals(Files.readAllBytes(viewer.getFileStreamPath("a.jpg").toPath()), WebService.getUpload(sphereId).getImage());

        viewer.findViewById(R.id.btn_browse).performClick();
        assertEquals(sphereUri, shadowOf(viewer).getNextStartedActivity().getDataString());
        // The share and analytics libraries are checked only through their log output.
        assertTrue(ShadowLog.getLogsForTag("ShareSDK").stream().anyMatch(log -> log.msg.contains("url=" + sphereUri)));
        assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(log -> log.msg.contains("label=post from app")));
    }

    @Test
    public void aFailedPostCanBeRetried() {
        SphereViewActivity viewer = SphereViewActivityTest.open("a.jpg");
        PostActivity post = share(viewer);
        // Stopping the service after the post screen is reached makes the first attempt fail.
        WebService.stop();
        post(viewer, post);
        App.waitUntil(() -> viewer.findViewById(R.id.post_status_failed).getVisibility() == View.VISIBLE);

        startServiceQuietly();
        viewer.findViewById(R.id.btn_post_retry).performClick();
        App.waitUntil(() -> viewer.findViewById(R.id.post_status_succeeded).getVisibility() == View.VISIBLE);
    }

    private static void startServiceQuietly() {
        try {
            WebService.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
