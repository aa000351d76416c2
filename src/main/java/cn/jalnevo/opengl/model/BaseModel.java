/*
 * Holds what one textured GL ES 2.0 draw needs: vertex, UV and index data, a texture and a shader
 * program. It also holds model and projection matrices, which are static and so shared by every
 * instance of every subclass. draw() runs prepare() to bind the shader, texture and attributes,
 * then the subclass's doDraw(), which fills the shared matrices and pushes them with
 * updateMatrix(). capture() reads the current framebuffer back into a Bitmap that getImage()
 * returns afterwards.
 */
package cn.jalnevo.opengl.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import cn.jalnevo.opengl.ShaderProgram;
import cn.jalnevo.opengl.Texture;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * 描画データ基本クラス<br>
 * 描画で必要なデータ一式を保持、描画メソッドを提供します
 */
public abstract class BaseModel {
	/**
	 * SphereModel stores the two angles for its next doDraw, while TiltModel rebuilds its 3x3 tilt
	 * matrix from them at once.
	 */
	public abstract void setTiltAngle(double pitch, double roll);

	/** 4byte */
	private static final int BYTE_CAPACITY_PER_PIXEL = 4;
	/** 立体の近接クリップ距離 極めて小さい値 */
	protected static final float NEAR_CLIP_DEFAULT = 0.1f;
	/** 立体の遠方クリップ距離 可視範囲とする适度に遠い距離 */
	protected static final float FAR_CLIP_DEFAULT = 100f;
	/** 視野角のデフォルト値 */
	protected static final float ANGLE_DEFAULT = 60f;
	/** アスペクト比のデフォルト値 */
	protected static final float ASPECT_DEFAULT = 1f;
	/** モデルの頂点のZ値 Projectionのクリップ範囲Z値0を含む範囲 */
	protected static final float CAMERAZ_DEFAULT = -1f;
	/** モデルの頂点座標の大きさ 縦横同じ大きさ 画面サイズの±1に収めるため1/√3とする*/
	protected static final float MODEL_HEIGHT= 0.5773f;
	/** モデルの頂点座標の大きさ 縦横同じ大きさ 画面サイズの±1に収めるため1/√3とする*/
	protected static final float MODEL_WIDTH = 0.5773f;
	/** 頂点情報のサイズ X,Y,Zの3要素のみ */
	protected static final int VERTEX_PARAM_SIZE = 3;
	/** テクスチャと頂点情報のサイズ U,Vの2要素のみ */
	protected static final int TEXTURE_PARAM_SIZE = 2;
	/** インデックスデータのサイズ 6要素のみ*/
	protected static final int INDEX_PARAM_SIZE = 6;

	/** モデル姿勢情報 */
	protected static float mMatrix[] = new float[16];
	/** 射影情報 */
	protected static float pMatrix[] = new float[16];
	/** モデル頂点情報(3要素) */
	protected FloatBuffer vertexBuffer;
	/** テクスチャ座標情報(2要素) */
	protected FloatBuffer uvBuffer;
	/** 頂点描画順インデックスバッファ */
	protected ShortBuffer indexBuffer;
	/** テクスチャID */
	protected Texture texture;
	/** 描画に使用するシェーダーのハンドルとバッファ */
	protected ShaderProgram shader;

	/**
	 * These are the names of the shader variables looked up through ShaderProgram, so they must
	 * match the identifiers in the loaded shader sources.
	 */
	protected static final String TEXTURE = "u_Tex";
	protected static final String THETAX_POSITION = "a_Position";
	protected static final String THETAX_UV = "a_UV";
	protected static final String PROJECTION_MATRIX = "u_PMatrix";
	protected static final String MODEL_MATRIX = "u_MMatrix";


	/** 画像キャプチャ用バッファ */
	private Bitmap capturedImage;

	/**
	 * テクスチャを生成するメソッド
	 *
	 * @param bmp ポイントを受け取るBitmap
	 * @param texNum テクスチャ番号
	 */
	protected Texture createTexture(Bitmap bmp, int texNum) {
		return new Texture(bmp, texNum, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
	}

	/**
	 * テクスチャ差し替えメソッド<br>
	 * 現在のテクスチャを解放し、同じテクスチャユニットで再生成する
	 *
	 * @param bmp ポイントを受け取るBitmap
	 */
	public void changeTexture(Bitmap bmp) {
		// The old texture is released first, and its unit number is read afterwards so the new
		// texture is created on the same unit.
		texture.release();
		texture = createTexture(bmp, texture.getTextureUnit());
	}

	public void updateMatrix() {
		// Both matrices are static, so this uploads whatever the latest doDraw computed; call it
		// only after they are filled for this model.
		shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
		shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
	}

	/** 描画前準備 */
	protected void prepare() {
		shader.attach();
		texture.active();
		// The sampler uniform gets the texture's sampler id so u_Tex samples from the unit
		// activated just above.
		shader.setUniform(TEXTURE, texture.getSamplerId());
		shader.setAttribute(THETAX_UV, TEXTURE_PARAM_SIZE, uvBuffer);
		shader.setAttribute(THETAX_POSITION, VERTEX_PARAM_SIZE, vertexBuffer);
	}

	/**
	 * 描画メソッド
	 *
	 * prepareメソッド、doDrawメソッドの順に呼び出す
	 */
	public void draw() {
		prepare();
		doDraw();
	}

	/**
	 * 現時点のフレームバッファを画像データとしてキャプチャするメソッド
	 * @param width キャプチャ時の幅
	 * @param height キャプチャ時の高さ
	 */
	protected void capture(int width, int height) {
		// Each pixel takes four bytes of RGBA, so 640x480 needs 1,228,800 bytes.
		byte[] byte_array = new byte[width*height*BYTE_CAPACITY_PER_PIXEL];
		ByteBuffer buf = ByteBuffer.wrap(byte_array);
		buf.position(0);
		// A pack alignment of 4 matches the 4-byte RGBA pixel, so rows carry no padding and the
		// array size above is exact.
		GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, BYTE_CAPACITY_PER_PIXEL);
		GLES20.glFlush();
		// glFinish blocks until pending drawing completes, so glReadPixels reads the finished
		// frame.
		GLES20.glFinish();
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
		capturedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		capturedImage.copyPixelsFromBuffer(buf);
		// copy with true replaces the bitmap with a mutable copy of the captured pixels.
		capturedImage = capturedImage.copy(capturedImage.getConfig(), true);
	}

	/**
	 * 画像データを取得するメソッド
	 *
	 * capture()の呼び出しが済んでいない場合はnullを返す
	 * @return 直近のcapture()呼び出し時の画像データ
	 */
	public Bitmap getImage() {
		return capturedImage;
	}

	protected abstract void doDraw();
}
