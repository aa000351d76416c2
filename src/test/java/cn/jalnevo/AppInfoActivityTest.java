/*
 * Opens the app info screen and checks the version text. It then taps the second entry in the
 * open-source list and expects that entry's title and license text to show. Finally it presses
 * back and expects the license view to be gone.
 */
package cn.jalnevo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppInfoActivityTest extends AppTest {

    @Test
    public void tappingALicenseShowsItsTextAndBackReturnsToTheList() {
        ActivityController<AppInfoActivity> controller = Robolectric.buildActivity(AppInfoActivity.class).setup();
        AppInfoActivity activity = controller.get();
        // Only the end of the version text is checked, so any text before it passes.
        assertTrue(((TextView) activity.findViewById(R.id.version)).getText().toString().endsWith("1.0"));

        ListView list = (ListView) activity.findViewById(R.id.ossListView);
        // Position 1 is the second row; no view is passed, only the position and id.
        list.performItemClick(null, 1, 1);
        assertTrue(((TextView) activity.findViewById(R.id.license_title)).getText().toString().equals("Cardboard SDK"));
        assertTrue(((TextView) activity.findViewById(R.id.license_text)).getText().toString().contains("Apache License"));

        activity.onBackPressed();
        // After back, the license text view is no longer in the activity's views.
        assertNull(activity.findViewById(R.id.license_text));
    }
}
