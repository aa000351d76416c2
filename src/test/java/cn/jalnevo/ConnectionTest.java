/*
 * Covers connecting to the camera from the album. On start the camera's clock is set close to the
 * phone's, and after a lost session a pull-to-refresh connects again. With no network up the album
 * still shows, and a pull shows a failure toast. Off the camera's Wi-Fi, a pull offers the saved
 * camera network, and choosing it lets the album list reach the same row count as when connected.
 * The camera's state is read from the camera.properties file in its temporary folder.
 */
package cn.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalnevo.testing.App;
import cn.jalnevo.testing.Touch;
import cn.jalnevo.util.WifiController;

import com.theta.lib.ptpip.connector.PtpipConnector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;

public class ConnectionTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Counts the album list's rows; a list with no adapter counts as 0.
     */
    private static int rows(AlbumActivity album) {
        ListView list = (ListView) album.findViewById(R.id.album_list);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /**
     * Depth-first search for the first ListView, checking view itself first; returns null if none
     * is found.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void connectingSetsTheCameraClockOnResumeAndOnPull() throws Exception {
        File camera = App.camera(folder.getRoot());
        App.onCameraWifi();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        // Connected to the camera, the album list has three rows; the tests without the camera see
        // two.
        App.waitUntil(() -> rows(album) == 3);
        File settings = new File(camera, "camera.properties");
        // timeOffset must be under a minute either way, so the camera's clock ends up close to the
        // phone's.
        assertTrue(Math.abs(Long.parseLong(App.cameraSettings(camera).getProperty("timeOffset"))) < 60000);

        // the camera lost the session; a pull connects again
        PtpipConnector.close();
        // Deleting the file lets the wait below see it written again by the reconnect.
        settings.delete();
        Touch.pull(album.findViewById(R.id.pull_refresh_scrollview));
        App.waitUntil(() -> settings.exists() && PtpipConnector.isConnected());
    }

    @Test
    public void withNoWifiNetworkUpTheAlbumShowsAndAPullSaysSo() throws Exception {
        App.camera(folder.getRoot());
        App.onCameraWifi();
        // With every network removed from the ConnectivityManager, the album must still load.
        shadowOf((ConnectivityManager) App.application().getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        // Two rows: the album comes up without the camera.
        App.waitUntil(() -> rows(album) == 2);
        Touch.pull(album.findViewById(R.id.pull_refresh_scrollview));
        App.waitUntil(() -> album.getString(R.string.text_failed_to_connect).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void offTheCamerasWifiThePhoneSwitchesToTheNetworkChosen() throws Exception {
        App.camera(folder.getRoot());
        WifiManager wifiManager = (WifiManager) App.application().getSystemService(Context.WIFI_SERVICE);
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("home");
        // The phone reports a home network, not the camera's.
        shadowOf(wifiManager).setConnectionInfo(home);
        WifiConfiguration cameraNetwork = new WifiConfiguration();
        // WifiConfiguration holds the SSID in quotes; it is the camera prefix followed by a
        // number.
        cameraNetwork.SSID = "\"" + WifiController.RECEPTOR_SSID_START_WITH + "00000001\"";
        cameraNetwork.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiManager.addNetwork(cameraNetwork);
        // Marks the camera as connected to once before this album opens.
        App.application().getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_HAS_BEEN_CONNECTED_TO_CAMERA_ONCE, true).commit();

        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        App.waitUntil(() -> rows(album) == 2);
        Touch.pull(album.findViewById(R.id.pull_refresh_scrollview));
        App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView networks = listIn(dialog.getWindow().getDecorView());
        // The dialog's first row must show the SSID without its quotes.
        View choice = networks.getAdapter().getView(0, null, networks);
        assertEquals(WifiController.RECEPTOR_SSID_START_WITH + "00000001", ((TextView) choice).getText().toString());

        // the phone joins the network it was asked to
        App.onCameraWifi();
        // Choosing the row must bring the album to three rows, as when connected to the camera.
        networks.performItemClick(choice, 0, 0);
        App.waitUntil(() -> rows(album) == 3);
    }
}
