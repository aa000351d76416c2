/*
 * Immutable three-component vector of doubles: x, y and z are fixed by the constructor, and the
 * class offers only the three getters, no arithmetic.
 */
package cn.jalnevo.util;

/**
 * Three-dimensional vector.
 */
public class Vector3 {
    private final double x;
    private final double y;
    private final double z;

    public Vector3(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
