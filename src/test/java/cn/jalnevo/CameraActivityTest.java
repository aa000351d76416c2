/*
 * Tests the shooting screen against a camera whose files live in a temporary folder. Each test
 * puts the phone on the camera's Wi-Fi, opens the shooting screen from the album's camera tab, and
 * waits until free space and battery are shown. Tests then press the shutter, change the shooting
 * mode and exposure, or set interval shooting. They check the camera's camera.properties values,
 * its JPEG count, the app's files, toasts and the shutter button's waiting state. settings() reads
 * the camera's values again on every call, so polls see changes as they happen.
 */
package cn.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.jalnevo.camera.settingvalue.ShootingMode;
import cn.jalnevo.testing.App;
import cn.jalnevo.view.ShutterButton;

import com.theta.lib.PtpipInitiator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

public class CameraActivityTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The camera's folder; tests write and read its camera.properties file and count its JPEG
     * files.
     */
    private File camera;

    @Before
    public void setUp() throws Exception {
        camera = App.camera(folder.getRoot());
        // Every test starts with the phone on the camera's network.
        App.onCameraWifi();
    }

    private Properties settings() {
        return App.cameraSettings(camera);
    }

    /** A tap on the shutter button, whose inner image takes the clicks. */
    static void shutter(Activity activity) {
        ((ViewGroup) activity.findViewById(R.id.btn_shutter)).getChildAt(1).performClick();
    }

    /** The shooting screen, opened from the camera tab. */
    private CameraActivity open() {
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        // The camera icon in the album leads to the shooting screen, which App.next picks up as
        // the next started activity.
        album.findViewById(R.id.imageView_camera).performClick();
        CameraActivity shooting = App.next(CameraActivity.class).get();
        TextView freeSpace = (TextView) shooting.findViewById(R.id.free_space);
        // Both values are filled in after the screen starts, so the screen is returned only once
        // both are shown.
        App.waitUntil(() -> freeSpace.getText().length() > 0 && ((ImageView) shooting.findViewById(R.id.battery_level)).getDrawable() != null);
        return shooting;
    }

    @Test
    public void theShootingScreenShowsFreeSpaceAndBattery() throws Exception {
        // The file is written before open() so that the screen reads these values when it starts.
        Files.write(new File(camera, "camera.properties").toPath(), "capacity=10\nbattery=HALF\n".getBytes());
        CameraActivity shooting = open();
        // Checks the free space shown for the capacity written above.
        assertEquals("8", ((TextView) shooting.findViewById(R.id.free_space)).getText().toString());
        assertEquals("battery2", App.drawableName((ImageView) shooting.findViewById(R.id.battery_level)));
    }

    @Test
    public void aStillCaptureIsTransferredAndShownWithPostview() {
        CameraActivity shooting = open();
        shutter(shooting);
        // The shutter leads to the sphere viewer, whose intent names the photo that was shot.
        String shown = App.next(SphereViewActivity.class).getIntent().getStringExtra(SphereViewActivity.SPHERE_IMAGE_FILENAME);
        // The camera must hold three JPEG files after the single shot.
        assertEquals(3, camera.list((dir, name) -> name.endsWith(".JPG")).length);
        // The photo is saved in the app's private files under the name passed to the viewer.
        assertTrue(shooting.getFileStreamPath(shown).exists());
    }

    @Test
    public void shootingModeAndExposureReachTheCameraAndABusyCameraRollsBack() throws Exception {
        CameraActivity shooting = open();
        // After the next-area button, the camera must report automatic ISO and a fixed,
        // non-automatic shutter speed.
        shooting.findViewById(R.id.btn_next_area).performClick();
        App.waitUntil(() -> "AUTO".equals(settings().getProperty("isoSpeed")) && settings().getProperty("shutterSpeed") != null
                && !"AUTO".equals(settings().getProperty("shutterSpeed")));
        // The mode is saved in the app's preferences by its id; -1 is returned only if nothing was
        // saved.
        assertEquals(ShootingMode.PRIORITY_SHUTTER.getId(), shooting.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)
                .getInt("SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID", -1));

        SeekBar exposure = (SeekBar) shooting.findViewById(R.id.seekbar_exposure);
        // Moving the bar to its maximum is expected to reach the camera as exposure 2000.
        exposure.setProgress(exposure.getMax());
        // setProgress does not call onStopTrackingTouch, so the listener is called by hand to send
        // the value.
        shadowOf(exposure).getOnSeekBarChangeListener().onStopTrackingTouch(exposure);
        App.waitUntil(() -> "2000".equals(settings().getProperty("exposure")));

        // a movie started on the camera keeps it busy
        Files.write(new File(camera, "camera.properties").toPath(), "stillCaptureMode=0\n".getBytes());
        // Opening a capture this way keeps the camera busy, so the next setting change is refused.
        new PtpipInitiator(null, null).initiateOpenCapture();
        exposure.setProgress(0);
        shadowOf(exposure).getOnSeekBarChangeListener().onStopTrackingTouch(exposure);
        App.waitUntil(() -> shooting.getString(R.string.text_capture_mode_setting_fail_by_device_busy).equals(ShadowToast.getTextOfLatestToast()));
        // After the busy refusal the bar goes back to its earlier maximum instead of staying at
        // zero.
        assertEquals(exposure.getMax(), exposure.getProgress());
        // Ending the capture frees the camera again.
        new PtpipInitiator(null, null).terminateOpenCapture();
    }

    /**
     * Turns interval shooting on through the settings screen and sets number in its picker dialog.
     */
    private static void setTimelapse(int number) {
        TimelapseSettingActivity setting = Robolectric.buildActivity(TimelapseSettingActivity.class).setup().get();
        ((CompoundButton) setting.findViewById(R.id.setting_row_timelapse_switch)).setChecked(true);
        setting.findViewById(R.id.setting_row_timelapse_number).performClick();
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.timelapse_number_picker)).setValue(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void intervalShootingEndsAfterTheNumberSetOrWhenTheUserEndsIt() throws Exception {
        // Two shots per run.
        setTimelapse(2);
        CameraActivity shooting = open();
        // The number reaches the camera once the shooting screen opens.
        App.waitUntil(() -> "2".equals(settings().getProperty("timelapseNumber")));
        shutter(shooting);
        // The end toast and the shutter returning to waiting mark the run as finished.
        App.waitUntil(() -> shooting.getString(R.string.timelapse_end).equals(ShadowToast.getTextOfLatestToast()));
        App.waitUntil(() -> ((ShutterButton) shooting.findViewById(R.id.btn_shutter)).isWaiting());
        // Two shots added to the camera's two starting JPEGs make four, matching three after the
        // single shot above.
        assertEquals(4, camera.list((dir, name) -> name.endsWith(".JPG")).length);

        // Clears the first dialog so the wait below finds only the new one.
        ShadowAlertDialog.reset();
        // A picker value of 1 reaches the camera as timelapseNumber 0, and the run then goes on
        // until the user ends it.
        setTimelapse(1);
        CameraActivity unlimited = open();
        App.waitUntil(() -> "0".equals(settings().getProperty("timelapseNumber")));
        shutter(unlimited);
        // The shutter stays out of waiting while the run goes on, and a second press asks whether
        // to end it.
        App.waitUntil(() -> !((ShutterButton) unlimited.findViewById(R.id.btn_shutter)).isWaiting());
        shutter(unlimited);
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitUntil(() -> ((ShutterButton) unlimited.findViewById(R.id.btn_shutter)).isWaiting());
        // The camera reports capture status 0 once the run has ended.
        assertEquals(0, new PtpipInitiator(null, null).getCaptureStatus());
    }
}
