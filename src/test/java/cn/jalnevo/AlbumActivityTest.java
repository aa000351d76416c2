package cn.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalnevo.testing.App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class AlbumActivityTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Joins each row's text with ';' and appends the status picture's name, so offline gives "In
     * storage;Gallery;" plus "img3".
     */
    private static String rows(AlbumActivity album) {
        ListView list = (ListView) album.findViewById(R.id.album_list);
        // getAdapter() is null until the list is filled, so this waits for it first.
        App.waitUntil(() -> list.getAdapter() != null);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.album_list_text)).getText()).append(';');
        }
        return rows + App.drawableName((ImageView) album.findViewById(R.id.connection_status_picture));
    }

    @Test
    public void cameraRowOnlyWhileTheCameraIsConnectedInAStillMode() throws Exception {
        AlbumActivity offline = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        assertEquals("In storage;Gallery;img3", rows(offline));
        assertTrue(App.onScreen(offline.findViewById(R.id.album_list)).height() > 0);

        File camera = App.camera(folder.getRoot());
        App.onCameraWifi();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        App.waitUntil(() -> rows(album).endsWith("img4"));
        assertEquals("In storage;Gallery;Camera storage;img4", rows(album));

        Files.write(new File(camera, "camera.properties").toPath(), "stillCaptureMode=0\n".getBytes());
        AlbumActivity movieMode = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        App.waitUntil(() -> rows(movieMode).endsWith("img6"));
        assertEquals("In storage;Gallery;img6", rows(movieMode));
    }
}
