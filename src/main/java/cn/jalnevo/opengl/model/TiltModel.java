/*
 * Draws a bitmap onto a quad that fills the view, rotated by a 3x3 tilt matrix, into a framebuffer
 * object the size of the bitmap, and reads the result back as an image instead of showing it. The
 * constructor builds the tilt matrix, the texture, the quad and framebuffer, then the shader; the
 * size must be read from the bitmap before the framebuffer is created. draw() runs the base
 * prepare() with client-side vertex and UV buffers, then doDraw() sets the matrices and tilt
 * uniform, draws into the framebuffer and captures it for getImage(). setTiltAngle replaces the
 * tilt matrix for the next draw.
 */
package cn.jalnevo.opengl.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import cn.jalnevo.opengl.FramebufferObject;
import cn.jalnevo.opengl.GLESutil;
import cn.jalnevo.opengl.OpenGLException;
import cn.jalnevo.opengl.ShaderProgram;
import cn.jalnevo.util.Matrix3;

import java.io.IOException;
import java.nio.FloatBuffer;

/**
 * 仰角設定用のデータクラス<br>
 * 直接表示には使用しない
 */
public class TiltModel extends BaseModel{
	/**
	 * The shader sources are static, so each file is loaded once for all instances.
	 */
	private static final String VSH_FILE = "tilt.vsh";
	private static final String FSH_FILE = "tilt.fsh";
	private static String vertexShaderCode = null;
	private static String fragmentShaderCode = null;
	/** 傾斜角度のポインタ */
	private FloatBuffer tiltBuffer;
	/** シェーダーからフレームバッファに対する描画後にメモリ上で画像を保持するためのフレームバッファ*/
	private FramebufferObject frameBuffer;
	private static final String TILT_MATRIX = "u_Tilt";
	private int width;
	private int height;

	@Override
	public void setTiltAngle(double pitch, double roll) {
		// Both angles are negated before the matrix is built, as in the constructor.
		tiltBuffer = GLESutil.makeFloatBuffer(getTiltMatrix(-pitch, -roll));
	};

	/**
	 * Tiltモデル生成クラス
	 *
	 * デフォルトの大きさでモデルを構築
	 * @param bmp ポイントを受け取るBitmap
	 * @param elevationAngle 角度の度数値
	 * @param horizontalAngle 角度の度数値
	 * @throws OpenGLException
	 * @throws IOException
	 */
	public TiltModel(Bitmap bmp, double elevationAngle, double horizontalAngle) throws IOException, OpenGLException {
		tiltBuffer = GLESutil.makeFloatBuffer(getTiltMatrix(-elevationAngle, -horizontalAngle));
		texture = createTexture(bmp, GLES20.GL_TEXTURE0);
		// width and height must be set before createPrimitive, which sizes the framebuffer from
		// them.
		width = bmp.getWidth();
		height = bmp.getHeight();
		createPrimitive();

		if(vertexShaderCode == null) {
			vertexShaderCode = GLESutil.loadShader(VSH_FILE);
		}
		if(fragmentShaderCode == null) {
			fragmentShaderCode = GLESutil.loadShader(FSH_FILE);
		}
		shader = new ShaderProgram(vertexShaderCode,fragmentShaderCode);
		shader.enableAttribHandle(THETAX_POSITION);
		shader.enableAttribHandle(THETAX_UV);
		shader.enableUniformHandle(MODEL_MATRIX);
		shader.enableUniformHandle(PROJECTION_MATRIX);
		shader.enableUniformHandle(TILT_MATRIX);
		shader.enableUniformHandle(TEXTURE);
	}

	@Override
	protected void doDraw() {
		Matrix.setIdentityM(pMatrix, 0);
		GLESutil.gluPerspective(pMatrix, ANGLE_DEFAULT,
				ASPECT_DEFAULT,
				NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);

		Matrix.setIdentityM(mMatrix, 0);
		// The camera sits at z=-1 and looks at the origin with a 60 degree field of view; at
		// distance 1 the visible half-height is tan(30°)≈0.5774, which equals MODEL_HEIGHT, so the
		// quad fills the viewport.
		GLESutil.gluLookAt(mMatrix,
				0f, 0f, CAMERAZ_DEFAULT,//カメラの位置
				0f, 0f, 0f,//目の前の点 基点であるOriginを目の前とする
				0f, 1f, 0f);//上向きベクトル Y-UP
		updateMatrix();

		//傾斜行列を設定
		shader.setUniformMatrix3(TILT_MATRIX, tiltBuffer);

		// The framebuffer is enabled and sized before clearing, so the clear and the draw go into
		// it, and capture runs before disable so it reads from it.
		frameBuffer.enable();
		GLES20.glViewport(0, 0, width, height);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
		// The six indices form two triangles, (0,1,2) and (0,2,3).
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, INDEX_PARAM_SIZE,
				GLES20.GL_UNSIGNED_SHORT, indexBuffer);

		//キャプチャ処理
		capture(width, height);
		frameBuffer.disable();
	}

	/**
	 * 傾斜角度から回転行列を生成する
	 * @param pitch 上下
	 * @param roll 回転
	 * @return float 回転行列
	 */
	private static float[] getTiltMatrix(double pitch, double roll) {
		// The angles arrive in degrees and are converted to radians here.
		float cos0 = (float)Math.cos(Math.PI * (pitch) / 180.0);
		float sin0 = (float)Math.sin(Math.PI * (pitch) / 180.0);
		float cos1 = (float)Math.cos(Math.PI * (roll) / 180.0);
		float sin1 = (float)Math.sin(Math.PI * (roll) / 180.0);

		// rotYPT and rotYNT are 90 degree rotations about Y that undo each other; with both angles
		// 0, rotX and rotZ are identity and the product is the identity matrix.
		Matrix3 rotYPT = new Matrix3(0, 0, -1,
				0, 1, 0,
				1, 0, 0);
		Matrix3 rotX = new Matrix3(1, 0, 0,
				0,  cos0, -sin0,
				0,  sin0,  cos0);
		Matrix3 rotZ = new Matrix3(cos1, sin1, 0,
				-sin1, cos1, 0,
				0,  0,  1);
		Matrix3 rotYNT = new Matrix3(0, 0, 1,
				0, 1, 0,
				-1, 0, 0);
		Matrix3 mat = rotYPT.multi(rotX).multi(rotZ).multi(rotYNT);
		return mat.toFloat();
	}

	/** プリミティブ（頂点データ等の入った図形を構成する基本図形のことを描画用のBuffer等と区別するため）オブジェクトを作成 */
	private void createPrimitive() {
		// The corners are listed as (h,-h), (h,h), (-h,h), (-h,-h) with UVs (0,0), (0,1), (1,1),
		// (1,0), so u grows as x decreases: vertex 0 at x=+h, y=-h takes u=0, v=0.
		vertexBuffer = GLESutil.makeFloatBuffer(new float[] {
				MODEL_HEIGHT, -MODEL_HEIGHT, 0.0f,
				MODEL_HEIGHT,  MODEL_HEIGHT, 0.0f,
				-MODEL_HEIGHT,  MODEL_HEIGHT, 0.0f,
				-MODEL_HEIGHT, -MODEL_HEIGHT, 0.0f});
		indexBuffer = GLESutil.makeShortBuffer(new short[]{ 0, 1, 2, 0, 2, 3 });
		uvBuffer = GLESutil.makeFloatBuffer(new float[] {
				0f, 0f,
				0f, 1f,
				1f, 1f,
				1f, 0f
		});

		frameBuffer = new FramebufferObject(width, height);
	}
}
