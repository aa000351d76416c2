/*
 * Draws a textured sphere of radius 0.9, built from an 80 by 40 longitude and latitude grid held
 * in two vertex buffer objects, and can render it into a square image. The constructor builds the
 * interleaved vertex buffer, the index buffer, the texture and the shader. Camera state comes from
 * setCameraAndAngle and tilt from setTiltAngle. On each draw(), prepare() binds the vertex buffer
 * and points the position and UV attributes into it; doDraw() then builds both matrices from the
 * stored angles, draws the indexed triangles and unbinds both buffers. createCaptureData
 * temporarily flips the image and inverts the angles, draws, reads back the pixels and restores
 * the state.
 */
package cn.jalnevo.opengl.model;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import cn.jalnevo.opengl.GLESutil;
import cn.jalnevo.opengl.OpenGLException;
import cn.jalnevo.opengl.ShaderProgram;
import cn.jalnevo.opengl.VertexBufferObject;

import java.io.IOException;

/**
 * 球体の描画用クラス
 *
 * 球体の生成やラッピングするテクスチャ設定を持つ
 * 各描画データにおいて姿勢、傾斜、射影行列の方程式を設定
 */
public class SphereModel extends BaseModel{
	/** 球体の経度分割数 */
	private static final short LONGITUDE_SEGMENTS = 80;
	/** 球体の緯度分割数 */
	private static final short LATITUDE_SEGMENTS = 40;
	/** 頂点バッファの1頂点あたりのバイト数 stride */
	private static final int SPHERE_BUFFER_STRIDE = 20;
	/** 頂点バッファ内のテクスチャ座標の開始位置 3要素＊4byte=12*/
	private static final int TEXTURE_PARAM_OFFSET = 12;
	/**
	 * The shader sources are static, so each file is loaded once and reused by every later
	 * instance.
	 */
	private static final String VSH_FILE = "sphereview.vsh";
	private static final String FSH_FILE = "sphereview.fsh";
	private static String vertexShaderCode  = null;
	private static String fragmentShaderCode  = null;
	/**
	 * This boolean uniform is sent on every prepare(); only createCaptureData sets it to true.
	 */
	private static final String FLIP_VERTICAL = "flip_vertical";
	private boolean flipVertical;
	/** 球面モデル 姿勢情報 */
	private float roll; // xy平面上の回転
	private float pitch; // yz平面上の回転
	private float yaw; // zx平面の回転
	/** カメラのZ座標 */
	private float cameraZ;
	/** 投影角度 */
	private float cameraAngle;
	/** 傾斜角度 */
	private double elevationAngle;
	/** 傾斜角度 */
	private double horizontalAngle;

	/**
	 * These hold the interleaved XYZUV vertices and the triangle index list, both built once per
	 * instance in the constructor.
	 */
	private final VertexBufferObject sphereVertices;
	private final VertexBufferObject sphereIndices;
	public SphereModel(Bitmap bmp, double pitch, double roll) throws IOException, OpenGLException {
		// Roll starts at 0 and the tilt takes the constructor's angles, while pitch, yaw, cameraZ
		// and cameraAngle stay 0 until setCameraAndAngle is called.
		this.roll = 0;
		this.elevationAngle = pitch;
		this.horizontalAngle = roll;
		flipVertical = false;
		sphereVertices = VertexBufferObject.newArray(sphereVertices());
		sphereIndices = VertexBufferObject.newUnsignedElementArray(sphereIndices());
		createModel(bmp);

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
		shader.enableUniformHandle(TEXTURE);
		shader.enableUniformHandle(FLIP_VERTICAL);
	}

	/**
	* 球面画像生成メソッド
	*
	* 指定直は生成画像の縦サイズ
	* 現時点のカメラの設定値を保持し、内部処理にて設定同じ到達させる
	* カメラ及び、傾斜設定は逆設定
	*
	* @param imgSize 画像サイズ
	*
	* @return Bitmap ポイアント画像サイズに合わせた画像データ (width=height)
	*/
	public Bitmap createCaptureData(int imgSize){
		// Each setter is called with the negated current values, and the second set of calls
		// negates them again, restoring the originals: a pitch of 30 is drawn as -30 and then set
		// back to 30.
		setFlipVertical(true);
		setCameraAndAngle(-pitch, yaw, cameraZ, cameraAngle);
		setTiltAngle(-elevationAngle, -horizontalAngle);
		// The viewport is square, so the captured bitmap is imgSize by imgSize.
		GLES20.glViewport(0, 0, imgSize, imgSize);
		GLESutil.clearView();
		draw();
		capture(imgSize, imgSize);
		GLESutil.clearView();
		setTiltAngle(-elevationAngle, -horizontalAngle);
		setCameraAndAngle(-pitch, yaw, cameraZ, cameraAngle);
		setFlipVertical(false);

		return getImage();
	}

