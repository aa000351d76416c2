package cn.jalnevo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import cn.jalnevo.R;
import cn.jalnevo.db.DBAdapter;
import cn.jalnevo.db.entity.PhotoInfo;
import cn.jalnevo.entity.Photo;
import cn.jalnevo.view.ThumbnailFrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import cn.jalnevo.util.WifiController;

import com.theta.lib.SimulatedCamera;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as Android would under Robolectric: starts what it asks to start, runs its
 * services and lets its background tasks finish.
 */
public final class App {
    private App() {
    }

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the camera stand-in at a folder with two 2:1 photos. */
    public static File camera(File folder) throws IOException {
        // taken an hour apart on one day
        long taken = new GregorianCalendar(2026, Calendar.JANUARY, 5, 10, 0).getTimeInMillis();
        Images.jpeg(new File(folder, "R0010001.JPG"), 200, 100).setLastModified(taken);
        Images.jpeg(new File(folder, "R0010002.JPG"), 200, 100).setLastModified(taken + 3600000);
        System.setProperty("camera.storage", folder.getPath());
        return folder;
    }

    /** What the camera was sent and holds, as its camera.properties shows it. */
    public static Properties cameraSettings(File camera) {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(new File(camera, "camera.properties"))) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return settings;
    }

    /** Switches the camera off and forgets it, as at the start of a test. */
    public static void reset() {
        SimulatedCamera.close();
        System.clearProperty(SimulatedCamera.STORAGE_PROPERTY);
    }

    /** The name of the drawable resource the view shows. */
    public static String drawableName(ImageView view) {
        return application().getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /**
     * Saves a photo in the app's album as the app records one: its file, a little-planet
     * thumbnail and its database row.
     */
    public static void albumPhoto(String name, String captureDate) throws IOException {
        Images.jpeg(application().getFileStreamPath(name), 200, 100);
        Images.jpeg(application().getFileStreamPath(Photo.APP_THUMB_PREFIX + name), 20, 20);
        Photo photo = new Photo();
        photo.setImageFileName(name);
        photo.setAppThumbFileName(Photo.APP_THUMB_PREFIX + name);
        photo.setCaptureDate(captureDate);
        new DBAdapter(application()).save(new PhotoInfo(photo));
    }

    /** The day headers and photo names of a thumbnail list, in order, and their thumbnail views. */
    public static List<String> thumbList(Activity activity, Map<String, View> views) {
        List<String> list = new ArrayList<>();
        ViewGroup thumbs = (ViewGroup) activity.findViewById(R.id.thumb_linear_layout);
        for (int i = 0; i < thumbs.getChildCount(); i++) {
            View child = thumbs.getChildAt(i);
            if (child instanceof TextView) {
                list.add(((TextView) child).getText().toString());
                continue;
            }
            ViewGroup row = (ViewGroup) child;
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof ThumbnailFrameLayout) {
                    ThumbnailFrameLayout frame = (ThumbnailFrameLayout) row.getChildAt(j);
                    // a photo on the camera by its name there, one in the app by its file
                    Photo photo = frame.getImage();
                    String name = photo.getFilename() != null ? photo.getFilename() : photo.getImageFileName();
                    list.add(name);
                    views.put(name, frame.findViewById(R.id.circle_thumb));
                }
            }
        }
        return list;
    }

    /** Where the view shows once its screen is laid out at 720x1280; empty when it does not show. */
    public static Rect onScreen(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Rect shown = new Rect();
        return view.getGlobalVisibleRect(shown) ? shown : new Rect();
    }

    /** The options menu, as the action bar has the activity make it. */
    public static Menu options(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Chooses the item of the activity's options menu that has the title. */
    public static void menu(Activity activity, int title) {
        Menu menu = options(activity);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                // its own listener first, then the activity, as the framework does
                if (!((MenuItemImpl) menu.getItem(i)).invoke()) {
                    activity.onOptionsItemSelected(menu.getItem(i));
                }
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /** Puts the phone on the camera's Wi-Fi network. */
    public static void onCameraWifi() {
        WifiManager wifiManager = (WifiManager) application().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(WifiController.RECEPTOR_SSID_START_WITH + "00000001");
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
    }

    /** Idles the main looper until the condition holds, letting background tasks run. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity the app starts next, and creates, starts and resumes it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> next(Class<T> expected) {
        Intent[] intent = new Intent[1];
        // implicit intents, such as the gallery's picker, are not this app's screens
        waitUntil(() -> (intent[0] = shadowOf(application()).getNextStartedActivity()) != null
                && intent[0].getComponent() != null);
        ComponentName component = intent[0].getComponent();
        if (!component.getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + intent[0] + ", not " + expected.getName());
        }
        return Robolectric.buildActivity(expected, intent[0]).setup();
    }

    /** Runs the intents of services that the app started, and those they start, one by one. */
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(application()).getNextStartedService()) != null) {
            handle(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private static void handle(Intent intent) {
        try {
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
