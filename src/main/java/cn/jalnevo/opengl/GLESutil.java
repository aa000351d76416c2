package cn.jalnevo.opengl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import cn.jalnevo.ThetaApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * OpenGL helpers.
 */
public class GLESutil {

	private GLESutil() {
	}

	/**
	 * Reads a shader source from the app's assets.
	 *
	 * @param fileName file name in the assets
	 * @return shader source
	 */
	public static String loadShader(String fileName) throws IOException {
		try (InputStream in = ThetaApplication.getInstance().getAssets().open(fileName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			return out.toString("UTF-8");
		}
	}

	/** Direct buffer in native order, positioned at 0. */
	public static FloatBuffer makeFloatBuffer(float[] array) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(array).position(0);
		return buffer;
	}

	/** Direct buffer in native order, positioned at 0. */
	public static ShortBuffer makeShortBuffer(short[] array) {
		ShortBuffer buffer = ByteBuffer.allocateDirect(array.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		buffer.put(array).position(0);
		return buffer;
	}

	public static void gluPerspective(float[] m, float fovy, float aspect, float zNear, float zFar) {
		Matrix.perspectiveM(m, 0, fovy, aspect, zNear, zFar);
	}

	public static void gluLookAt(float[] m, float eyeX, float eyeY, float eyeZ, float centerX, float centerY,
			float centerZ, float upX, float upY, float upZ) {
		Matrix.setLookAtM(m, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
	}

	/**
	 * The models project with aspect 1, so the viewport is a square of the longer side, centred on
	 * the surface.
	 */
	public static void changeViewPort(int width, int height) {
		final int side = Math.max(width, height);
		GLES20.glViewport((width - side) / 2, (height - side) / 2, side, side);
	}

	/** Clears colour and depth. */
	public static void clearView() {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	}
}
