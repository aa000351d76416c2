/*
 * Drives the video recording screen against a fake camera folder whose camera.properties sets
 * still capture mode 0 and a 60-second recording limit. The first test checks that the countdown
 * starts at the limit, runs while recording and resets after stopping. The second sets capacity 0
 * so that starting fails. It then checks that the error dialog appears, that the button becomes
 * usable again, and that the dialog survives the activity being recreated.
 */
package cn.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jalnevo.testing.App;
import cn.jalnevo.testing.TargetSdkLocationManager;
import cn.jalnevo.view.RecordButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class RecordActivityTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordingStartsCountsDownAndStops() throws Exception {
        File camera = App.camera(folder.getRoot());
        // With these properties the camera icon leads to RecordActivity, and the 60-second limit
        // shows as 01:00.
        Files.write(new File(camera, "camera.properties").toPath(), "stillCaptureMode=0\nrecordingLimit=60\n".getBytes());
        App.onCameraWifi();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        album.findViewById(R.id.imageView_camera).performClick();
        RecordActivity record = App.next(RecordActivity.class).get();
        TextView timer = (TextView) record.findViewById(R.id.count_down_timer);
        App.waitUntil(() -> "01:00".equals(timer.getText().toString()));

        RecordButton button = (RecordButton) record.findViewById(R.id.btn_record);
        ((ViewGroup) button).getChildAt(1).performClick();
        App.waitUntil(() -> !button.isWaiting() && record.findViewById(R.id.indicate_recording).getVisibility() == View.VISIBLE);
        // A timer at 00:58 means two seconds have passed since recording began, so it counts down
        // while recording.
        App.waitUntil(() -> "00:58".equals(timer.getText().toString()));

        ((ViewGroup) button).getChildAt(1).performClick();
        App.waitUntil(() -> button.isWaiting());
        App.waitUntil(() -> record.getString(R.string.recording_finished).equals(ShadowToast.getTextOfLatestToast()));
        // After recording stops, the timer returns to the full limit.
        App.waitUntil(() -> "01:00".equals(timer.getText().toString()));
    }

    @Test
    @Config(shadows = TargetSdkLocationManager.class)
    public void aRecordingThatFailsToStartLeavesTheButtonUsableAndItsDialogSurvivesRotation() throws Exception {
        File camera = App.camera(folder.getRoot());
        // capacity=0 is what makes the start fail here.
        Files.write(new File(camera, "camera.properties").toPath(), "stillCaptureMode=0\nrecordingLimit=60\ncapacity=0\n".getBytes());
        App.onCameraWifi();
        Robolectric.buildActivity(AlbumActivity.class).setup().get().findViewById(R.id.imageView_camera).performClick();
        ActivityController<RecordActivity> controller = App.next(RecordActivity.class);
        RecordButton button = (RecordButton) controller.get().findViewById(R.id.btn_record);
        // Waits until the child is enabled, so the tap is not lost before the button accepts it.
        App.waitUntil(() -> ((ViewGroup) button).getChildAt(1).isEnabled());
        ((ViewGroup) button).getChildAt(1).performClick();
        App.waitUntil(() -> controller.get().getFragmentManager().findFragmentByTag("CameraErrorDialog") != null
                && ((ViewGroup) button).getChildAt(1).isEnabled());

        // recreate destroys and rebuilds the activity as a rotation does. The dialog is then
        // looked up by its tag in the new fragment manager, so it must have been restored.
        controller.recreate();
        DialogFragment dialog = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("CameraErrorDialog");
        assertEquals(controller.get().getString(R.string.text_failed_to_shoot),
                shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString());
    }
}
