/*
 * Robolectric runs no GL thread for a GLSurfaceView, so this class stands in for it. It reads the
 * view's private mRenderer field by reflection and calls the renderer's surface callbacks itself.
 * Those calls go through a GL10 proxy that does nothing, which lets the renderer's own state be
 * inspected without a real GL context.
 */
package cn.jalnevo.testing;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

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
            // If the field is missing or cannot be read, the test fails with AssertionError.
            return (GLSurfaceView.Renderer) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The surface is created and sized. */
    public static GLSurfaceView.Renderer surface(GLSurfaceView view, int width, int height) {
        GLSurfaceView.Renderer renderer = renderer(view);
        // Every GL call on this proxy returns null and draws nothing.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> null);
        // Created before changed, the order GLSurfaceView uses itself; no EGLConfig is passed.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
        return renderer;
    }
}
