/*
 * Drives the interactive sphere view: gesture methods feed deltas and fling speeds into a
 * SightPosition, and each onDrawFrame turns its state into camera settings for the sphere model. A
 * tilt model is kept alongside on the same texture so an export can be rendered on request.
 * onSurfaceCreated reads currentTextureFile, so it must be set before the GL surface is created.
 * Each later frame first applies any pending texture change, then does one of export, thumbnail
 * capture or a normal sphere draw.
 */
package cn.jalnevo.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import cn.jalnevo.opengl.model.SphereModel;
import cn.jalnevo.opengl.model.TiltModel;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer extends SphereImageRenderer {
	private static final int THUMB_FOR_POST_SIDE_LENGTH = 210;
	private final SightPosition sight = new SightPosition();

	private SphereModel sphereModel;
	private TiltModel tiltModel;
	private int viewportWidth;
	private int viewportHeight;

	public OpenGLRenderer() {
	}

	public void setupForView(File file, float screenBaseLength)
			throws IOException, DataFormatException {
		checkSphereImage(file);
		setGestureModifire(screenBaseLength);
	}

	public SightPosition getSight() {
		return sight;
	}

	public void setGestureModifire(float screen) {
		sight.setGestureModifier(screen);
	}

	/**
	 * Horizontal deltas turn yaw, and setCameraY's vertical deltas turn pitch.
	 */
	public void setCameraX(float delta) {
		sight.addYaw(delta);
	}

	public void setCameraY(float delta) {
		sight.addPitch(delta);
	}

	public void setFlingX(float flingX) {
		sight.setFlingX(flingX);
	}

	public void setFlingY(float flingY) {
		sight.setFlingY(flingY);
	}

	public void stopFling() {
		sight.stopFling();
	}

	public void setAngle(float angle) {
		sight.setAngle(angle);
	}

	public float getAngle() {
		return sight.getAngle();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		sight.updateCameraAngleAndPosition();

		// One bitmap feeds both models and is recycled in finally, whether or not model creation
		// succeeds.
		final Bitmap viewTexture = getTextureBitmap(
				currentTextureFile.getPath(), viewOriginalWidth);
		try {
			sphereModel = new SphereModel(viewTexture, viewElevationAngle,
					viewHorizontalAngle);
			tiltModel = new TiltModel(viewTexture, viewElevationAngle,
					viewHorizontalAngle);
		} catch (OpenGLException e) {
			Log.e("OpenGLRenderer", "Failed to create model", e);
		} catch (IOException e) {
			Log.e("OpenGLRenderer", "Failed to create model", e);
		} finally {
			viewTexture.recycle();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		viewportWidth = width;
		viewportHeight = height;

		GLESutil.changeViewPort(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLESutil.clearView();
		// Without its models, after a failed surface creation, only the cleared view is shown.
		if (sphereModel == null || tiltModel == null) {
			return;
		}

		if (isTextureChange) {
			isTextureChange = false;
			// Any running fling is stopped so the motion doesn't carry over to the new image.
			stopFling();
			sphereModel.setTiltAngle(viewElevationAngle, viewHorizontalAngle);
			tiltModel.setTiltAngle(viewElevationAngle, viewHorizontalAngle);

			final Bitmap viewTexture = getTextureBitmap(
					currentTextureFile.getPath(), viewOriginalWidth);

			sphereModel.changeTexture(viewTexture);
			tiltModel.changeTexture(viewTexture);
			viewTexture.recycle();
		}
		// Export wins over the thumbnail request, and either one replaces the normal sphere draw
		// for that frame; each flag is cleared so it is served once.
		if (isExport) {
			tiltModel.draw();

			isExport = false;
			onTiltedImageListener.onCreate(tiltModel.getImage());
		} else if (isCreateThumbForPost) {
			isCreateThumbForPost = false;
			onCreateThumbBitmapListener.onCreate(sphereModel
					.createCaptureData(THUMB_FOR_POST_SIDE_LENGTH));
		} else {
			// The stored surface size is reapplied before each normal draw, so the sphere is drawn
			// at full surface size whatever viewport an earlier frame left.
			GLESutil.changeViewPort(viewportWidth, viewportHeight);
			sight.updateCameraAngleAndPosition();
			sight.applyFling();
			sphereModel.setCameraAndAngle(sight.getPitch(), sight.getYaw(),
					sight.getCameraZ(), sight.getCameraAngle());
			sphereModel.draw();
		}
	}
}
