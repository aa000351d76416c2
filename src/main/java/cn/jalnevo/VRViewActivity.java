package cn.jalnevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.opengl.VRViewRenderer;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardDeviceParams;
import com.google.vrtoolkit.cardboard.CardboardView;

import java.io.File;
import java.util.zip.DataFormatException;

/**
 * The type VRView activity displays sphere image in Google Cardboard view.
 */
public class VRViewActivity extends CardboardActivity {

    /** key of parameter of sphere image filename. */
    public static final String SPHERE_IMAGE_FILENAME = "SPHERE_IMAGE_FILENAME";

    /** key of parameter of initial yaw. */
    public static final String INITIAL_YAW = "INITIAL_YAW";

    /** initial yaw value. */
    private static final float INITIAL_YAW_DEFAULT = 0;

    /** Distance between lens centers. */
    private static final float INTER_LENS_DISTANCE = 0.06f;

    /** Distance between the center line and the lens center. */
    private static final float VERTICAL_DISTANCE_TO_LENS_CENTER = 0.035f;

    /** Distance between the center of the screen and the center of the lens. */
    private static final float SCREEN_TO_LENS_DISTANCE = 0.065f;

    /** runnable when the activity start. */
    private static OnActivityStartListener onActivityStartListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String imageFilePath = intent.getStringExtra(SPHERE_IMAGE_FILENAME);
        float initialYaw = intent.getFloatExtra(INITIAL_YAW, INITIAL_YAW_DEFAULT);

        // The filename extra must be present, because new File(null) throws NullPointerException.
        File file = new File(imageFilePath);

        setContentView(R.layout.activity_vrview);

        CardboardView cardboardView = (CardboardView) findViewById(R.id.cardboard_view);

        VRViewRenderer renderer = new VRViewRenderer();
        renderer.setInitialYaw(initialYaw);
        // If the image cannot be prepared, the activity closes before any renderer is attached to
        // the view.
        try {
            renderer.setupForView(file);
        } catch (DataFormatException e) {
            Log.e("VRViewActivity", "failed to set up for view", e);
            finish();
            return;
        }
        // Associate a CardboardView.StereoRenderer with cardboardView.
        cardboardView.setRenderer((CardboardView.StereoRenderer) renderer);
        // With GL state restore off, the renderer cannot rely on GL state being kept between its
        // own calls and the Cardboard distortion pass.
        cardboardView.setRestoreGLStateEnabled(false);

        cardboardView.setSettingsButtonEnabled(false);
        cardboardView.setAlignmentMarkerEnabled(false);

        // Overrides the viewer geometry in metres: 0.06 is 60 mm between lens centres, 35 mm
        // vertically from the centre line, and 65 mm from the screen. Changes apply only after
        // updateCardboardDeviceParams.
        CardboardDeviceParams cardboardDeviceParams = cardboardView.getCardboardDeviceParams();
        cardboardDeviceParams.setScreenToLensDistance(SCREEN_TO_LENS_DISTANCE);
        cardboardDeviceParams.setInterLensDistance(INTER_LENS_DISTANCE);
        cardboardDeviceParams.setVerticalDistanceToLensCenter(VERTICAL_DISTANCE_TO_LENS_CENTER);
        cardboardView.updateCardboardDeviceParams(cardboardDeviceParams);

        // Associate the cardboardView with this activity.
        setCardboardView(cardboardView);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // This analytics start is paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Execute the runnable to process it when ready to display the screen
        if (null != onActivityStartListener) {
            onActivityStartListener.onStartActivity();
            onActivityStartListener = null;
        }
    }

    /**
     * Expand sphere images with Google Cardboard
     * 
     * @param activity Start activity
     * @param imagePath Sphere image path
     * @param initialYaw Yaw of the angle to start up the playback
     */
    public static void startViewVRViewActivity(Activity activity, String imagePath,
            float initialYaw) {
        // ACTION_VIEW is set together with an explicit class, so only VRViewActivity receives this
        // intent.
        Intent intent = new Intent(activity, VRViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(VRViewActivity.SPHERE_IMAGE_FILENAME, imagePath);
        intent.putExtra(VRViewActivity.INITIAL_YAW, initialYaw);
        activity.startActivity(intent);
    }

    /**
     * Starts the VR view, or defers it until the application is in the foreground.
     * 
     * @param activity the activity
     * @param imagePath the image path
     * @param initialYaw the angle to start up the playback
     */
    public static void startView(final Activity activity, final String imagePath,
            final float initialYaw) {
        // In the background the start is stored and run on the next onResume of a
        // ThetaBaseActivity, such as the calling viewer. A second call before then replaces the
        // first.
        if (ThetaBaseActivity.isApplicationForeground(activity)) {
            startViewVRViewActivity(activity, imagePath, initialYaw);
        } else {
            ThetaBaseActivity.onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewVRViewActivity(activity, imagePath, initialYaw);
                }
            };
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

}