	/**
	 * 球体フレームの頂点バッファ
	 * @return ＸＹＺ + Ｕ＋Ｖ 
	 */
	private static float[] sphereVertices() {
		// The grid is 81 columns by 41 rows with 5 floats per vertex, giving 16,605 floats; the
		// extra column and row repeat the seam and the pole so u and v both reach 1.0.
		float[] vertices = new float[(LONGITUDE_SEGMENTS + 1) * (LATITUDE_SEGMENTS + 1) * (VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE)];
		int _i = 0;

		for (int i = 0; i <= LATITUDE_SEGMENTS; ++i) {
			// Theta runs from 0 to pi, from the +Y pole to the -Y pole, and i=20 gives pi/2, the
			// equator.
			final double THETA = Math.PI * ((double) i / LATITUDE_SEGMENTS);
			final double COS_THETA = StrictMath.cos(THETA);
			final double SIN_THETA = StrictMath.sin(THETA);

			for (int j = 0; j <= LONGITUDE_SEGMENTS; ++j) {
				// Phi starts at -pi/2, so column j=0 lies on the -Z side (x=0, z=-0.9*sinθ), and
				// j=80 returns to the same point with u=1.
				final double PHI = 2.0 * Math.PI * ((double) j / LONGITUDE_SEGMENTS) - Math.PI / 2;
				final double COS_PHI = StrictMath.cos(PHI);
				final double SIN_PHI = StrictMath.sin(PHI);

				// Every coordinate is scaled by 0.9, so the sphere's radius is 0.9.
				vertices[_i++] = (float)(SIN_THETA * COS_PHI) * 0.9f;
				vertices[_i++] = (float)COS_THETA * 0.9f;
				vertices[_i++] = (float)(SIN_THETA * SIN_PHI) * 0.9f;
				vertices[_i++] = (float)(j * 1.0 / LONGITUDE_SEGMENTS);
				vertices[_i++] = (float)(i * 1.0 / LATITUDE_SEGMENTS);
			}
		}

		return vertices;
	}

	/**
	 * 球体の描画順序定義配列
	 */
	private static short[] sphereIndices() {
		// 40*80 quads with two triangles each make 19,200 indices, and the highest index, 3,320,
		// fits in a short.
		short[] indices = new short[LATITUDE_SEGMENTS * LONGITUDE_SEGMENTS * 6];
		int _i = 0;

		for (short i = 0; i < LATITUDE_SEGMENTS; ++i) {
			final short LAT_OFFSET = (short)(i * (LONGITUDE_SEGMENTS + 1));
			for (short j = 0; j < LONGITUDE_SEGMENTS; ++j) {
				final short OFFSET = (short)(LAT_OFFSET + j);

				final short V0 = OFFSET;
				final short V1 = (short)(V0 + 1);
				// V0 and V1 are neighbouring columns in row i, and V2 and V3 the same columns in
				// row i+1; i=0, j=0 gives 0, 1, 81, 82 and the triangles (0,1,81) and (81,1,82).
				final short V2 = (short)(V0 + LONGITUDE_SEGMENTS + 1);
				final short V3 = (short)(V1 + LONGITUDE_SEGMENTS + 1);

				indices[_i++] = V0;
				indices[_i++] = V1;
				indices[_i++] = V2;

				indices[_i++] = V2;
				indices[_i++] = V1;
				indices[_i++] = V3;
			}
		}

		return indices;
	}


	@SuppressLint("FloatMath")
	public void createModel(Bitmap bmp) {
		texture = createTexture(bmp, GLES20.GL_TEXTURE0);
	}

