package cn.jalnevo.opengl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Texture object bound to one texture unit. Create and use it only on the thread that owns the GL
 * context.
 */
public class Texture {
	private final int target;
	private final int textureUnit;
	private int textureId;

	/**
	 * 2D texture holding the bitmap, clamped at the edges.
	 */
	public Texture(Bitmap bmp, int textureUnit, int minFilter, int magFilter) {
		this.target = GLES20.GL_TEXTURE_2D;
		this.textureUnit = textureUnit;
		textureId = generate(minFilter, magFilter);
		GLUtils.texImage2D(target, 0, bmp, 0);
	}

	/**
	 * Empty texture of the target, e.g. an external texture that a SurfaceTexture fills.
	 */
	public Texture(int target, int textureUnit) throws OpenGLException {
		this.target = target;
		this.textureUnit = textureUnit;
		GLResult.cleanErrors();
		textureId = generate(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
		GLResult.checkResult("glBindTexture", target, textureId);
	}

	private int generate(int minFilter, int magFilter) {
		final int[] textures = new int[1];
		GLES20.glGenTextures(textures.length, textures, 0);
		GLES20.glActiveTexture(textureUnit);
		GLES20.glBindTexture(target, textures[0]);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return textures[0];
	}

	public void release() {
		GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
		textureId = 0;
	}

	public int getTextureUnit() {
		return textureUnit;
	}

	/** Binds the texture to its unit. */
	public void active() {
		GLES20.glActiveTexture(textureUnit);
		GLES20.glBindTexture(target, textureId);
	}

	/** @return the sampler value of the texture unit, 0 for GL_TEXTURE0 */
	public int getSamplerId() {
		return textureUnit - GLES20.GL_TEXTURE0;
	}

	public SurfaceTexture newSurfaceTexture() {
		return new SurfaceTexture(textureId);
	}
}
