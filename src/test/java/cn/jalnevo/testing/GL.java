package cn.jalnevo.testing;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Field;

/**
 * Makes the calls of a GLSurfaceView's GL thread, which Robolectric does not run.
 */
public final class GL {
    private GL() {
    }

    public static GLSurfaceView.Renderer renderer(GLSurfaceView view) {
        try {
            Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            return (GLSurfaceView.Renderer) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The surface is created and sized. */
    public static GLSurfaceView.Renderer surface(GLSurfaceView view, int width, int height) {
        GLSurfaceView.Renderer renderer = renderer(view);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        return renderer;
    }
}