	/** 球面描画データ準備メソッド Bufferをバインドするため、描画時に必ず呼び出す*/
	@Override
	protected void prepare() {
		shader.attach();
		texture.active();
		shader.setUniform(TEXTURE, texture.getSamplerId());
		// The vertex buffer must be bound before setAttribute so the stride and offsets refer to
		// it: each vertex is 20 bytes, with the position at byte 0 and the UV at byte 12.
		sphereVertices.bind();
		shader.setAttribute(THETAX_UV, TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
		shader.setAttribute(THETAX_POSITION, VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, 0);
		shader.setUniform(FLIP_VERTICAL, flipVertical);
	}

	/**
	 * 球面 描画処理
	 */
	@Override
	protected void doDraw() {
		// The projection uses cameraAngle as the field of view with a square aspect ratio.
		Matrix.setIdentityM(pMatrix, 0);
		GLESutil.gluPerspective(pMatrix, cameraAngle,
				ASPECT_DEFAULT,
				NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);

		float[] rollMatrix = new float[16];
		Matrix.setIdentityM(rollMatrix, 0);
		// The up vector is +Y rotated about Z by roll degrees, so a roll of 90 turns (0,1,0) into
		// (-1,0,0).
		Matrix.rotateM(rollMatrix, 0, roll, 0.0f, 0.0f, 1.0f);

		float[] lookAt = {0.0f, 1.0f, 0.0f, 0.0f};
		float[] up = new float[4];
		Matrix.multiplyMV(up, 0, rollMatrix, 0, lookAt, 0);

		//カメラ状態と頂点情報の判定
		Matrix.setIdentityM(mMatrix, 0);
		GLESutil.gluLookAt(mMatrix,
				0, 0, cameraZ,//カメラの位置
				0, 0, 0,//目の前の点 広点であるOriginを目の前とする
				up[0], up[1], up[2]);//上向きベクトル Y-UP
		// rotateM post-multiplies, so the last rotation (horizontalAngle about Z) reaches the
		// vertices first, followed by -elevationAngle about X, yaw about Y and pitch about X.
		Matrix.rotateM(mMatrix, 0, pitch, 1.0f, 0.0f, 0.0f);
		Matrix.rotateM(mMatrix, 0, yaw, 0.0f, 1.0f, 0.0f);
		Matrix.rotateM(mMatrix, 0, (float)-elevationAngle, 1.0f, 0.0f, 0.0f);
		Matrix.rotateM(mMatrix, 0, (float)horizontalAngle, 0.0f, 0.0f, 1.0f);

		updateMatrix();

		//描画過程
		GLES20.glCullFace(GLES20.GL_FRONT);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		sphereIndices.bind();
		sphereIndices.drawTriangles();
		sphereIndices.unbind();
		// This releases the vertex buffer that prepare() bound, once the draw is done.
		sphereVertices.unbind();
	}

	/**
	 * カメラパラメータを設定するメソッド
	 * 
	 *
	 * @param pitch 上下
	 * @param yaw 左右
	 * @param cameraZ ズーム距離 (0オリジン)
	 * @param cameraAngle 投影角度
	 */
	public void setCameraAndAngle(float pitch, float yaw, float cameraZ, float cameraAngle) {
		// This overload leaves roll unchanged.
		this.pitch = pitch;
		this.yaw = yaw;
		this.cameraZ = cameraZ;
		this.cameraAngle = cameraAngle;
	}


	/**
	 * カメラパラメータを設定するメソッド
	 * 
	 *
	 * @param pitch 上下
	 * @param yaw 左右
	 * @param roll 回転
	 * @param cameraZ ズーム距離 (0オリジン)
	 * @param cameraAngle 投影角度
	 */
	public void setCameraAndAngle(float pitch, float yaw, float roll, float cameraZ, float cameraAngle) {
		this.pitch = pitch;
		this.yaw = yaw;
		this.roll = roll;
		this.cameraZ = cameraZ;
		this.cameraAngle = cameraAngle;
	}


	/**
	* 傾斜角度を設定するメソッド
	*
	* @param pitch 上下
	* @param roll 回転
	*/
	@Override
	public void setTiltAngle(double pitch, double roll) {
		// The angles are only stored here and take effect, in degrees, at the next doDraw.
		elevationAngle = pitch;
		horizontalAngle = roll;
	}

	public void setFlipVertical(boolean flipVertical) {
		this.flipVertical = flipVertical;
	}
}
