/*
 * Runs the settings screens against a fake camera folder that is created and put on camera wifi
 * before each test. setting reads a key back from the camera's stored settings, so each test can
 * see what the app sent. The tests cover the status rows and the choices sent for sleep, volume
 * and transfer, and the device info list. They also cover the wifi password flow, including a
 * refused password and firmware too old for it, and the offline state after the camera folder is
 * removed.
 */
package cn.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalnevo.testing.App;
import cn.jalnevo.util.WifiController;
import cn.jalnevo.view.DeviceInfoListRow;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SettingsTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Each test gets its own camera folder from setUp; tests write or delete files in it to change
     * what the camera reports.
     */
    private File camera;

    @Before
    public void setUp() throws Exception {
        camera = App.camera(folder.getRoot());
        App.onCameraWifi();
    }

    private String setting(String key) {
        return App.cameraSettings(camera).getProperty(key);
    }

    /**
     * Reads the status text inside the given settings row.
     */
    private static String status(SettingTopActivity settings, int row) {
        return ((TextView) settings.findViewById(row).findViewById(R.id.setting_list_status)).getText().toString();
    }

    /**
     * Waits for a showing list dialog and taps the item at that index. It then resets the shadow
     * so that the next wait does not find this dialog, which is already handled.
     */
    private static void choose(int item) {
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        ShadowAlertDialog.reset();
    }

    private SettingTopActivity settings() {
        SettingTopActivity settings = Robolectric.buildActivity(SettingTopActivity.class).setup().get();
        // A filled volume status is taken as the sign that the camera's settings have loaded, so
        // every test starts from a loaded screen.
        App.waitUntil(() -> status(settings, R.id.setting_row_volume).length() > 0);
        return settings;
    }

    @Test
    public void settingsShowTheCameraAndSendItTheChoices() {
        SettingTopActivity settings = settings();
        assertEquals(settings.getString(R.string.text_connection_status_online), status(settings, R.id.setting_row_connection_status));
        assertTrue(status(settings, R.id.setting_row_wifi).startsWith(WifiController.RECEPTOR_SSID_START_WITH));
        assertEquals("3 min", status(settings, R.id.setting_row_sleep));
        assertEquals("Loud", status(settings, R.id.setting_row_volume));

        settings.findViewById(R.id.setting_row_sleep).performClick();
        choose(1);
        // The second sleep option sends two values together: sleepDelay 300 and autoPowerOffDelay
        // 10.
        App.waitUntil(() -> "300".equals(setting("sleepDelay")) && "10".equals(setting("autoPowerOffDelay")));
        settings.findViewById(R.id.setting_row_volume).performClick();
        choose(2);
        // The third volume option is sent as shutterVolume 33.
        App.waitUntil(() -> "33".equals(setting("shutterVolume")));
        settings.findViewById(R.id.setting_row_transfer_way).performClick();
        choose(1);
        // The transfer choice is checked only on screen, through the row's status text.
        App.waitUntil(() -> settings.getString(R.string.text_move).equals(status(settings, R.id.setting_row_transfer_way)));
    }

    @Test
    public void deviceInfoShowsModelFirmwareAndSerial() {
        settings().findViewById(R.id.setting_row_camera_version).performClick();
        DeviceInfoActivity info = App.next(DeviceInfoActivity.class).get();
        ListView list = (ListView) info.findViewById(R.id.device_info_list);
        // Waits for the adapter to hold three rows: model, firmware and serial, in that order.
        App.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Simulated 360 Camera", ((DeviceInfoListRow) list.getAdapter().getItem(0)).getValue());
        assertEquals("01.82", ((DeviceInfoListRow) list.getAdapter().getItem(1)).getValue());
        assertEquals("00000001", ((DeviceInfoListRow) list.getAdapter().getItem(2)).getValue());
    }

    @Test
    public void theWifiPasswordIsSentWhenLongEnoughAndARefusalIsReported() {
        settings().findViewById(R.id.setting_row_change_wifi_password).performClick();
        ChangeWifiPasswordActivity change = App.next(ChangeWifiPasswordActivity.class).get();
        EditText password = (EditText) change.findViewById(R.id.wifi_password);
        View ok = change.findViewById(R.id.btn_change_wifi_password);
        // A 5-character password leaves the button disabled; the 12-character one below enables
        // it.
        password.setText("short");
        assertFalse(ok.isEnabled());

        password.setText("new password");
        ok.performClick();
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The change goes through only after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitUntil(() -> "new password".equals(setting("passphrase")));

        // Resetting lets the wait below find the new dialog instead of the one already confirmed.
        ShadowAlertDialog.reset();
        // A password with a non-ASCII letter is refused. A toast reports the error, and the stored
        // passphrase keeps its earlier value.
        password.setText("pass\u00e9word");
        ok.performClick();
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitUntil(() -> change.getString(R.string.error_invalid_password).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("new password", setting("passphrase"));
    }

    @Test
    public void firmwareTooOldToChangeThePasswordSaysSo() throws Exception {
        // Overwrites camera.properties with only an older firmware value.
        Files.write(new File(camera, "camera.properties").toPath(), "firmware=01.30\n".getBytes());
        SettingTopActivity settings = settings();
        settings.findViewById(R.id.setting_row_change_wifi_password).performClick();
        App.waitUntil(() -> settings.getString(R.string.text_need_to_firmupdate_to_change_wifi_password)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCameraSwitchedOffIsReportedAsDisconnected() throws Exception {
        // The files are deleted first because File.delete removes a directory only when it is
        // empty; with the folder gone, the camera counts as switched off.
        for (File file : camera.listFiles()) {
            file.delete();
        }
        camera.delete();
        SettingTopActivity settings = Robolectric.buildActivity(SettingTopActivity.class).setup().get();
        App.waitUntil(() -> settings.getString(R.string.text_connection_status_offline).equals(status(settings, R.id.setting_row_connection_status)));
        // While the camera is offline, the sleep row is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.setting_row_sleep).getVisibility());

        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        ListView list = (ListView) info.findViewById(R.id.device_info_list);
        App.waitUntil(() -> list.getAdapter() != null);
        // With no camera, the list holds a single disconnected row, whose text is read with
        // getText instead of getValue.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(info.getString(R.string.text_wifi_status_disconnected), ((DeviceInfoListRow) list.getAdapter().getItem(0)).getText());
    }
}
