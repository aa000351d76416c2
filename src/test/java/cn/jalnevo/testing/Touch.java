/*
 * Drives gestures in tests by feeding hand-built MotionEvent sequences to an activity's
 * onTouchEvent, or for pull to a view's dispatchTouchEvent, with no real screen. Each gesture
 * reads its start time from SystemClock.uptimeMillis and sends one down, moves spaced evenly in
 * time and position, and an up. drag and fling share one path that differs only in duration and in
 * whether the finger rests before it lifts. pinch builds two-finger events through its own helper.
 */
package cn.jalnevo.testing;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * A finger, or two, on the screen of an activity.
 */
public final class Touch {
    private Touch() {
    }

    /** A drag that stops before the finger lifts, so it does not fling. */
    public static void drag(Activity activity, float dx, float dy) {
        move(activity, dx, dy, 1000, true);
    }

    /** A quick swipe that lifts while moving. */
    public static void fling(Activity activity, float dx, float dy) {
        move(activity, dx, dy, 50, false);
    }

    /**
     * A down and an up at (300, 300), 50 ms apart with no move between them, given to the activity
     * rather than dispatched to a view.
     */
    public static void tap(Activity activity) {
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 300, 0));
    }

    private static void move(Activity activity, float dx, float dy, long duration, boolean stop) {
        long t = SystemClock.uptimeMillis();
        float x = 300;
        float y = 500;
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each a tenth further in time and distance. For dx 200 over 1000 ms, the fifth
        // move is at x 400 after 500 ms.
        for (int i = 1; i <= 10; i++) {
            activity.onTouchEvent(MotionEvent.obtain(t, t + duration * i / 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        long end = t + duration;
        // A drag holds the finger at its end point in one more move 200 ms after the last, and
        // lifts it 300 ms after that move, so the finger is still when it lifts. A fling lifts at
        // the same time as its last move.
        if (stop) {
            activity.onTouchEvent(MotionEvent.obtain(t, end + 200, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
            end += 300;
        }
        activity.onTouchEvent(MotionEvent.obtain(t, end, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** A finger pulling a scroll view down from its top, as for a refresh. */
    public static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        // Down near the top at y 10, then 30 moves of 30 px every 20 ms, reaching y 910 at 600 ms,
        // then the up at 700 ms at that same point. The events go through dispatchTouchEvent so
        // the view's own touch handling sees them.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int i = 1; i <= 30; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, 10 + 30 * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 910, 0));
    }

    /** Two fingers moving apart from one span to another, in pixels. */
    public static void pinch(Activity activity, float fromSpan, float toSpan) {
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 1, fromSpan));
        // The second finger goes down 10 ms after the first. Its pointer index 1 is packed into
        // the bits above ACTION_POINTER_INDEX_SHIFT, as Android expects for pointer down and up
        // actions.
        activity.onTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, fromSpan));
        for (int i = 1; i <= 10; i++) {
            // Ten moves step the span evenly from fromSpan to toSpan between 40 and 310 ms. From
            // 200 to 400 the spans are 220, 240 and so on up to 400.
            activity.onTouchEvent(event(t, t + 10 + 30 * i, MotionEvent.ACTION_MOVE, 2, fromSpan + (toSpan - fromSpan) * i / 10));
        }
        // The second finger lifts first and the first finger last, so the final event carries a
        // single pointer.
        activity.onTouchEvent(event(t, t + 400, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, toSpan));
        activity.onTouchEvent(event(t, t + 410, MotionEvent.ACTION_UP, 1, toSpan));
    }

    /**
     * Places the fingers on one horizontal line at y 900, the first at x 540 - span/2 and the
     * second at 540 + span/2. With span 200 they sit at 440 and 640. A lone first finger still
     * sits at 540 - span/2.
     */
    private static MotionEvent event(long down, long time, int action, int pointers, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 540 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 900;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
