import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalnevo.AlbumActivity;
import cn.jalnevo.R;
import cn.jalnevo.TitleActivity;
import cn.jalnevo.testing.App;

import com.theta.lib.ptpip.connector.PtpipConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import webservice.WebService;

/**
 * Starts the app under Robolectric: the camera stand-in on a folder of photos, the web service
 * stand-in, the launcher
 * activity, its splash, and the album it moves to, whose rows are printed. It asserts nothing.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // the folder given with -Dcamera.storage, else a new one with two photos
        String given = System.getProperty("camera.storage");
        File camera = given != null ? new File(given) : App.camera(Files.createTempDirectory("camera").toFile());
        System.setProperty("camera.storage", camera.getPath());
        System.out.println("camera stand-in: " + camera);
        WebService.start();
        System.out.println("web service stand-in: https://127.0.0.1");
        App.onCameraWifi();

        Robolectric.buildActivity(TitleActivity.class).setup();
        AlbumActivity album = App.<AlbumActivity>next(AlbumActivity.class).get();
        App.runServices();
        System.out.println("little-planet thumbnails made:");
        for (String name : album.fileList()) {
            if (name.startsWith("little_planet_thumbs_")) {
                System.out.println("  " + name);
            }
        }
        ListView rows = (ListView) album.findViewById(R.id.album_list);
        ImageView status = (ImageView) album.findViewById(R.id.connection_status_picture);
        // the album is drawn again once the camera, if there is one, is connected
        App.waitUntil(() -> rows.getAdapter() != null && status.getDrawable() != null
                && (!camera.isDirectory() || PtpipConnector.isConnected()));
        long settled = System.currentTimeMillis() + 1000;
        App.waitUntil(() -> System.currentTimeMillis() > settled);
        System.out.println("AlbumActivity rows:");
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView text = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.album_list_text);
            System.out.println("  " + text.getText());
        }
        System.out.println("connection status picture: "
                + album.getResources().getResourceEntryName(shadowOf(status.getDrawable()).getCreatedFromResId()));
    }
}
