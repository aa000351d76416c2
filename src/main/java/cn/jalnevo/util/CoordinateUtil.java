/*
 * Maps each output pixel back to a source pixel of an equirectangular image in three steps: a
 * stereographic little-planet projection, a rotation on the unit sphere for camera tilt, and a
 * wrap from relative to pixel coordinates. ImageUtility chains them in that order.
 */
package cn.jalnevo.util;

public class CoordinateUtil {
    // little planetへの変換に関係する座標を返す
    public static Vector2
    getSourcePositionForLittlePlanet(Vector2 dstRelativePosition,
                                     float skyRatio) {
        // Centres the point and scales it by skyRatio; a negative ratio also turns the disc half a
        // turn.
        final double uv_x = (dstRelativePosition.getX() - 0.5) * skyRatio;
        final double uv_y = (dstRelativePosition.getY() - 0.5) * skyRatio;
        final double r = StrictMath.sqrt(StrictMath.pow(uv_x, 2) + StrictMath.pow(uv_y, 2));

        double s = StrictMath.atan2(uv_x, uv_y);
        // 2·atan(1/r) is the stereographic inverse: the centre (r = 0) gives t = 0, the top row,
        // and large r tends to t = 1. A corner at ratio -2.9 has r ≈ 2.05 and lands near t = 0.71.
        double t = 2. * StrictMath.atan2(1, r);
        s = s / (2. * Math.PI);
        // Wraps the angle fraction into [0, 1), e.g. -0.25 becomes 0.75.
        s -= StrictMath.floor(s);
        t = 1 - t / Math.PI;

        return new Vector2(s, t);
    }

    // 傾きに関係する座標を返す
    public static Vector2
    getSourcePositionForTilt(Vector2 dstRelativePosition,
                             Matrix3 tiltMatrix) {
        final double uv_x = dstRelativePosition.getX();
        final double uv_y = 1 - dstRelativePosition.getY();

        final double lat = Math.PI * uv_y - Math.PI/2;
        final double lon = 2 * Math.PI * uv_x;
        final Vector3 p = new Vector3(StrictMath.cos(lat) * StrictMath.cos(lon),
                                      StrictMath.sin(lat),
                                      StrictMath.cos(lat) * StrictMath.sin(lon));

        final Vector3 p2 = tiltMatrix.multi(p);
        // Back to angles; s lies within [-0.5, 0.5], so negative values depend on
        // getAbsolutePosition to wrap them.
        final double lat2 = StrictMath.asin(p2.getY());
        final double lon2 = StrictMath.atan2(p2.getZ(), p2.getX());

        final double s = lon2 / (2 * Math.PI);
        final double t = 1/2. - (lat2 / Math.PI);

        return new Vector2(s, t);
    }

    public static Matrix3
    getTiltMatrix(double pitch, double roll) {
        final float c_p = (float)StrictMath.cos(Math.PI * pitch / 180.);
        final float s_p = (float)StrictMath.sin(Math.PI * pitch / 180.);
        final float c_r = (float)StrictMath.cos(Math.PI * roll / 180.);
        final float s_r = (float)StrictMath.sin(Math.PI * roll / 180.);

        final Matrix3 y_p = new Matrix3( 0,  0, -1, 
                                         0,  1,  0, 
                                         1,  0,  0);

        final Matrix3 p = new Matrix3( 1,  0,   0, 
                                       0,  c_p, -s_p, 
                                       0,  s_p,  c_p);

        final Matrix3 r = new Matrix3( c_r, s_r, 0, 
                                       -s_r, c_r, 0, 
                                       0,      0, 1);

        final Matrix3 y_n = new Matrix3( 0,  0, 1, 
                                         0,  1, 0, 
                                         -1, 0, 0);

        // Conjugates pitch·roll by a quarter-turn about the y axis (y_n is the transpose of y_p),
        // and roll acts on a vector before pitch. Angles are in degrees and pass through float
        // precision.
        return y_p.multi(p).multi(r).multi(y_n);
    }

    // 相対的に与えられた座標を絶対的な座標に変換
    // 与えられる座標はπによるラジアンでなく、 a/(2π) とするような実数値を仮定
    public static int
    getAbsolutePosition(double relativePosition, int size) {
        // Rounds to the nearest pixel and wraps into [0, size): with size 100, -0.25 gives 75, and
        // 0.996 rounds to 100, which wraps to 0.
        final int p = (int)StrictMath.round(size * relativePosition);
        final int ret = p % size;
        if (ret < 0) return ret + StrictMath.abs(size);
        else return ret;
    }
}
