package cn.jalnevo.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Log;

import cn.jalnevo.R;
import cn.jalnevo.entity.Xmp;
import cn.jalnevo.eventlistener.OnCreateThumbBitmapListener;
import cn.jalnevo.eventlistener.OnTiltedImageListener;
import cn.jalnevo.util.XMPUtil;

import com.theta.lib.rexif.ExifReadException;
import com.theta.lib.rexif.ExifReader;
import com.theta.lib.rexif.entity.OmniInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;

/**
 * Base of the renderers of a spherical image: it checks the image and its tilt, loads it as a
 * texture, and exports the tilted image the subclass draws.
 */
public abstract class SphereImageRenderer implements GLSurfaceView.Renderer {
	/** Used when the GL context tells no maximum texture size. */
	private static final int TEXTURE_SIZE_DEFAULT = 2048;
	private static final int EXPORT_JPEG_QUALITY = 100;

	protected volatile File currentTextureFile;
	protected volatile int viewOriginalWidth;
	protected volatile double viewElevationAngle;
	protected volatile double viewHorizontalAngle;

	protected volatile boolean isTextureChange;
	protected volatile boolean isExport;
	protected volatile boolean isCreateThumbForPost;
	protected volatile OnTiltedImageListener onTiltedImageListener;
	protected volatile OnCreateThumbBitmapListener onCreateThumbBitmapListener;

	/**
	 * Checks that the file is an equirectangular image (width twice the height) and reads its tilt.
	 *
	 * @param file image file
	 * @throws IOException if the image cannot be read
	 * @throws DataFormatException if the image is not 2:1
	 */
	protected void checkSphereImage(File file) throws IOException, DataFormatException {
		if (!file.canRead()) {
			throw new IOException("Cannot read image: " + file);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Failed to read image: " + file);
		}
		if (options.outWidth != options.outHeight * 2) {
			throw new DataFormatException("Not an equirectangular image: " + options.outWidth + "x" + options.outHeight);
		}

		double elevationAngle = 0;
		double horizontalAngle = 0;
		try {
			OmniInfo omniInfo = new ExifReader(file).getOmniInfo();
			if (omniInfo != null) {
				if (omniInfo.getElevationAngle() != null) {
					elevationAngle = omniInfo.getElevationAngle();
				}
				if (omniInfo.getHorizontalAngle() != null) {
					horizontalAngle = omniInfo.getHorizontalAngle();
				}
			}
		} catch (ExifReadException e) {
			Log.w("SphereImageRenderer", "No tilt in " + file, e);
		}
		currentTextureFile = file;
		viewOriginalWidth = options.outWidth;
		viewElevationAngle = elevationAngle;
		viewHorizontalAngle = horizontalAngle;
	}

	/**
	 * Decodes the image at most as wide as a texture can be. Call it on the GL thread.
	 *
	 * @param path image file
	 * @param originalWidth width of the image
	 * @return bitmap for the texture
	 */
	protected Bitmap getTextureBitmap(String path, int originalWidth) {
		final int[] maxSize = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
		final int maxWidth = maxSize[0] > 0 ? maxSize[0] : TEXTURE_SIZE_DEFAULT;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (originalWidth / options.inSampleSize > maxWidth) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Changes the image drawn. The texture is loaded on the next frame.
	 */
	public void changeTexture(File file) throws IOException, DataFormatException {
		checkSphereImage(file);
		isTextureChange = true;
	}

	/**
	 * Asks for the tilted image on the next frame.
	 */
	public void startCaptureTiltedImage(OnTiltedImageListener listener) {
		onTiltedImageListener = listener;
		isExport = true;
	}

	/**
	 * Asks for the thumbnail to post on the next frame.
	 */
	public void startCreateThumbForPost(OnCreateThumbBitmapListener listener) {
		onCreateThumbBitmapListener = listener;
		isCreateThumbForPost = true;
	}

	/**
	 * Writes the tilted image as a JPEG into the public pictures folder, with the GPano XMP of the
	 * source.
	 *
	 * @param context Context
	 * @param source image the tilted one was made from
	 * @param tiltedImage tilted image
	 * @return path of the file written, or null if it failed
	 */
	public String export(Context context, File source, Bitmap tiltedImage) {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				context.getString(R.string.app_name));
		if (!folder.isDirectory() && !folder.mkdirs()) {
			Log.e("SphereImageRenderer", "Failed to create " + folder);
			return null;
		}
		File exported = new File(folder, source.getName());
		try {
			try (FileOutputStream out = new FileOutputStream(exported)) {
				if (!tiltedImage.compress(Bitmap.CompressFormat.JPEG, EXPORT_JPEG_QUALITY, out)) {
					throw new IOException("Failed to compress " + source);
				}
			}
			// the source's panorama data, with the size of the image written
			Xmp xmp = new XMPUtil(source).getXmp();
			xmp.setImageWidthPixels(tiltedImage.getWidth());
			xmp.setImageHeightPixels(tiltedImage.getHeight());
			xmp.setFullWidthPixels(tiltedImage.getWidth());
			xmp.setFullHeightPixels(tiltedImage.getHeight());
			new XMPUtil(exported).writeXMP(xmp);
		} catch (IOException | ExifReadException e) {
			Log.e("SphereImageRenderer", "Failed to export " + source, e);
			exported.delete();
			return null;
		}
		return exported.getPath();
	}
}
