package cn.jalnevo.opengl;

/**
 * Checked exception carrying either a message or a wrapped cause.
 */
public class OpenGLException extends Exception {
	public OpenGLException(Exception e) {
		super(e);
	}

	public OpenGLException(String message) {
		super(message);
	}
}
