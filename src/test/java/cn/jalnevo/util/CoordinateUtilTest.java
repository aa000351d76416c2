/*
 * Checks CoordinateUtil's tilt and wrap results against known values.
 */
package cn.jalnevo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordinateUtilTest {

    @Test
    public void tiltMovesThePoleAndItsTransposeUndoesIt() {
        // A tilt of 90 with a second angle of 0 must carry (0.3, 0) to (0.5, 0.5), and a zero tilt
        // must leave (0.25, 0.25) where it is.
        Vector2 pole = CoordinateUtil.getSourcePositionForTilt(new Vector2(0.3, 0), CoordinateUtil.getTiltMatrix(90, 0));
        assertEquals(0.5, pole.getX(), 1e-6);
        assertEquals(0.5, pole.getY(), 1e-6);

        Vector2 same = CoordinateUtil.getSourcePositionForTilt(new Vector2(0.25, 0.25), CoordinateUtil.getTiltMatrix(0, 0));
        assertEquals(0.25, same.getX(), 1e-9);
        assertEquals(0.25, same.getY(), 1e-9);

        Matrix3 tilt = CoordinateUtil.getTiltMatrix(30, 50);
        Vector2 there = CoordinateUtil.getSourcePositionForTilt(new Vector2(0.2, 0.3), tilt);
        // Going back through the transpose must return the start point, so the test expects the
        // transpose to undo the tilt matrix.
        Vector2 back = CoordinateUtil.getSourcePositionForTilt(new Vector2(there.getX(), there.getY()), tilt.transpose());
        assertEquals(0.2, back.getX(), 1e-6);
        assertEquals(0.3, back.getY(), 1e-6);
    }

    @Test
    public void relativePositionsWrapIntoTheImage() {
        // -0.013 of 100 pixels must wrap to the last column, 99, and 1.0 must wrap to 0, keeping
        // results within 0..99.
        assertEquals(99, CoordinateUtil.getAbsolutePosition(-0.013, 100));
        assertEquals(0, CoordinateUtil.getAbsolutePosition(1.0, 100));
    }
}
