/*
 * Picks one rotation-vector sensor when constructed and routes its updates to a
 * HeadTrackingListener that drives a SightPosition. startVRView creates and registers the
 * listener, switches the activity to landscape and sets the 82-degree view angle. stopVRView
 * unregisters and drops the listener and lets the screen rotate freely again. The listener field
 * doubles as the started flag: onResume re-registers only while it exists, and onPause unregisters
 * it so no events arrive while the activity is paused.
 */
package cn.jalnevo.sphere;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import cn.jalnevo.opengl.SightPosition;

import java.util.List;

/**
 * Android head tracking
 */
public class HeadTrackingManager {
    private static final String TAG = "HeadTrackingManager";

    /**
     * Field of view handed to SightPosition.setAngle when VR view starts.
     */
    public static final float VR_VIEW_ANGLE = 82.0f;
    private final SensorManager mSensorManager;
    private final Sensor mRotationVectorSensor;
    private HeadTrackingListener mHeadTracker;

    /**
     * Constructor.
     *
     * @param sensorManager the Android sensor manager
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public HeadTrackingManager(SensorManager sensorManager) {
        mSensorManager = sensorManager;
        List<Sensor> sensors;

        // Gyroscope gaming rotation vector.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sensors = sensorManager.getSensorList(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (sensors.size() == 0) {
                // Absolute orientation sensor
                sensors = sensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR);
            }
        } else {
            // Absolute orientation sensor
            sensors = sensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR);
        }
        if (sensors.size() > 0) {
            // The first listed sensor wins; when the list is empty the field stays null and
            // hasRequiredSensor returns false.
            mRotationVectorSensor = sensors.get(0);
            Log.d(TAG, "Sensor type:" + mRotationVectorSensor.getName());
        } else {
            mRotationVectorSensor = null;
            Log.d(TAG, "The sensor isn't in this device.");
        }
    }
    public void startVRView(Activity activity, SightPosition sightPosition) {
        // start runs first, so the listener constructor's initPosition call happens before
        // clearFling and setAngle.
        start(sightPosition);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        sightPosition.clearFling();
        sightPosition.setAngle(VR_VIEW_ANGLE);
    }
    public void stopVRView(Activity activity, SightPosition sightPosition){
        stop();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        sightPosition.clearSight();
    }

    public boolean hasRequiredSensor() {
        return mRotationVectorSensor != null;
    }
    /**
     * Enables head tracking.
     */
    private void start(SightPosition sitePos) {
        // A second start while tracking is already on does nothing, so at most one listener is
        // registered.
        if(mHeadTracker == null) {
            mHeadTracker = new HeadTrackingListener(sitePos);
            register();
        }
    }
    public boolean isStarted() {
        return mHeadTracker != null;
    }
    /**
     * Disables head tracking.
     */
    private void stop() {
        if(mHeadTracker != null) {
            // Unregistering before release stops further events from reaching the listener while
            // it detaches.
            unregister();
            mHeadTracker.release();
            mHeadTracker = null;
        }
    }

    /**
     * On resume
     */
    public void onResume() {
        if(mHeadTracker != null) {
            register();
        }
    }

    /**
     * On pause
     */
    public void onPause() {
        unregister();
    }
    private void register() {
        // Uses game-rate delivery. start and onResume reach this only while a listener is set.
        mSensorManager.registerListener(mHeadTracker,
                mRotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
    }
    private void unregister() {
        mSensorManager.unregisterListener(mHeadTracker);
    }

}
