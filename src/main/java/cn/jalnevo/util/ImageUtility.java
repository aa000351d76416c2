/*
 * Builds thumbnails from panorama images pixel by pixel. createCircleThumb cuts a disc out of an
 * encoded image. generateLittlePlanet reads tilt angles from the file's EXIF omni info and, for
 * each output pixel, runs CoordinateUtil's mappings to pick one source pixel. It then hands the
 * finished bitmap to the listener on the calling thread.
 */
package cn.jalnevo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.jalnevo.eventlistener.OnGenerateLittlePlanetListener;

import com.theta.lib.rexif.ExifReadException;
import com.theta.lib.rexif.ExifReader;
import com.theta.lib.rexif.entity.OmniInfo;

import java.io.File;
import java.io.IOException;

public class ImageUtility {
    /**
     * The unsigned shift keeps alpha within 0..255 even when the top bit is set; the other
     * channels mask after a signed shift.
     */
    private static int loadA(final int c) {
	return c >>> 24;
    }

    private static int loadR(final int c) {
	return (c >> 16) & 255;
    }

    private static int loadG(final int c) {
	return (c >> 8) & 255;
    }

    private static int loadB(final int c) {
	return (c & 255);
    }

    private static int makeArgb(final int a, final int r, final int g, final int b) {
	return a << 24 | r << 16 | g << 8 | b;
    }

    public static Bitmap createCircleThumb(final byte[] src) {
        Bitmap bmpSrc = BitmapFactory.decodeByteArray(src, 0, src.length);
        final int circleSide = bmpSrc.getHeight();
        final Bitmap dst = Bitmap.createBitmap(circleSide, circleSide, Bitmap.Config.ARGB_8888);
        final int radius = circleSide / 2;
        for (int y = 0; y < circleSide; ++y) {
            for (int x = 0; x < circleSide; ++x) {
                // Samples a square whose left edge sits half the height in from the source's left
                // edge.
                final int c = bmpSrc.getPixel(circleSide / 2 + x, y);
                int a = loadA(c);
                // Pixels on or outside the circle become transparent: with side 100 and radius 50,
                // (50, 50) is kept, while (0, 50) gives 2500 >= 2500 and is cleared.
                if(((radius - x) * (radius - x)) + ((radius - y) * (radius - y)) >= radius * radius) {
                    a = 0;
                }
                final int r = loadR(c);
                final int g = loadG(c);
                final int b = loadB(c);
                final int argb = makeArgb(a, r, g, b);
                dst.setPixel(x, y, argb);
            }
        }
        return dst;
    }

    /**
     * Passed as skyRatio; its sign turns the picture half a turn, and a larger magnitude makes
     * pixels at a given distance from the centre sample rows nearer the bottom.
     */
    private static final float SKY_RATIO = -2.9f;
    public static void generateLittlePlanet(final File src, final int dstWidth, final int dstHeight, final OnGenerateLittlePlanetListener littlePlanetListener) throws IOException {
        double pitch = 0.0;
        double roll = 0.0;

        try {
            final ExifReader reader = new ExifReader(src);
            final OmniInfo info = reader.getOmniInfo();
            // Missing omni info, a missing angle or an EXIF read error all leave pitch and roll at
            // 0, meaning no tilt correction.
            if(info != null) {
                final Double pitchDouble = info.getElevationAngle();
                final Double rollDouble = info.getHorizontalAngle();

                if(pitchDouble != null) {
                    pitch = pitchDouble.doubleValue();
                }
                if(rollDouble != null) {
                    roll = rollDouble.doubleValue();
                }
            }
        } catch(ExifReadException e) {
        }

        final Bitmap srcBitmap = BitmapFactory.decodeFile(src.getPath());
        final int srcWidth = srcBitmap.getWidth();
        final int srcHeight = srcBitmap.getHeight();

        final Bitmap dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);

        // u, vは0以上1未満の実数でピクセルの相対位置を示すものだが
        // その領域で画像がどのように繰り返されるかは別問題であり
        // 適切な補間方法を使ってください

        // srcのtilt込みでの相対位置座標
        // dstのlittle planet上の相対位置座標
        Vector2 r_src, r_dst;
        // srcの相対座標を絶対座標に変換
        int x_src, y_src;

        // dstのtiltを戻す回転行列

        final Matrix3 detiltMatrix = CoordinateUtil.getTiltMatrix(-pitch, -roll).transpose();

        // Nearest-neighbour inverse mapping: each destination pixel is computed once and copied
        // from exactly one source pixel, with no blending.
        for (int y_dst = 0; y_dst < dstHeight; ++y_dst) {
            for (int x_dst = 0; x_dst < dstWidth; ++x_dst) {

                // dstの位置を相対座標に変換
                r_dst = new Vector2((double)x_dst/(double)dstWidth,
                        (double)y_dst/(double)dstHeight);

                // srcの座標を取得
                r_src = CoordinateUtil.getSourcePositionForLittlePlanet(r_dst, SKY_RATIO);
                // Order matters: the little-planet step yields equirectangular coordinates, which
                // are what the tilt rotation takes as input.
                r_src = CoordinateUtil.getSourcePositionForTilt(r_src, detiltMatrix);

                // srcの座標は相対的なのでsrcのサイズから
                // 絶対的な座標に変換
                x_src = CoordinateUtil.getAbsolutePosition(r_src.getX(), srcWidth);
                y_src = CoordinateUtil.getAbsolutePosition(r_src.getY(), srcHeight);

                final int srcPixel = srcBitmap.getPixel(x_src, y_src);
                dstBitmap.setPixel(x_dst, y_dst, srcPixel);
            }
        }

        // Called on this thread before returning, so the listener's work completes within this
        // call.
        littlePlanetListener.onCreate(src.getPath(), dstBitmap);
    }
    
}
