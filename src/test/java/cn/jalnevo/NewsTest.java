/*
 * Points the local WebService at a temporary tab-separated news file through the webservice.news
 * system property, starting the service before each test and stopping it after. One test checks
 * that opening the album posts a notification counting the new entries, and that a later check
 * after the interval counts only unseen ones. Other tests check that the news screen lists titles
 * with dates and opens a link on tap, and that with the service down it shows either a no-news row
 * or the list cached from an earlier fetch. The last checks that the manual row opens a browser.
 */
package cn.jalnevo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jalnevo.testing.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import webservice.WebService;

public class NewsTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File news;

    @Before
    public void startService() throws Exception {
        // The property is set before WebService.start so that the service reads this file.
        news = folder.newFile("news.tsv");
        System.setProperty("webservice.news", news.getPath());
        // Each line holds an id, a timestamp, a title and a link, separated by tabs.
        entries("n1\t2026-12-01T09:00:00Z\tFirmware update\thttps://127.0.0.1/news/n1",
                "n2\t2026-11-20T09:00:00Z\tNew accessory\thttps://127.0.0.1/news/n2");
        WebService.start();
    }

    @After
    public void stopService() {
        WebService.stop();
        System.clearProperty("webservice.news");
    }

    /**
     * Overwrites the whole file, so later calls replace the earlier entries instead of adding to
     * them.
     */
    private void entries(String... lines) throws Exception {
        Files.write(news.toPath(), String.join("\n", lines).getBytes());
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) App.application().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Flattens the list into "text;" pieces. A plain TextView child contributes its own text, such
     * as the no-news message; any other row contributes its title and date joined by a space.
     */
    private static String newsList(NewsActivity activity) {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.news_list);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) {
                text.append(((TextView) list.getChildAt(i)).getText()).append(';');
            } else {
                text.append(((TextView) list.getChildAt(i).findViewById(R.id.news_list_title)).getText()).append(' ')
                        .append(((TextView) list.getChildAt(i).findViewById(R.id.news_list_date)).getText()).append(';');
            }
        }
        return text.toString();
    }

    @Test
    public void theHourlyCheckNotifiesTheNewEntries() throws Exception {
        Robolectric.buildActivity(AlbumActivity.class).setup();
        App.waitUntil(() -> notifications().size() == 1);
        assertEquals("New articles: 2", shadowOf(notifications().get(0)).getContentText().toString());

        // The new set holds one unseen entry, n3, and n1, which was already counted, so the second
        // notification must say 1.
        entries("n3\t2026-12-10T09:00:00Z\tWinter sale\thttps://127.0.0.1/news/n3",
                "n1\t2026-12-01T09:00:00Z\tFirmware update\thttps://127.0.0.1/news/n1");
        // Backdating the last fetch time by 61 minutes puts it past the hourly interval, so the
        // next album launch checks again instead of skipping.
        App.application().getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putLong(ThetaBaseActivity.getsharedPreferenceKeyDateGetNewsRss(), System.currentTimeMillis() - 61 * 60 * 1000).commit();
        Robolectric.buildActivity(AlbumActivity.class).setup();
        App.waitUntil(() -> notifications().size() == 2);
        assertEquals("New articles: 1", shadowOf(notifications().get(1)).getContentText().toString());
    }

    @Test
    public void newsListsTheEntriesAndATapOpensOne() {
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        // Dates are shown as year, month and day separated by slashes, in the order of the file.
        App.waitUntil(() -> newsList(activity).equals("Firmware update 2026/12/01;New accessory 2026/11/20;"));
        ((ViewGroup) activity.findViewById(R.id.news_list)).getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://127.0.0.1/news/n1", open.getDataString());
    }

    @Test
    public void withTheServiceDownTheCachedListOrNoNewsShows() {
        // The service is stopped before any fetch, so no cache exists yet and only the no-news row
        // can appear.
        WebService.stop();
        NewsActivity empty = Robolectric.buildActivity(NewsActivity.class).setup().get();
        App.waitUntil(() -> newsList(empty).equals(empty.getString(R.string.text_no_news) + ";"));

        startQuietly();
        NewsActivity fetched = Robolectric.buildActivity(NewsActivity.class).setup().get();
        App.waitUntil(() -> newsList(fetched).startsWith("Firmware update"));
        // The cached screen can list the entries only because the fetched screen above stored
        // them.
        WebService.stop();
        NewsActivity cached = Robolectric.buildActivity(NewsActivity.class).setup().get();
        App.waitUntil(() -> newsList(cached).equals("Firmware update 2026/12/01;New accessory 2026/11/20;"));
    }

    @Test
    public void theManualOpensInABrowser() {
        SettingTopActivity settings = Robolectric.buildActivity(SettingTopActivity.class).setup().get();
        settings.findViewById(R.id.setting_row_manual).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://127.0.0.1/manual", open.getDataString());
    }

    /**
     * Wraps the checked exception from start so it can be called in a test method that declares
     * none.
     */
    private static void startQuietly() {
        try {
            WebService.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
