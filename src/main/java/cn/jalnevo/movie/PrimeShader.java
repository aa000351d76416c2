/*
 * Wraps the movie shader program, loaded from two shader source files, and registers its attribute
 * and uniform names so the handles can be looked up. For each draw it feeds the model and
 * projection matrices from a SightPosition. For each latched video frame it feeds the
 * SurfaceTexture transform and the full-range flag.
 */
package cn.jalnevo.movie;

import android.graphics.SurfaceTexture;

import cn.jalnevo.opengl.GLESutil;
import cn.jalnevo.opengl.OpenGLException;
import cn.jalnevo.opengl.ShaderProgram;
import cn.jalnevo.opengl.SightPosition;

import java.io.IOException;

public class PrimeShader extends ShaderProgram {
    /**
     * Near and far clip distances passed to fillPerspective on every updateMatrix call.
     */
    private static final float FAR_CLIP_DEFAULT = 100.0f;
    private static final float NEAR_CLIP_DEFAULT = 0.1f;

    /**
     * Each holds one 4x4 matrix and is refilled on every update rather than allocated per frame.
     */
    private final float[] mMatrix = new float[16];
    private final float[] pMatrix = new float[16];
    private final float[] stMatrix = new float[16];

    private static final String VSH_FILE = "movieprime.vsh";
    private static final String FSH_FILE = "movieprime.fsh";

    private static final String ATTRIB_POSITION = "a_Position";
    private static final String ATTRIB_UV = "a_UV";
    private static final String MODEL_MATRIX = "u_MMatrix";
    private static final String PROJECTION_MATRIX = "u_PMatrix";
    private static final String ST_MATRIX = "u_STMatrix";
    private static final String TEXTURE = "u_Tex";
    private static final String FULL_RANGE = "fullRange";

    public PrimeShader() throws IOException, OpenGLException {
        super(GLESutil.loadShader(VSH_FILE), GLESutil.loadShader(FSH_FILE));

        // Registers every name that the getters and setters below look up.
        enableAttribHandle(ATTRIB_POSITION);
        enableAttribHandle(ATTRIB_UV);
        enableUniformHandle(MODEL_MATRIX);
        enableUniformHandle(ST_MATRIX);
        enableUniformHandle(PROJECTION_MATRIX);
        enableUniformHandle(TEXTURE);
        enableUniformHandle(FULL_RANGE);
    }

    public int getTextureHandle() {
        return getUniformHandle(TEXTURE);
    }

    public int getUVHandle() {
        return getAttribHandle(ATTRIB_UV);
    }

    public int getVertexHandle() {
        return getAttribHandle(ATTRIB_POSITION);
    }

    /**
     * Updates Perspective matrix and Model matrix.
     */
    public void updateMatrix(SightPosition sight, int verticalHeight, int width, int height) {
        sight.fillPerspective(pMatrix, verticalHeight, width, height, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
        sight.fillSight(mMatrix);

        setUniformMatrix4(MODEL_MATRIX, mMatrix);
        setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
    }

    /**
     * stMatrix receives the texture-coordinate transform of the frame last latched by
     * updateTexImage, so this must follow that call.
     */
    public void updateTransformMatrix(SurfaceTexture texture) {
        texture.getTransformMatrix(stMatrix);
        setUniformMatrix4(ST_MATRIX, stMatrix);
    }

    public void setFullRange(boolean fullRange) {
        setUniform(FULL_RANGE, fullRange);
    }
}
