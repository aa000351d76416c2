package cn.jalnevo.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import cn.jalnevo.opengl.model.SphereModel;
import cn.jalnevo.sphere.HeadTrackingManager;

import com.google.vrtoolkit.cardboard.CardboardView;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the VR view: the sphere seen by each eye, turned by the head's rotation added to
 * the initial yaw.
 */
public class VRViewRenderer extends SphereImageRenderer implements CardboardView.StereoRenderer {
	private final SightPosition sight = new SightPosition();
	private SphereModel sphereModel;
	private float initialYaw;
	private float headPitch;
	private float headYaw;
	private float headRoll;
	private int eyeWidth;
	private int eyeHeight;

	public VRViewRenderer() {
		sight.setAngle(HeadTrackingManager.VR_VIEW_ANGLE);
		sight.updateCameraAngleAndPosition();
	}

	public void setInitialYaw(float initialYaw) {
		this.initialYaw = initialYaw;
	}

	/**
	 * @param file image to show
	 * @throws DataFormatException if the image cannot be read or is not 2:1
	 */
	public void setupForView(File file) throws DataFormatException {
		try {
			checkSphereImage(file);
		} catch (IOException e) {
			DataFormatException dataFormatException = new DataFormatException(e.getMessage());
			dataFormatException.initCause(e);
			throw dataFormatException;
		}
	}

	@Override
	public void onSurfaceCreated(EGLConfig config) {
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		final Bitmap viewTexture = getTextureBitmap(currentTextureFile.getPath(), viewOriginalWidth);
		try {
			sphereModel = new SphereModel(viewTexture, viewElevationAngle, viewHorizontalAngle);
			viewTexture.recycle();
		} catch (OpenGLException | IOException e) {
			Log.e("VRViewRenderer", "Failed to create model", e);
		}
	}

	@Override
	public void onSurfaceChanged(int width, int height) {
		eyeWidth = width;
		eyeHeight = height;
	}

	/**
	 * @param headView the head's rotation, a 4x4 column-major matrix
	 */
	@Override
	public void onNewFrame(float[] headView) {
		headYaw = (float) Math.toDegrees(Math.atan2(headView[8], headView[10]));
		headPitch = (float) Math.toDegrees(Math.asin(-headView[9]));
		headRoll = (float) Math.toDegrees(Math.atan2(headView[1], headView[5]));
	}

	@Override
	public void onDrawEye(int eye) {
		if (sphereModel == null) {
			return;
		}
		// the models project with aspect 1: a square viewport centred on the eye's
		final int side = Math.max(eyeWidth, eyeHeight);
		GLES20.glViewport(eye * eyeWidth + (eyeWidth - side) / 2, (eyeHeight - side) / 2, side, side);
		sphereModel.setCameraAndAngle(headPitch, initialYaw + headYaw, headRoll,
				sight.getCameraZ(), sight.getCameraAngle());
		sphereModel.draw();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		onSurfaceCreated(config);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		onSurfaceChanged(width, height);
	}

	/** Without the Cardboard view, one eye over the whole surface with the head held still. */
	@Override
	public void onDrawFrame(GL10 gl) {
		final float[] headView = new float[16];
		Matrix.setIdentityM(headView, 0);
		onNewFrame(headView);
		onDrawEye(0);
	}
}
