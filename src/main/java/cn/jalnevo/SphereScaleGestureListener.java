/*
 * Turns a two-finger pinch into changes of the angle held by the shared SightPosition.
 * onScaleBegin records the starting finger span, each onScale moves the angle by a fifth of the
 * change in span since the previous event, and onScaleEnd clears the stored span.
 */
package cn.jalnevo;

import android.view.ScaleGestureDetector;

import cn.jalnevo.opengl.SightPosition;

class SphereScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private static final int PINCH_ADJUST = 5;
    private final SightPosition sight;
    private float comparePos = 0;

    SphereScaleGestureListener(SightPosition sight) {
        this.sight = sight;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float currentPos = detector.getCurrentSpan();
        float angle;
        angle = this.sight.getAngle();
        // Spreading the fingers lowers the angle and pinching raises it: a span going from 100 to
        // 150 subtracts 10.
        if (this.comparePos < currentPos) {
            angle = angle - ((currentPos - this.comparePos) / PINCH_ADJUST);
        } else if (this.comparePos > currentPos) {
            angle = angle + ((this.comparePos - currentPos) / PINCH_ADJUST);
        }
        this.sight.setAngle(angle);
        this.comparePos = currentPos;
        return super.onScale(detector);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        this.comparePos = detector.getCurrentSpan();
        return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        this.comparePos = 0;
        super.onScaleEnd(detector);
    }
}
