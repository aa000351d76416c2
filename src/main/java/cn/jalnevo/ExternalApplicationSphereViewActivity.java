package cn.jalnevo;

import android.app.Activity;
import android.content.Intent;

/**
 * The sphere view of an image shared from another application.
 */
public class ExternalApplicationSphereViewActivity extends SphereViewActivity {

    /**
     * Display the image shared from another application.
     *
     * @param activity
     *            Activity that transits to this
     * @param imageFilePath
     *            the absolute path of the image
     */
    public static void startView(Activity activity, String imageFilePath) {
        Intent intent = new Intent(activity, ExternalApplicationSphereViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(SPHERE_IMAGE_FILENAME, imageFilePath);
        activity.startActivity(intent);
    }
}
