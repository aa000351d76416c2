/*
 * Unit tests for SightPosition, the view direction and zoom the renderer draws with: how drags
 * turn yaw and pitch, how a fling decays, and how zoom is clamped to the GazingPoint range.
 */
package cn.jalnevo.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SightPositionTest {

    @Test
    public void dragTurnsYawAroundAndStopsPitchAtThePoles() {
        SightPosition sight = new SightPosition();
        sight.setGestureModifier(1000);
        // With a gesture modifier of 1000, a drag of -500 turns yaw by -90 degrees, which wraps to
        // -90 + 360 = 270.
        sight.addYaw(-500);
        assertEquals(270f, sight.getYaw(), 1e-3);
        // Pitch stops at +90 and -90 degrees however far the drag goes.
        sight.addPitch(2000);
        assertEquals(90f, sight.getPitch(), 0);
        sight.addPitch(-5000);
        assertEquals(-90f, sight.getPitch(), 0);
    }

    @Test
    public void flingSlowsDownUntilItStops() {
        SightPosition sight = new SightPosition();
        sight.setGestureModifier(180);
        sight.setFlingX(600);
        sight.applyFling();
        float first = sight.getYaw();
        sight.applyFling();
        float second = sight.getYaw() - first;
        // Each applyFling step moves yaw by less than the step before, but still by a positive
        // amount.
        assertTrue(first > second && second > 0);
        for (int i = 0; i < 200; i++) {
            sight.applyFling();
        }
        float stopped = sight.getYaw();
        sight.applyFling();
        // After 200 steps the fling has died out, so one more step leaves yaw exactly unchanged.
        assertEquals(stopped, sight.getYaw(), 0);
    }

    @Test
    public void zoomIsKeptWithinTheGazingPointRange() {
        SightPosition sight = new SightPosition();
        sight.setAngle(10);
        // The angle set is clamped only when the camera update runs: 10 becomes ROOM_ANGLE_MIN
        // with camera Z at 0, and 1000 becomes ROOM_ANGLE_MAX with camera Z at -1.38.
        sight.updateCameraAngleAndPosition();
        assertEquals(GazingPoint.ROOM_ANGLE_MIN, sight.getAngle(), 0);
        assertEquals(0f, sight.getCameraZ(), 0);
        sight.setAngle(1000);
        sight.updateCameraAngleAndPosition();
        assertEquals(GazingPoint.ROOM_ANGLE_MAX, sight.getAngle(), 0);
        assertEquals(-1.38f, sight.getCameraZ(), 1e-5);
    }
}
