/*
 * Builds a UV sphere of radius 0.9 as one interleaved vertex buffer and one triangle index buffer,
 * and draws it with the movie texture through the shader's handles. Vertices lie on a grid of 41
 * latitude rows by 81 longitude columns, and their texture coordinates map an equirectangular
 * frame straight onto it.
 */
package cn.jalnevo.movie;

import android.opengl.GLES20;

import cn.jalnevo.opengl.OpenGLException;
import cn.jalnevo.opengl.Texture;
import cn.jalnevo.opengl.VertexBufferObject;

public class Sphere {
    private static final int VERTEX_PARAM_SIZE = 3;
    private static final int TEXTURE_PARAM_SIZE = 2;
    /**
     * Each vertex holds x, y, z and then u, v: 5 floats, a 20-byte stride, with UV starting at
     * byte 12.
     */
    private static final int VERTEX_SIZE = VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE;

    private static final int LONGITUDE_SEGMENTS = 80;
    private static final int LATITUDE_SEGMENTS = 40;

    private static final int TEXTURE_PARAM_OFFSET = VERTEX_PARAM_SIZE * Float.BYTES;
    private static final int SPHERE_BUFFER_STRIDE = VERTEX_SIZE * Float.BYTES;

    private final VertexBufferObject vertexBuffer;
    private final VertexBufferObject indexBuffer;

    private final int texHandle;
    private final int vertHandle;
    private final int uvHandle;
    private final Texture texture;

    public Sphere(int texHdl, int vertHdl, int uvHdl, Texture tex) throws OpenGLException {
        vertexBuffer = VertexBufferObject.newArray(newVertices());
        indexBuffer = VertexBufferObject.newUnsignedElementArray(newIndex());

        texHandle = texHdl;
        vertHandle = vertHdl;
        uvHandle = uvHdl;
        texture = tex;
    }

    public void draw() {
        texture.active();

        GLES20.glUniform1i(texHandle, texture.getSamplerId());

        // Front faces are culled, so only triangles whose winding is back-facing from the
        // viewpoint are drawn.
        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        vertexBuffer.bind();

        // Both attributes read the same bound buffer; the last argument is a byte offset into it.
        GLES20.glVertexAttribPointer(uvHandle, TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, false, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
        GLES20.glVertexAttribPointer(vertHandle, VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, false, SPHERE_BUFFER_STRIDE, 0);

        indexBuffer.bind();
        indexBuffer.drawTriangles();
        indexBuffer.unbind();

        vertexBuffer.unbind();
    }

    private static float[] newVertices() {
        // 41 rows of 81 vertices make 3321 in all, so the highest index, 3320, fits in a short.
        float[] vertices = new float[((LONGITUDE_SEGMENTS + 1) * (LATITUDE_SEGMENTS + 1)) * VERTEX_SIZE];
        double R = 0.9;
        int ii = 0;
        for (int i = 0; i <= LATITUDE_SEGMENTS; i++) {
            double v = (double) i / LATITUDE_SEGMENTS;
            // theta runs from 0 to PI, so row 0 is the top pole at y 0.9, where texture v is 1. At
            // i 20, theta is PI/2, y is 0 and the ring radius is the full 0.9. Pole rows collapse
            // to one point with differing u.
            double theta = StrictMath.PI * v;
            double y = StrictMath.cos(theta);
            double r = StrictMath.sin(theta);
            for (int j = 0; j <= LONGITUDE_SEGMENTS; j++) {
                double u = (double) j / LONGITUDE_SEGMENTS;
                // phi runs from -PI/2 to 3PI/2. Columns 0 and LONGITUDE_SEGMENTS share a position
                // but have u 0 and 1, so the texture wraps around without a seam.
                double phi = 2.0f * StrictMath.PI * u - StrictMath.PI / 2.0f;

                // At u 0, phi is -PI/2, which puts column 0 on the negative z axis; at u 0.25, phi
                // is 0, which puts it on positive x.
                vertices[ii++] = (float) (StrictMath.cos(phi) * r * R);
                vertices[ii++] = (float) (R * y);
                vertices[ii++] = (float) (StrictMath.sin(phi) * r * R);
                vertices[ii++] = (float) u;
                vertices[ii++] = (float) (1 - v);

            }
        }
        return vertices;
    }

    private static short[] newIndex() {
        short[] indices = new short[LONGITUDE_SEGMENTS * LATITUDE_SEGMENTS * 6];
        int ii = 0;
        for (int i = 0; i < LATITUDE_SEGMENTS; i++) {
            // Each row holds LONGITUDE_SEGMENTS+1 vertices, so b is the first index of row i.
            short b = (short) ((LONGITUDE_SEGMENTS + 1) * i);
            for (int j = 0; j < LONGITUDE_SEGMENTS; j++) {
                // p and q are neighbours in row i, and r and s sit below them in row i+1. Each
                // quad becomes triangles p q r and r q s; for example, i 0 and j 0 give 0 1 81 and
                // 81 1 82.
                short p = (short) (b + j);
                short q = (short) (b + j + 1);
                short r = (short) (b + j + LONGITUDE_SEGMENTS + 1);
                short s = (short) (b + j + 1 + LONGITUDE_SEGMENTS + 1);
                indices[ii++] = p;
                indices[ii++] = q;
                indices[ii++] = r;
                indices[ii++] = r;
                indices[ii++] = q;
                indices[ii++] = s;
            }
        }
        return indices;
    }
}
