/*
 * Checks that License maps a license title, as resolved from the app's resources, back to its text
 * file name, and gives null for a title that matches none.
 */
package cn.jalnevo.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    @Test
    public void titleFromResourcesNamesTheLicenseFile() {
        Context context = RuntimeEnvironment.getApplication();
        // The title is read through the context, so the lookup is tested against the resource text
        // the app actually shows.
        String title = context.getString(License.CARDBOARD_SDK.getTitleResourceId());
        assertEquals("cardboardSDK.txt", License.getFileNameFromTitle(title, context));
        assertNull(License.getFileNameFromTitle("unknown", context));
    }
}
