/*
 * Maps one angle, clamped below at 60, onto a camera z value and a camera angle using three
 * piecewise-linear segments split at 120 and 240. changeAngle stores both values and the getters
 * read them back.
 */
package cn.jalnevo.opengl;

public class GazingPoint {

	private static final float ROOM_ANGLE_MIN_ON_SURFACE = 120.0f;
	private static final float ROOM_ANGLE_MAX_ON_SURFACE = 240.0f;
	private static final float ROOM_CAMERA_Z_SIZE_ON_SURFACE = -1.00f;
	private static final float ROOM_CAMERA_Y_SIZE_MAX_IN_SPHERE = 1.00f;
	private static final float ROOM_CAMERA_Y_SIZE_MIN_IN_SPHERE = 0.00f;
	private static final float ROOM_CAMERA_Y_SIZE_MAX_OUT_SPHERE = 1.38f;
	private static final float ROOM_CAMERA_Y_SIZE_MIN_OUT_SPHERE = 1.00f;
	private static final float ROOM_CAMERA_ANGLE_MAX = 120.00f;
	private static final float ROOM_CAMERA_ANGLE_MIN = 60.00f;
	public static final float ROOM_ANGLE_MIN = 60.00f;
	public static final float ROOM_ANGLE_MAX = 286.00f;

	private float cameraZ;
	private float cameraAngle;

	/**
	 * Linearly maps inputValue from [inputMin, inputMax] to [outputMin, outputMax] without
	 * clamping; for example 90 in [60, 120] to [0, 1] gives 0.5.
	 */
	private static float interpolate(float inputValue, float inputMin,
			float inputMax, float outputMin, float outputMax) {
		return ((outputMax - outputMin) * (inputValue - inputMin) / (inputMax - inputMin))
				+ outputMin;
	}

	public void changeAngle(float angle) {
		if (angle <= ROOM_ANGLE_MIN_ON_SURFACE) // -120度
		{
			if (angle < ROOM_ANGLE_MIN) {
				angle = ROOM_ANGLE_MIN;
			}
			// Angles 60 to 120 move cameraZ from 0 to -1 with the camera angle fixed at 60; at 120
			// and at 240 neighbouring segments give the same values, so both outputs change
			// continuously.
			cameraZ = -interpolate(angle, ROOM_ANGLE_MIN, ROOM_ANGLE_MIN_ON_SURFACE,
					ROOM_CAMERA_Y_SIZE_MIN_IN_SPHERE,
					ROOM_CAMERA_Y_SIZE_MAX_IN_SPHERE);
			cameraAngle = ROOM_CAMERA_ANGLE_MIN;
		} else if (angle <= ROOM_ANGLE_MAX_ON_SURFACE) // 正面
		{
			cameraZ = ROOM_CAMERA_Z_SIZE_ON_SURFACE;
			cameraAngle = interpolate(angle, ROOM_ANGLE_MIN_ON_SURFACE, ROOM_ANGLE_MAX_ON_SURFACE,
					ROOM_CAMERA_ANGLE_MIN, ROOM_CAMERA_ANGLE_MAX);
		} else // 正面以外のギャップ
		{
			cameraZ = -interpolate(angle, ROOM_ANGLE_MAX_ON_SURFACE, ROOM_ANGLE_MAX,
					ROOM_CAMERA_Y_SIZE_MIN_OUT_SPHERE,
					ROOM_CAMERA_Y_SIZE_MAX_OUT_SPHERE);
			cameraAngle = ROOM_CAMERA_ANGLE_MAX;
		}
	}

	public float getCameraZ() {
		return cameraZ;
	}

	public float getCameraAngle() {
		return cameraAngle;
	}
}
