/*
 * Wraps an offscreen render target of a fixed size: a GL framebuffer with an RGBA texture as its
 * color attachment and a 16-bit depth renderbuffer. The constructor allocates all three and leaves
 * the default framebuffer bound. Callers bracket drawing with enable and disable, which switch GL
 * output between this target and framebuffer 0, and call release to delete the objects.
 */
package cn.jalnevo.opengl;

import android.opengl.GLES20;

public class FramebufferObject {
	private int renderbufferId;
	private int framebufferId;
	private int textureId;

	public FramebufferObject(int width, int height) {
		// On a new object all ids are 0. GL ignores deleting name 0, so this call only resets
		// state.
		release();

		GLResult.cleanErrors();
		final int[] renderbuffers = new int[1];
		GLES20.glGenRenderbuffers(renderbuffers.length, renderbuffers, 0);
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffers[0]);
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
				GLES20.GL_DEPTH_COMPONENT16, width, height);
		renderbufferId = renderbuffers[0];

		final int[] framebuffers = new int[1];
		GLES20.glGenFramebuffers(framebuffers.length, framebuffers, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
		framebufferId = framebuffers[0];

		final int[] cbuffers = new int[1];
		// The texture is allocated with null data, so its contents are undefined until something
		// is drawn into it.
		GLES20.glGenTextures(cbuffers.length, cbuffers, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cbuffers[0]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width,
				height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
				GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
				cbuffers[0], 0);
		textureId = cbuffers[0];

		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

	}

	public void release() {
		GLES20.glDeleteRenderbuffers(1, new int[] { renderbufferId }, 0);
		GLES20.glDeleteFramebuffers(1, new int[] { framebufferId }, 0);
		GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
		renderbufferId = 0;
		framebufferId = 0;
		textureId = 0;
	}

	public void enable() {
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferId);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
		// The depth renderbuffer is first attached here; the constructor attaches only the color
		// texture.
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
				GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,
				renderbufferId);
	}

	public void disable() {
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
}
