/*
 * Checks that the album screen's start and stop and a confirmed delete of one selected photo each
 * leave a line under the tracker's log tag. Robolectric's captured logs are searched by substring.
 * The delete line is polled for after the dialog click, and the stop line is checked right after
 * the activity is paused and stopped.
 */
package cn.jalnevo;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import cn.jalnevo.testing.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsTest extends AppTest {

    /**
     * True when any captured line under the tracker tag contains text; it is a substring match, so
     * a longer message still counts.
     */
    private static boolean sent(String text) {
        return ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void screensAndTheAlbumDeleteReachTheAnalytics() throws Exception {
        App.albumPhoto("a.jpg", "20260101T100000");
        ActivityController<AppAlbumActivity> controller = Robolectric.buildActivity(AppAlbumActivity.class).setup();
        AppAlbumActivity album = controller.get();
        assertTrue(sent("activityStart AppAlbumActivity"));

        Map<String, View> thumbs = new HashMap<>();
        App.waitUntil(() -> App.thumbList(album, thumbs).size() == 2);
        thumbs.get("a.jpg").performLongClick();
        album.findViewById(R.id.btn_del_off).performClick();
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete's label is polled for, since it may be logged after the dialog click returns.
        App.waitUntil(() -> sent("label=execution from app_album_list"));

        // Stop is reached through pause, as in a real lifecycle, and its log line is then checked
        // at once.
        controller.pause().stop();
        assertTrue(sent("activityStop AppAlbumActivity"));
    }
}
