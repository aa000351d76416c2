/*
 * A 3×3 double matrix stored row by row in the mNN fields, used by CoordinateUtil for rotations.
 * Every operation returns a new object and leaves its operands unchanged.
 */
package cn.jalnevo.util;

public class Matrix3 {
    private double m11;
    private double m12;
    private double m13;
    private double m21;
    private double m22;
    private double m23;
    private double m31;
    private double m32;
    private double m33;

    /**
     * The no-argument form is the identity; multi uses it as a fresh object and then overwrites
     * all nine entries.
     */
    public Matrix3() {
	m11 = 1; m12 = 0; m13 = 0;
	m21 = 0; m22 = 1; m23 = 0;
	m31 = 0; m32 = 0; m33 = 1;
    }

    public Matrix3(final double _m11, final double _m12, final double _m13,
		   final double _m21, final double _m22, final double _m23,
		   final double _m31, final double _m32, final double _m33) {
	m11 = _m11; m12 = _m12; m13 = _m13;
	m21 = _m21; m22 = _m22; m23 = _m23;
	m31 = _m31; m32 = _m32; m33 = _m33;
    }

    // 行列同士の掛け算
    public Matrix3
    multi(final Matrix3 mat) {
	// Computes this × mat with this on the left, so a.multi(b).multi(c) is a·b·c and, applied to a
	// vector, c acts first.
	final Matrix3 ret = new Matrix3();
	ret.m11 = m11 * mat.m11 + m12 * mat.m21 + m13 * mat.m31;
	ret.m12 = m11 * mat.m12 + m12 * mat.m22 + m13 * mat.m32;
	ret.m13 = m11 * mat.m13 + m12 * mat.m23 + m13 * mat.m33;

	ret.m21 = m21 * mat.m11 + m22 * mat.m21 + m23 * mat.m31;
	ret.m22 = m21 * mat.m12 + m22 * mat.m22 + m23 * mat.m32;
	ret.m23 = m21 * mat.m13 + m22 * mat.m23 + m23 * mat.m33;

	ret.m31 = m31 * mat.m11 + m32 * mat.m21 + m33 * mat.m31;
	ret.m32 = m31 * mat.m12 + m32 * mat.m22 + m33 * mat.m32;
	ret.m33 = m31 * mat.m13 + m32 * mat.m23 + m33 * mat.m33;

	return ret;
    }

    // 行列とベクトルの掛け算
    public Vector3
    multi(final Vector3 vec) {
	// Treats vec as a column vector: each result component is one row dotted with it.
	final double ret1 = m11 * vec.getX() + m12 * vec.getY() + m13 * vec.getZ();
	final double ret2 = m21 * vec.getX() + m22 * vec.getY() + m23 * vec.getZ();
	final double ret3 = m31 * vec.getX() + m32 * vec.getY() + m33 * vec.getZ();

	return new Vector3(ret1, ret2, ret3);
    }

    public Matrix3
    transpose() {
	return new Matrix3(m11, m21, m31,
			   m12, m22, m32,
			   m13, m23, m33);
    }

    public float[]
    toFloat() {
	// Flattened in row order; the cast to float loses precision.
	final float ret[] = {(float)m11, (float)m12, (float)m13, 
			     (float)m21, (float)m22, (float)m23, 
			     (float)m31, (float)m32, (float)m33};
	return ret;
    }
}
