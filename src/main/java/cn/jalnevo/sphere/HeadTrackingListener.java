/*
 * Turns rotation-vector sensor events into pitch, roll and yaw in degrees and pushes them into a
 * SightPosition. Each event becomes a rotation matrix, which is remapped and reduced to three
 * angles. The angles are wrapped into [0, 360) and written out. Yaw is measured from the heading
 * of the first accepted event, so the view starts facing wherever the device pointed then.
 */
package cn.jalnevo.sphere;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.jalnevo.opengl.SightPosition;

/**
 * Head tracking listener
 */
public class HeadTrackingListener implements SensorEventListener {
    private SightPosition mSightPosition;
    private float mStartYaw;
    /**
     * Scratch 4x4 rotation matrix reused for every event; mOrientation below receives azimuth,
     * pitch and roll in radians.
     */
    private final float[] mR = new float[16];
    private final float[] mOrientation = new float[3];
    /**
     * Count of consecutive events whose accuracy is zero or less.
     */
    private int mUnreliable = 0;
    private boolean mIsInitial = false;
    public HeadTrackingListener(SightPosition sightPosition) {
        mSightPosition = sightPosition;
        mSightPosition.initPosition();
    }
    public void release(){
        mSightPosition = new SightPosition();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // An event with accuracy above zero resets the counter. The first 100 low-accuracy events
        // in a row are dropped; after that they are used anyway, so tracking does not stall.
        if(event.accuracy > 0) {
            mUnreliable = 0;
        } else if(mUnreliable++ < 100){
            return;
        }
        // The first accepted event fixes mStartYaw, and nothing here clears mIsInitial again.
        if(!mIsInitial){
            fromRotationVectorToOrientation(event.values, mOrientation);
            mStartYaw = mOrientation[0];
            mIsInitial = true;
        }
        updateSightPosition(event.values);
    }
    private void updateSightPosition(final float[] normalizedRotationVector) {
        fromRotationVectorToOrientation(normalizedRotationVector, mOrientation);
        mSightPosition.setPitch((float)Math.toDegrees(normalize(mOrientation[1])));
        // Roll is shifted by a quarter turn before wrapping, so a raw roll of -π/2 gives 0
        // degrees.
        mSightPosition.setRoll((float)Math.toDegrees(normalize(mOrientation[2] + Math.PI/2)));
        mSightPosition.updateYaw((float)Math.toDegrees(normalize(mOrientation[0] - mStartYaw)));
    }
    /**
     * Wraps an angle into [0, 2π) by adding or subtracting whole turns; for example -π/2 becomes
     * 3π/2 and 5π becomes π.
     */
    private double normalize(double angle) {
        while (angle < 0) {
            angle += 2 * Math.PI;
        }
        while (angle >= 2 * Math.PI) {
            angle -= 2 * Math.PI;
        }
        return angle;
    }
    private void fromRotationVectorToOrientation(float[] normalizedRotationVector, float[] orientation) {
        SensorManager.getRotationMatrixFromVector(mR, normalizedRotationVector);
        // Keeps the X axis and replaces the device Y axis with minus Z, so getOrientation reads
        // angles in the remapped frame.
        SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_X,
                SensorManager.AXIS_MINUS_Z, mR);
        SensorManager.getOrientation(mR, orientation);
    }
}
