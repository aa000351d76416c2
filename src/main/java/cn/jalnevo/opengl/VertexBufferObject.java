package cn.jalnevo.opengl;

import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * Buffer object holding vertices or indices. Create and use it only on the thread that owns the
 * GL context.
 */
public class VertexBufferObject {
	private static final int FLOAT_BYTES = 4;
	private static final int SHORT_BYTES = 2;

	private final int target;
	private final int bufferId;
	private final int count;

	private VertexBufferObject(int target, Buffer data, int count, int bytes) throws OpenGLException {
		this.target = target;
		this.count = count;
		GLResult.cleanErrors();
		final int[] buffers = new int[1];
		GLES20.glGenBuffers(buffers.length, buffers, 0);
		bufferId = buffers[0];
		GLES20.glBindBuffer(target, bufferId);
		GLES20.glBufferData(target, bytes, data, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(target, 0);
		GLResult.checkResult("glBufferData", target, bytes);
	}

	/** Vertex data, e.g. interleaved XYZUV. */
	public static VertexBufferObject newArray(float[] data) throws OpenGLException {
		return new VertexBufferObject(GLES20.GL_ARRAY_BUFFER, GLESutil.makeFloatBuffer(data),
				data.length, data.length * FLOAT_BYTES);
	}

	/** Indices of triangles. */
	public static VertexBufferObject newUnsignedElementArray(short[] data) throws OpenGLException {
		return new VertexBufferObject(GLES20.GL_ELEMENT_ARRAY_BUFFER, GLESutil.makeShortBuffer(data),
				data.length, data.length * SHORT_BYTES);
	}

	public void bind() {
		GLES20.glBindBuffer(target, bufferId);
	}

	public void unbind() {
		GLES20.glBindBuffer(target, 0);
	}

	/** Draws the triangles of all the indices of this element array, which must be bound. */
	public void drawTriangles() {
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, 0);
	}
}
