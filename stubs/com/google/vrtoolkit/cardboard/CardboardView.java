/*
 * Stand-in for the Cardboard VR SDK, which no registry here serves: a GLSurfaceView that draws
 * the two eyes side by side with the head held still. No lens distortion, no head tracking.
 */
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CardboardView extends GLSurfaceView {

    /**
     * Draws the scene for each eye.
     */
    public interface StereoRenderer {
        /**
         * @param headView the head's rotation, a 4x4 column-major matrix
         */
        void onNewFrame(float[] headView);

        /**
         * Draws one eye into the viewport already set for it.
         *
         * @param eye 0 for the left eye, 1 for the right
         */
        void onDrawEye(int eye);

        /**
         * @param width the width of one eye's viewport
         * @param height its height
         */
        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);
    }

    private CardboardDeviceParams cardboardDeviceParams = new CardboardDeviceParams();

    public CardboardView(Context context) {
        super(context);
    }

    public CardboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(final StereoRenderer renderer) {
        setEGLContextClientVersion(2);
        super.setRenderer(new Renderer() {
            private final float[] headView = new float[16];
            private int width;
            private int height;

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                this.width = width;
                this.height = height;
                renderer.onSurfaceChanged(width / 2, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                Matrix.setIdentityM(headView, 0);
                renderer.onNewFrame(headView);
                for (int eye = 0; eye < 2; eye++) {
                    GLES20.glViewport(eye * width / 2, 0, width / 2, height);
                    renderer.onDrawEye(eye);
                }
            }
        });
    }

    public void setRestoreGLStateEnabled(boolean enabled) {
    }

    public void setSettingsButtonEnabled(boolean enabled) {
    }

    public void setAlignmentMarkerEnabled(boolean enabled) {
    }

    public CardboardDeviceParams getCardboardDeviceParams() {
        return cardboardDeviceParams;
    }

    public boolean updateCardboardDeviceParams(CardboardDeviceParams params) {
        this.cardboardDeviceParams = params;
        return true;
    }
}
