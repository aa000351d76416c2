/*
 * Builds a linked GL shader program from vertex and fragment source and wraps its attribute and
 * uniform locations by name. A location must be looked up once with enableAttribHandle or
 * enableUniformHandle, which caches it in a map. The setters then resolve names from those maps
 * and return false for any name not cached, without calling GL. Uniform setters affect the program
 * in current use, so attach must run before them.
 */
package cn.jalnevo.opengl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

public class ShaderProgram {
	private static final int HANDLE_UNAVAILABLE = -1;

	private final int program;

	final Map<String, Integer> attribLocationMap = new HashMap<String, Integer>();
	final Map<String, Integer> uniformLocationMap = new HashMap<String, Integer>();

	public ShaderProgram(String vertexShaderCode, String fragmentShaderCode)
			throws OpenGLException {
		// Pending errors are drained so the creation check reports only glCreateProgram's own
		// failure.
		GLResult.cleanErrors();
		program = GLResult.checkNewObject(GLES20.glCreateProgram(),
				"glCreateProgram");
		// Each nested finally deletes one shader once linking is over, fragment before vertex; a
		// shader whose compilation fails is already deleted inside compileShader and never reaches
		// these blocks.
		try {
			final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER,
					vertexShaderCode);
			try {
				final int fragmentShader = compileShader(
						GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
				try {
					GLES20.glAttachShader(program, vertexShader);
					GLES20.glAttachShader(program, fragmentShader);
					GLES20.glLinkProgram(program);

					final int[] link = new int[1];
					GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, link,
							0);

					// Shaders are detached before the finally blocks delete them, because GL
					// postpones deleting a shader while it is attached to a program.
					GLES20.glDetachShader(program, fragmentShader);
					GLES20.glDetachShader(program, vertexShader);

					// A failed link is reported only after detaching, so the shader cleanup runs
					// on both paths.
					if (link[0] == GLES20.GL_FALSE) {
						throw new OpenGLException("link program is fail.");
					}

				} finally {
					GLES20.glDeleteShader(fragmentShader);
				}
			} finally {
				GLES20.glDeleteShader(vertexShader);
			}
		} catch (OpenGLException e) {
			// the program is only released when building it failed
			GLES20.glDeleteProgram(program);
			throw e;
		} catch (Error e) {
			GLES20.glDeleteProgram(program);
			throw e;
		}
	}

	private static int compileShader(int shaderType, String shaderCode)
			throws OpenGLException {
		int shader = GLResult.checkNewObject(GLES20.glCreateShader(shaderType),
				"glCreateShader", shaderType);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		final int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == GLES20.GL_FALSE) {
			GLES20.glDeleteShader(shader);
			throw new OpenGLException("Failed to compile shader.");
		}
		return shader;
	}

	public void attach() {
		GLES20.glUseProgram(program);
	}

	public boolean enableUniformHandle(String name) {
		int handle = GLES20.glGetUniformLocation(program, name);
		final boolean result;
		// GL returns -1 for a name that is not an active variable of the linked program, including
		// one the compiler optimised away.
		if (handle != HANDLE_UNAVAILABLE) {
			uniformLocationMap.put(name, handle);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public boolean enableAttribHandle(String name) {
		int handle = GLES20.glGetAttribLocation(program, name);
		final boolean result;
		if (handle != HANDLE_UNAVAILABLE) {
			attribLocationMap.put(name, handle);
			// The vertex attribute array is enabled at lookup time; this is context state, not
			// program state, so it stays enabled after another program is attached.
			GLES20.glEnableVertexAttribArray(handle);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public int getUniformHandle(String name) {
		Integer ret = uniformLocationMap.get(name);
		return (ret != null) ? ret : HANDLE_UNAVAILABLE;
	}

	public int getAttribHandle(String name) {
		Integer ret = attribLocationMap.get(name);
		return (ret != null) ? ret : HANDLE_UNAVAILABLE;
	}

	public boolean setAttribute(String name, int size, FloatBuffer buffer) {
		boolean result = false;
		int handle = getAttribHandle(name);
		if (handle > HANDLE_UNAVAILABLE) {
			// Stride 0 means tightly packed client-side floats with size components per vertex.
			GLES20.glVertexAttribPointer(handle, size, GLES20.GL_FLOAT, false,
					0, buffer);
			result = true;
		}
		return result;
	}

	public boolean setAttribute(String name, int size, int type,
			int stride, int offset) {
		boolean result = false;
		int handle = getAttribHandle(name);
		if (handle > HANDLE_UNAVAILABLE) {
			// This overload takes offset as a byte offset into the buffer bound to GL_ARRAY_BUFFER
			// instead of client memory.
			GLES20.glVertexAttribPointer(handle, size, type, false,
					stride, offset);
			result = true;
		}
		return result;
	}

	public boolean setUniform(String name, boolean value) {
		boolean result = true;
		int handle = getUniformHandle(name);
		if (handle > HANDLE_UNAVAILABLE) {
			// GLSL bool uniforms are set as integers, 1 for true and 0 for false.
			GLES20.glUniform1i(handle, (value) ? 1 : 0);
		} else {
			result = false;
		}
		return result;
	}

	public boolean setUniform(String name, int value) {
		boolean result;
		int handle = getUniformHandle(name);
		if (handle > HANDLE_UNAVAILABLE) {
			GLES20.glUniform1i(handle, value);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public boolean setUniform(String name, float f0, float f1) {
		boolean result;
		int handle = getUniformHandle(name);
		if (handle > HANDLE_UNAVAILABLE) {
			GLES20.glUniform2f(handle, f0, f1);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public boolean setUniform(String name, float r, float g, float b, float a) {
		boolean result;
		int handle = getUniformHandle(name);
		if (handle > HANDLE_UNAVAILABLE) {
			GLES20.glUniform4f(handle, r, g, b, a);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public boolean setUniform(String name, float valueX) {
		boolean result;
		int handle = getUniformHandle(name);
		if (handle > HANDLE_UNAVAILABLE) {
			GLES20.glUniform1f(handle, valueX);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public boolean setUniform(String name, FloatBuffer buffer) {
		boolean result = true;
		int handle = getUniformHandle(name);
		if (handle > HANDLE_UNAVAILABLE) {
			// A count of 1 uploads one float from the buffer's current position.
			GLES20.glUniform1fv(handle, 1, buffer);
		} else {
			result = false;
		}
		return result;
	}

	public boolean setUniformMatrix3(String name, FloatBuffer buffer) {
		boolean result = true;
		int handle = getUniformHandle(name);
		if (handle > HANDLE_UNAVAILABLE) {
			// Nine floats are read in column-major order, since transpose is false.
			GLES20.glUniformMatrix3fv(handle, 1, false, buffer);
		} else {
			result = false;
		}
		return result;
	}

	public boolean setUniformMatrix4(String name, float[] matrix) {
		boolean result = true;
		int handle = getUniformHandle(name);
		if (handle > HANDLE_UNAVAILABLE) {
			GLES20.glUniformMatrix4fv(handle, 1, false, matrix, 0);
		} else {
			result = false;
		}
		return result;
	}
}
