/*
 * Plays a movie onto the inside of a sphere in a GLSurfaceView. onSurfaceCreated builds a Renderer
 * that holds the shader, the sphere mesh and a SurfaceTexture-backed texture, and hands a Surface
 * to the movie. onSurfaceChanged records the size. onDrawFrame offers a new surface while the
 * movie is preparing, and draws once the movie is prepared. Each frame, the chosen Drawer advances
 * the shared SightPosition, latches the newest video frame and draws the sphere, either in one
 * full-screen viewport or in two split panes.
 */
package cn.jalnevo.movie;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import cn.jalnevo.MovieSphereViewActivity;
import cn.jalnevo.opengl.OpenGLException;
import cn.jalnevo.opengl.SightPosition;
import cn.jalnevo.opengl.Texture;
import cn.jalnevo.util.Logger;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PrimeRenderer implements GLSurfaceView.Renderer {
    private static final Logger LOG = new Logger("MovieRenderer");

    public enum SplitPattern {
        FullScreen, TwoPane,
    }

    private final MovieSphereViewActivity activity;
    private final SightPosition sight;
    private final MovieEquirectangular movie;

    private Renderer impl = null;
    private boolean fullRange;

    private int width = 0;
    private int height = 0;
    /**
     * Last height seen while the surface was taller than wide. It stays 0 until such a surface
     * appears, and a later landscape size does not reset it; full-screen mode passes it as the
     * frame size.
     */
    private int verticalHeight = 0;

    public PrimeRenderer(MovieSphereViewActivity activity, SightPosition sight, MovieEquirectangular me) {
        this.activity = activity;
        this.sight = sight;
        this.movie = me;
    }

    /**
     * Store the surface size used for the view ports.
     *
     * @param gl     dummy parameter.
     * @param width  width of view point.
     * @param height height of view point.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;

        if (height > width) {
            this.verticalHeight = height;
        }
        LOG.d("onSurfaceChanged: " + width + " x " + height + ", frame: " + verticalHeight);
    }

    /**
     * Setup GLES and construct the real renderer, keeping the current split pattern.
     *
     * @param gl     dummy parameter.
     * @param config dummy parameter.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LOG.d("onSurfaceCreated: " + gl.getClass());

        try {
            // The pattern is read before impl is replaced because getSplitPattern inspects the
            // current impl. Reapplying it keeps TwoPane when the GL context is recreated, since a
            // new Renderer starts in FULL_SCREEN. If the constructor throws, impl is not assigned.
            SplitPattern pattern = getSplitPattern();
            impl = new Renderer();
            setSplitPattern(pattern);
        } catch (IOException e) {
            LOG.e("Failed to create real renderer.", e);
        } catch (OpenGLException e) {
            LOG.e("Failed to create real renderer.", e);
        }
    }

    /**
     * Call every frame.
     *
     * @param gl dummy parameter.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (impl != null) {
            // While the movie is still waiting for a surface, a fresh one is handed over on every
            // frame.
            if (movie.isSurfacePreparing()) {
                LOG.d("Surface has not set.");
                impl.prepareTexture();
            }
            // Nothing is drawn and updateViews is not called until the movie reports it is
            // prepared; updateViews then runs on the GL thread after each drawn frame.
            if (movie.isPrepared()) {
                impl.drawFrame();
                activity.updateViews();
            }
        }
    }

    public SplitPattern getSplitPattern() {
        // Compares the drawer by identity with this Renderer's TWO_PANE instance; with no impl,
        // FullScreen is reported.
        return (impl == null || impl.TWO_PANE != impl.drawer) ? SplitPattern.FullScreen : SplitPattern.TwoPane;
    }

    public void setSplitPattern(SplitPattern pattern) {
        // Before a Renderer exists the call does nothing, so a pattern set then is not kept.
        if (impl != null) {
            switch (pattern) {
                case FullScreen:
                    impl.drawer = impl.FULL_SCREEN;
                    break;

                case TwoPane:
                    impl.drawer = impl.TWO_PANE;
                    break;
            }
        }
    }

    public void setFullRange(boolean fullRange) {
        this.fullRange = fullRange;
    }

    /**
     * Carries frame-available callbacks over to the GL thread: the callback only raises a flag,
     * and updateSurface consumes it.
     */
    private static class TextureUpdater implements SurfaceTexture.OnFrameAvailableListener {
        private final SurfaceTexture texture;
        private boolean available = false;

        public static TextureUpdater newInstance(Texture tex, boolean fullRange) {
            TextureUpdater updater = new TextureUpdater(tex);
            updater.texture.setOnFrameAvailableListener(updater);
            return updater;
        }

        private TextureUpdater(Texture tex) {
            texture = tex.newSurfaceTexture();
        }

        public Surface newSurface() {
            return new Surface(texture);
        }

        @Override
        synchronized public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            available = true;
        }

        public void updateSurface(PrimeShader shader, boolean fullRange) {
            boolean available;

            // The flag is read and cleared under the lock the callback uses, so a frame that
            // arrives in between is kept for the next call. Several frames arriving before one
            // draw lead to a single updateTexImage.
            synchronized (this) {
                available = this.available;
                this.available = false;
            }
            if (available) {
                // updateTexImage latches the newest frame into the external texture and needs the
                // GL context's thread, hence it runs here and not in the callback. The transform
                // matrix is read afterwards because it belongs to the latched frame.
                texture.updateTexImage();
                shader.setFullRange(fullRange);
                shader.updateTransformMatrix(texture);
            }
        }
    }

    private interface Drawer {
        void drawFrame();
    }

    private class Renderer {
        private final PrimeShader shader = new PrimeShader();
        private final Sphere sphere;
        private final TextureUpdater textureUpdater;

        private Drawer drawer;
        private final Drawer FULL_SCREEN = new Drawer() {
            @Override
            public void drawFrame() {
                GLES20.glViewport(0, 0, width, height);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                updateModels();
                textureUpdater.updateSurface(shader, fullRange);
                drawSphere();
            }
        };
        private final Drawer TWO_PANE = new Drawer() {
            private static final float OPPOSITE = 180.f;


            @Override
            public void drawFrame() {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                updateModels();
                textureUpdater.updateSurface(shader, fullRange);
                // Portrait splits the screen top and bottom, anything else left and right. An odd
                // size gives the extra pixel to the second pane: height 1081 gives h1 540 and h2
                // 541, with the first pane at y 541 and the second at y 0, since GL viewports
                // start at the bottom left.
                if (width < height) {
                    int h1 = height / 2;
                    int h2 = height - h1;
                    int dy = h2;
                    drawTwoPanes(width, h1, width, h2, 0, dy);
                } else {
                    int w1 = width / 2;
                    int w2 = width - w1;
                    int dx = w1;
                    drawTwoPanes(w1, height, w2, height, dx, 0);
                }
            }

            /**
             * Draw two spheres on specified viewports.
             *
             * @param w1     width of left or top pane.
             * @param h1     height of left or top pane.
             * @param w2     width of right or bottom pane.
             * @param h2     height of right or bottom pane.
             * @param dx     x offset of right or bottom pane.
             * @param dy     y offset of left or top pane.
             */
            private void drawTwoPanes(int w1, int h1, int w2, int h2, int dx, int dy){
                GLES20.glViewport(0, dy, w1, h1);
                // Panes pass 0 as the frame size, while full-screen mode passes verticalHeight.
                drawSphere(sight, 0, w1, h1);

                // Second pane looks in the opposite direction
                GLES20.glViewport(dx, 0, w2, h2);
                drawSphere(sight.getAnotherSight(OPPOSITE), 0, w2, h2);
            }
        };

        public Renderer() throws IOException, OpenGLException {
            // The shader field is built before this body runs, so its handles can go to the
            // Sphere. The texture is an external OES texture on unit 0, the kind a SurfaceTexture
            // feeds.
            Texture texture = new Texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE0);

            sphere = new Sphere(
                    shader.getTextureHandle(), shader.getVertexHandle(), shader.getUVHandle(),
                    texture);
            textureUpdater = TextureUpdater.newInstance(texture, fullRange);
            drawer = FULL_SCREEN;

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glClearColor(0f, 0f, 0f, 1.0f);

            // Handing a surface to the movie here gives a new GL context its target without
            // waiting for onDrawFrame.
            prepareTexture();
        }

        public void drawFrame() {
            if(drawer != null) {
                drawer.drawFrame();
            }
        }

        public void prepareTexture() {
            LOG.d("prepareTexture");
            Surface surface = textureUpdater.newSurface();
            movie.setSurface(surface);
            surface.release();
        }

        private void drawSphere() {
            drawSphere(sight, verticalHeight, width, height);
        }

        private void drawSphere(SightPosition sight, int frameSize, int width, int height) {
            shader.updateMatrix(sight, frameSize, width, height);
            shader.attach();
            sphere.draw();
        }

        private void updateModels() {
            // Called once per frame even in two-pane mode, so both panes use the same camera
            // update.
            sight.updateCameraAngleAndPosition();
            sight.applyFling();
        }
    }
}
