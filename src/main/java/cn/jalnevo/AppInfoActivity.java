/*
 * Shows the application's version and a list of license titles built from License.values().
 * Tapping a title reads the matching asset file and lays its text over the list. Back removes that
 * overlay before it leaves the activity, and licenseView is the state that showLicense and
 * onBackPressed share for this. startView opens the screen at once when the application is in the
 * foreground. Otherwise it stores a listener that opens the screen when that listener is called.
 */
package cn.jalnevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.license.License;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity of the application's version and the licenses of the libraries it uses.
 */
public class AppInfoActivity extends SettingTabBaseActivity {

    /** The license text shown over the list, or null while the list shows. */
    private View licenseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_app_info);
        super.onCreate(savedInstanceState);

        TextView version = (TextView) findViewById(R.id.version);
        // The label is the version title string, one space, then the version name the application
        // reports.
        version.setText(getString(R.string.text_version_title) + " " + ThetaApplication.getInstance().getVersionName());

        // Titles are added in enum order, so list positions follow License.values(). The click
        // handler still passes the title rather than the position.
        List<String> titles = new ArrayList<String>();
        for (License license : License.values()) {
            titles.add(getString(license.getTitleResourceId()));
        }
        ListView ossListView = (ListView) findViewById(R.id.ossListView);
        ossListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        ossListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The title, not the position, goes to showLicense, and
                // License.getFileNameFromTitle maps it back to an asset file name.
                showLicense((String) parent.getItemAtPosition(position));
            }
        });
    }

    /**
     * Shows the text of the license over the list.
     *
     * @param title title of the license
     */
    private void showLicense(String title) {
        String fileName = License.getFileNameFromTitle(title, this);
        String text;
        // Try-with-resources closes the asset stream on success and on every exception.
        try (InputStream in = getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is collected as bytes before decoding, so a multi-byte UTF-8
            // character that falls across two 4096-byte reads is not split.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            text = out.toString("UTF-8");
        } catch (IOException e) {
            Log.e("AppInfoActivity", "failed to read " + fileName, e);
            // If reading fails, nothing is inflated and licenseView keeps its previous value, so
            // the list stays usable.
            return;
        }
        // With a null parent, the view's size comes from the layout params given to addContentView
        // below.
        licenseView = getLayoutInflater().inflate(R.layout.activity_license, null);
        ((TextView) licenseView.findViewById(R.id.license_title)).setText(title);
        ((TextView) licenseView.findViewById(R.id.license_text)).setText(text);
        // addContentView stacks the license on top of the existing content instead of replacing
        // it, so the list stays underneath and reappears when onBackPressed removes the overlay.
        addContentView(licenseView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onBackPressed() {
        // Back from a license returns to the list.
        if (licenseView != null) {
            ((ViewGroup) licenseView.getParent()).removeView(licenseView);
            // Clearing the field makes the next Back press leave the activity through
            // super.onBackPressed.
            licenseView = null;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Display the application information screen.
     *
     * @param activity
     *            The instance of {@link Activity}
     */
    public static void startView(final Activity activity) {
        // When the application is not in the foreground, the start is deferred by storing a
        // listener in onActivityStartListener, which replaces any listener stored before.
        if (isApplicationForeground(activity)) {
            startAppInfoView(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                public void onStartActivity() {
                    startAppInfoView(activity);
                }
            };
        }
    }

    private static void startAppInfoView(Activity activity) {
        Intent intent = new Intent(activity, AppInfoActivity.class);
        // With CLEAR_TOP and SINGLE_TOP together, an instance already in the task is brought
        // forward, with the activities above it cleared, instead of a second instance being
        // stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
