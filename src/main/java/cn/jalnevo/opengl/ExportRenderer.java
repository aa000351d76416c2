/*
 * Renders a texture through a tilt model once per requested texture change and passes the
 * resulting image to a listener, drawing nothing else. onSurfaceCreated builds the model with a
 * blank placeholder texture. Each later onDrawFrame clears the view; only when the inherited
 * isTextureChange flag is set does it load the current texture file, redraw the model and report
 * the image.
 */
package cn.jalnevo.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import cn.jalnevo.opengl.model.TiltModel;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ExportRenderer extends SphereImageRenderer {
	private static final int EXPORT_TEXTURE_WIDTH = 2048;
	private static final int EXPORT_TEXTURE_HEIGHT = 1024;
	private TiltModel tiltModel;

	public ExportRenderer() {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// The blank 2048 by 1024 bitmap only seeds the model until onDrawFrame swaps in the
		// texture loaded from the file.
		final Bitmap blankTexture = Bitmap.createBitmap(EXPORT_TEXTURE_WIDTH,
				EXPORT_TEXTURE_HEIGHT, Bitmap.Config.RGB_565);
		try {
			tiltModel = new TiltModel(blankTexture, viewElevationAngle,
					viewHorizontalAngle);
			blankTexture.recycle();
		} catch (OpenGLException e) {
			Log.e("OpenGLRenderer", "Failed to create model", e);
		} catch (IOException e) {
			Log.e("OpenGLRenderer", "Failed to create model", e);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLESutil.changeViewPort(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLESutil.clearView();

		if (isTextureChange) {
			isTextureChange = false;
			tiltModel.setTiltAngle(viewElevationAngle, viewHorizontalAngle);
			final Bitmap image = getTextureBitmap(currentTextureFile.getPath(),
					viewOriginalWidth);

			tiltModel.changeTexture(image);
			image.recycle();

			tiltModel.draw();

			isExport = false;
			onTiltedImageListener.onCreate(tiltModel.getImage());
		}
	}

}
