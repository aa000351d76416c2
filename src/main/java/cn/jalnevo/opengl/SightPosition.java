package cn.jalnevo.opengl;

import android.opengl.Matrix;

/**
 * Direction of the sight (yaw, pitch, roll in degrees), its zoom and its fling. Written by the UI
 * thread and read by the GL thread.
 */
public class SightPosition {
	/** Degrees turned by a drag across the whole screen base length. */
	private static final float DEGREES_PER_SCREEN = 180f;
	private static final float PITCH_MAX = 90f;
	private static final float PITCH_MIN = -90f;
	private static final float ANGLE_DEFAULT = 120f;
	/** Seconds of one frame: a fling velocity in pixels per second moves this much each frame. */
	private static final float FRAME_SECONDS = 1f / 60f;
	/** Share of the fling velocity kept after each frame. */
	private static final float FLING_DECAY = 0.9f;
	/** Below this velocity in pixels per second the fling stops. */
	private static final float FLING_STOP = 1f;

	private final GazingPoint gazingPoint = new GazingPoint();
	private float gestureModifier = 1f;
	private float yaw;
	private float pitch;
	private float roll;
	private float angle = ANGLE_DEFAULT;
	private float flingX;
	private float flingY;
	private float cameraZ;
	private float cameraAngle;

	public SightPosition() {
		updateCameraAngleAndPosition();
	}

	/**
	 * @param screenBaseLength length in pixels that a drag turns the sight by 180 degrees
	 */
	public synchronized void setGestureModifier(float screenBaseLength) {
		if (screenBaseLength > 0) {
			gestureModifier = DEGREES_PER_SCREEN / screenBaseLength;
		}
	}

	/** Turns the sight left or right by a drag of the given pixels. */
	public synchronized void addYaw(float delta) {
		yaw = normalize(yaw + delta * gestureModifier);
	}

	/** Turns the sight up or down by a drag of the given pixels, at most straight up or down. */
	public synchronized void addPitch(float delta) {
		pitch = Math.max(PITCH_MIN, Math.min(PITCH_MAX, pitch + delta * gestureModifier));
	}

	public synchronized void setFlingX(float flingX) {
		this.flingX = flingX;
	}

	public synchronized void setFlingY(float flingY) {
		this.flingY = flingY;
	}

	public synchronized void stopFling() {
		flingX = 0;
		flingY = 0;
	}

	public void clearFling() {
		stopFling();
	}

	/** Moves the sight by one frame of the fling, then slows the fling down. */
	public synchronized void applyFling() {
		if (flingX != 0 || flingY != 0) {
			addYaw(flingX * FRAME_SECONDS);
			addPitch(flingY * FRAME_SECONDS);
			flingX = Math.abs(flingX * FLING_DECAY) < FLING_STOP ? 0 : flingX * FLING_DECAY;
			flingY = Math.abs(flingY * FLING_DECAY) < FLING_STOP ? 0 : flingY * FLING_DECAY;
		}
	}

	/** Zoom, between GazingPoint.ROOM_ANGLE_MIN and ROOM_ANGLE_MAX. */
	public synchronized void setAngle(float angle) {
		this.angle = Math.max(GazingPoint.ROOM_ANGLE_MIN, Math.min(GazingPoint.ROOM_ANGLE_MAX, angle));
	}

	public synchronized float getAngle() {
		return angle;
	}

	/** Maps the zoom to the camera's distance and angle. */
	public synchronized void updateCameraAngleAndPosition() {
		gazingPoint.changeAngle(angle);
		cameraZ = gazingPoint.getCameraZ();
		cameraAngle = gazingPoint.getCameraAngle();
	}

	public synchronized float getYaw() {
		return yaw;
	}

	public synchronized float getPitch() {
		return pitch;
	}

	public synchronized float getCameraZ() {
		return cameraZ;
	}

	public synchronized float getCameraAngle() {
		return cameraAngle;
	}

	/** Looks straight ahead again. */
	public synchronized void initPosition() {
		yaw = 0;
		pitch = 0;
		roll = 0;
		stopFling();
	}

	/** Leaves the head's pose: the roll goes back to 0 and the view to the default zoom. */
	public synchronized void clearSight() {
		roll = 0;
		pitch = Math.max(PITCH_MIN, Math.min(PITCH_MAX, pitch > 180 ? pitch - 360 : pitch));
		angle = ANGLE_DEFAULT;
		stopFling();
	}

	/** Pitch of the head, in [0, 360). */
	public synchronized void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public synchronized void setRoll(float roll) {
		this.roll = roll;
	}

	public synchronized void updateYaw(float yaw) {
		this.yaw = normalize(yaw);
	}

	/**
	 * Projection of the sight.
	 *
	 * @param frameSize height the view angle is kept for, or 0 for the view's own height
	 */
	public synchronized void fillPerspective(float[] matrix, int frameSize, int width, int height, float near, float far) {
		float fovy = cameraAngle;
		if (frameSize > 0 && height > 0) {
			fovy = (float) Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(cameraAngle / 2)) * height / frameSize));
		}
		Matrix.perspectiveM(matrix, 0, fovy, height > 0 ? (float) width / height : 1f, near, far);
	}

	/** Model-view matrix of the sight: the camera at cameraZ, turned by roll, pitch and yaw. */
	public synchronized void fillSight(float[] matrix) {
		float[] rollMatrix = new float[16];
		Matrix.setIdentityM(rollMatrix, 0);
		Matrix.rotateM(rollMatrix, 0, roll, 0f, 0f, 1f);
		float[] up = new float[4];
		Matrix.multiplyMV(up, 0, rollMatrix, 0, new float[] {0f, 1f, 0f, 0f}, 0);
		Matrix.setLookAtM(matrix, 0, 0, 0, cameraZ, 0, 0, 0, up[0], up[1], up[2]);
		Matrix.rotateM(matrix, 0, pitch, 1f, 0f, 0f);
		Matrix.rotateM(matrix, 0, yaw, 0f, 1f, 0f);
	}

	/** A copy of this sight turned by the given yaw. */
	public synchronized SightPosition getAnotherSight(float deltaYaw) {
		SightPosition another = new SightPosition();
		another.gestureModifier = gestureModifier;
		another.yaw = normalize(yaw + deltaYaw);
		another.pitch = pitch;
		another.roll = roll;
		another.angle = angle;
		another.cameraZ = cameraZ;
		another.cameraAngle = cameraAngle;
		return another;
	}

	private static float normalize(float degrees) {
		float result = degrees % 360f;
		return result < 0 ? result + 360f : result;
	}
}
