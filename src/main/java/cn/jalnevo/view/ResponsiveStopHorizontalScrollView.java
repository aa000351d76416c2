/*
 * Reports when a touch-driven horizontal scroll has come to rest. After the finger lifts, it
 * samples the scroll x every 50 ms until two samples match, then calls the stopped listener. It
 * also forwards every scroll change to a second listener and can scroll so a given child of a row
 * is centred on screen. It can find a child's index by its text, and it blocks scroll movement
 * while disabled.
 */
package cn.jalnevo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalnevo.R;

public class ResponsiveStopHorizontalScrollView extends HorizontalScrollView {
    /**
     * Returned by getElementIndex when no child's text matches.
     */
    private static final int INDEX_UNKNOWN = -1;

    private OnScrollStoppedListener onScrollStoppedListener;

    public interface ScrollViewListener {
        void onScrollChanged(int x, int y, int oldx, int oldy);
    }

    public interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    private ScrollViewListener scrollViewListener;

    /**
     * Milliseconds between two samples of scroll x, so a stop is reported no sooner than 50 ms
     * after the finger lifts.
     */
    private static final int CHECK_INTERVAL = 50;

    /**
     * Scroll x at the previous sample; set by startScrollerTask and updated on each poll that
     * still sees movement.
     */
    private int initialPosition;

    private Runnable scrollerTask = new Runnable() {

        public void run() {

            // Equal samples mean there was no movement during the interval, so the stop fires once
            // and the chain ends. Example: lift at x=300, x=340 after 50 ms reposts, x=340 again
            // after 100 ms reports the stop.
            int newPosition = getScrollX();
            if (initialPosition == newPosition) {
                if (onScrollStoppedListener != null) {
                    onScrollStoppedListener.onScrollStopped();
                }
            }else {
                initialPosition = getScrollX();
                ResponsiveStopHorizontalScrollView.this.postDelayed(scrollerTask, CHECK_INTERVAL);
            }
        }

    };

    public ResponsiveStopHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Polling starts on lift because a fling keeps scrolling after the finger is up.
                // Returning false leaves the touch to HorizontalScrollView, so dragging and
                // flinging still work.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    startScrollerTask();
                }
                return false;
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Called for any scroll change, whether from a drag, a fling or scrollTo.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    private void startScrollerTask() {
        initialPosition = getScrollX();
        // An earlier chain still polling is dropped, so the stop is reported once.
        removeCallbacks(scrollerTask);
        ResponsiveStopHorizontalScrollView.this.postDelayed(scrollerTask, CHECK_INTERVAL);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public void setOnScrollStoppedListener(final OnScrollStoppedListener listener) {
        onScrollStoppedListener = listener;
    }

    public void smoothScrollTo(int elementIndex, LinearLayout elementContainer) {
        final int x = getXOf(elementIndex, elementContainer);
        this.smoothScrollTo(x, 0);
    }

    public void scrollTo(int elementIndex, LinearLayout elementContainer) {
        final int x = getXOf(elementIndex, elementContainer);
        this.scrollTo(x, 0);
    }

    private int getXOf(int elementIndex, LinearLayout elementContainer) {
        // Each child at elementIndex must be a LinearLayout for this cast.
        LinearLayout element = (LinearLayout) elementContainer.getChildAt(elementIndex);
        final int windowWidthPx = getResources().getDisplayMetrics().widthPixels;
        // Shifts the child's x left by half the screen width less half its own width, so its
        // centre lands at the screen centre. Example: x=900, width 200, screen 1080 gives 900 -
        // (540 - 100) = 460. Uses the display width, not the view's width.
        return (int) element.getX() - (windowWidthPx / 2 - element.getWidth() / 2);
    }

    public int getElementIndex(LinearLayout layout, String value) {
        // Linear scan that returns the first exact, case-sensitive text match and skips children
        // that are not LinearLayouts.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof LinearLayout) {
                TextView textView =  (TextView) ((LinearLayout)view).findViewById(R.id.element_text);
                if (value.equals(textView.getText().toString())) {
                    return i;
                }
            }
        }
        return INDEX_UNKNOWN;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // When disabled, super is not called, so the scroll step HorizontalScrollView routes
        // through this method is not applied.
        return isEnabled() ? super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent) : false;
    }
}
