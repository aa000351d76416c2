/*
 * Turns the GL error queue into logs or exceptions. Each check drains every pending glGetError
 * code, so callers run cleanErrors before the GL call they want to verify; otherwise errors left
 * by earlier calls are blamed on it. The check methods throw an OpenGLException whose message
 * lists each error's text followed by the failed function and its arguments, while logError only
 * logs that message as a warning.
 */
package cn.jalnevo.opengl;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;

import cn.jalnevo.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GLResult {
	private static final Logger LOG = new Logger("OpenGL Result");

	private GLResult() {
	}

	/**
	 * A result of 0 is GL's failure value for object creation calls such as glCreateProgram and
	 * glCreateShader.
	 */
	public static int checkNewObject(int result, String func, Object... args)
			throws OpenGLException {
		if (result == 0) {
			final String msg = errorText(func, args);
			throw LOG.d(msg, new OpenGLException(msg));
		}
		return result;
	}

	public static void checkResult(String func, Object... args) throws OpenGLException {
		final String msg = errorText(func, args);
		if (msg != null) {
			throw LOG.d(msg, new OpenGLException(msg));
		}
	}

	public static <A> A checkResult(A result, String func, Object... args) throws OpenGLException {
		checkResult(func, args);
		return result;
	}

	public static void cleanErrors() {
		while (true) {
			int error = GLES20.glGetError();
			// glGetError returns 0 once the queue is empty.
			if (error == 0) {
				return;
			}
			if (LOG.isLoggable(Log.DEBUG)) {
				LOG.d(GLU.gluErrorString(error));
			}
		}
	}

	public static void logError(String func, Object... args) {
		final String msg = errorText(func, args);
		if (msg != null) {
			LOG.w(msg);
		}
	}

	private static String errorText(String func, Object[] args) {
		final List<Integer> errors = getErrors();
		if (errors.isEmpty()) {
			return null;
		}

		final StringBuilder result = new StringBuilder();
		for (final int error : errors) {
			result.append(GLU.gluErrorString(error));
			result.append("\n");
		}
		result.append(": Failed to call ").append(func).append("(")
				.append(Arrays.toString(args)).append(")");
		return result.toString();
	}

	private static List<Integer> getErrors() {
		final ArrayList<Integer> errors = new ArrayList<Integer>();
		while (true) {
			int error = GLES20.glGetError();
			if (error == 0) {
				break;
			}
			errors.add(error);
		}
		return errors;
	}

}
