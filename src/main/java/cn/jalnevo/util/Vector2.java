/*
 * Immutable two-dimensional point of doubles, with both coordinates fixed in the constructor and
 * only read afterwards.
 */
package cn.jalnevo.util;

/**
 * Two-dimensional vector.
 */
public class Vector2 {
    private final double x;
    private final double y;

    public Vector2(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
