/*
 * Drives the camera screen with a fake camera folder on the camera's wifi. One test checks that a
 * simulated GPS fix is written to the camera's "gps" setting and that turning GPS off in settings
 * removes it. The other feeds an empty permission result and checks that the stored GPS preference
 * has not been turned off. The TargetSdkLocationManager shadow applies to the whole class.
 */
package cn.jalnevo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import cn.jalnevo.testing.App;
import cn.jalnevo.testing.TargetSdkLocationManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;

@Config(shadows = TargetSdkLocationManager.class)
public class LocationTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the camera's gps property; null means the camera holds no position.
     */
    private static String gps(File camera) {
        return App.cameraSettings(camera).getProperty("gps");
    }

    @Test
    public void aFixReachesTheCameraAndTurningGpsOffClearsIt() throws Exception {
        File camera = App.camera(folder.getRoot());
        App.onCameraWifi();
        shadowOf(App.application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        // With the camera's wifi up, tapping the camera icon is expected to open CameraActivity,
        // and the fix is simulated only after that.
        album.findViewById(R.id.imageView_camera).performClick();
        App.next(CameraActivity.class);

        LocationManager locationManager = (LocationManager) App.application().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        fix.setAltitude(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // The prefix checks latitude, longitude and altitude in that order; anything after the
        // altitude is not compared.
        App.waitUntil(() -> gps(camera) != null && gps(camera).startsWith("35.5,139.25,12.0,"));

        SettingTopActivity settings = Robolectric.buildActivity(SettingTopActivity.class).setup().get();
        settings.findViewById(R.id.setting_row_gps).performClick();
        App.waitUntil(() -> gps(camera) == null);
    }

    @Test
    public void anInterruptedLocationRequestChangesNothing() throws Exception {
        App.camera(folder.getRoot());
        App.onCameraWifi();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        album.findViewById(R.id.imageView_camera).performClick();
        CameraActivity camera = App.next(CameraActivity.class).get();
        // Empty permission and result arrays stand for an interrupted request. Because the lookup
        // defaults to true, the assertion passes if the key is absent or true, and fails only if
        // it was set to false.
        camera.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(camera.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).getBoolean("SHARED_PREFERENCE_KEY_GPS", true));
    }
}
