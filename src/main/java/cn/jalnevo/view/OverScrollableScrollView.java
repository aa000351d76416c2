/*
 * A ScrollView that can be pulled past its top by a bounded distance at half speed, shows a status
 * header while pulled, and calls a refresh listener once when a touch drag reaches that limit.
 * overScrollBy is the hub: each scroll step it damps upward deltas, classifies the position into a
 * scroll status, updates the header and the refresh flag, then passes the step on, zeroed while
 * scrolling is locked. The header exists only after a refresh listener is set while the view has a
 * parent; the view is then wrapped in a new FrameLayout together with the header. After a finger
 * lifts, a task polls the scroll position and, once it stops changing, snaps any overscroll back
 * to the content edge using heights recorded by layout listeners.
 */
package cn.jalnevo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jalnevo.R;
import cn.jalnevo.eventlistener.OnOverScrollRefreshListener;

public class OverScrollableScrollView extends ScrollView {

    /**
     * Divides the upward delta while pulling above the top. It also halves the overscroll limit
     * computed below.
     */
    private static final int SCROLL_SLOW_DOWN_RATIO = 2;

    /**
     * View id given to the header TextView created in enableHeader.
     */
    private static final int ID_SCROLLABLE_HEADER = 1;
    /**
     * Scroll states set by refreshScrollStatus; a negative scrollY means the content is pulled
     * down past its top.
     */
    private static final int SCROLL_STATUS_NORMALLY_SCROLLED = 0;
    private static final int SCROLL_STATUS_NOT_SCROLLED_ON_NEXT_TURN = 1;
    private static final int SCROLL_STATUS_OVER_SCROLLED = 2;
    private static final int SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT_ON_NEXT_TURN = 3;
    private static final int SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT = 4;
    /**
     * Delay in milliseconds between position checks of the scroll-stopped poll.
     */
    private static final int CHECK_INTERVAL = 50;

    private Context context;
    private TextView header;
    private int scrollStatus = SCROLL_STATUS_NORMALLY_SCROLLED;
    /**
     * Maximum pull past the top, in pixels. For example, a screen height of 1920 gives 1920 / 3 =
     * 640, then 640 / 2 = 320 px. Field initialisers run after the super constructor, so
     * getResources is usable here.
     */
    private final int OVER_SCROLLABLE_DISTANCE = getResources().getDisplayMetrics().heightPixels / 3 / SCROLL_SLOW_DOWN_RATIO;

    /**
     * Heights used by getScrollableHeight. They are filled by the global layout listeners and on
     * window focus, and stay 0 before the first layout.
     */
    private int viewHeight;
    private int childViewHeight;

    private OnOverScrollRefreshListener onOverScrollRefreshListener = null;
    /**
     * Makes enableHeader wrap the view at most once.
     */
    private boolean overScrollHeaderIsAvailable = false;
    /**
     * True while a pull at the limit has already fired onRefresh. Any other step clears it, so
     * each new pull to the limit fires once.
     */
    private boolean alreadyRefreshing = false;
    /**
     * When false, overScrollBy zeroes both deltas. Each ACTION_DOWN sets it back to true.
     */
    private boolean scrollable = true;
    private boolean isRefreshEnable = true;

    /**
     * Frame created by enableHeader to hold the header and this view.
     */
    private FrameLayout parent;

    public interface OnScrollStoppedListener{
        void onScrollStopped();
    }
    private OnScrollStoppedListener onScrollStoppedListener;
    private Runnable scrollerTask;
    private int initialPosition;

    public OverScrollableScrollView(Context context) {
        super(context);
        init(context);
    }

    public OverScrollableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OverScrollableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The header is only created if this view already has a parent. Called earlier, no header is
     * built and the flag stays false, so a later call tries again.
     */
    public void setOnOverScrollRefreshListener(OnOverScrollRefreshListener onOverScrollRefreshListener) {
        this.onOverScrollRefreshListener = onOverScrollRefreshListener;
        enableHeader(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Every layout pass hides the header; refreshHeader shows it again only while the view is
        // pulled above its top.
        if (header != null) {
            header.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {

        // Damps an upward step that starts above the top or would cross it. Example: scrollY 10
        // and deltaY -30 would reach -20, so the whole step becomes -15, including the part still
        // inside the content.
        if ((deltaY < 0 && scrollY < 0)
                || (deltaY < 0 && scrollY >= 0 && scrollY + deltaY < 0)) {
            deltaY /= SCROLL_SLOW_DOWN_RATIO;
        }

        // The status is computed from the damped delta, so it matches the position super will
        // actually reach.
        refreshScrollStatus(deltaY, scrollY);
        if (header != null) {
            refreshHeader(isTouchEvent);
        }

        if (onOverScrollRefreshListener != null) {
            refresh(isTouchEvent);
        }

        // A locked view still calls super, so over-scroll bookkeeping runs, but nothing moves.
        if (!scrollable) {
            deltaX = 0;
            deltaY = 0;
        }

        // The caller's maxOverScrollY is replaced so the pull is always capped at
        // OVER_SCROLLABLE_DISTANCE.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
                scrollRangeX, scrollRangeY, maxOverScrollX, OVER_SCROLLABLE_DISTANCE, isTouchEvent);
    }

    /**
     * Branches are tested in order, so the limit cases win. With a limit of 320: scrollY -320
     * gives LIMIT; -300 with deltaY -30 (next -330) gives LIMIT_ON_NEXT_TURN; -100 with -10 gives
     * OVER_SCROLLED; -10 with +10 (next 0) gives NOT_SCROLLED_ON_NEXT_TURN. A step from 0 to -5
     * falls through to NORMALLY_SCROLLED, because scrollY is not yet negative.
     */
    private void refreshScrollStatus(int deltaY, int scrollY) {
        int nextScrollY = scrollY + deltaY;
        if (scrollY == -OVER_SCROLLABLE_DISTANCE) {
            scrollStatus = SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT;
        } else if (nextScrollY <= -OVER_SCROLLABLE_DISTANCE) {
            scrollStatus = SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT_ON_NEXT_TURN;
        } else if (scrollY < 0 && scrollY != -OVER_SCROLLABLE_DISTANCE && nextScrollY != 0) {
            scrollStatus = SCROLL_STATUS_OVER_SCROLLED;
        } else if (nextScrollY == 0) {
            scrollStatus = SCROLL_STATUS_NOT_SCROLLED_ON_NEXT_TURN;
        } else {
            scrollStatus = SCROLL_STATUS_NORMALLY_SCROLLED;
        }
    }

    /**
     * The header text changes only on touch steps. During a fling or spring-back the header stays
     * visible while above the top and keeps its last text.
     */
    private void refreshHeader(boolean isTouchEvent) {

        if(isRefreshEnable) {
            if (isTouchEvent && (scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT_ON_NEXT_TURN
                                || scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT)) {
                header.setVisibility(View.VISIBLE);
                header.setText(getResources().getString(R.string.over_scrolled_refreshing));

            } else if (isTouchEvent && scrollStatus == SCROLL_STATUS_OVER_SCROLLED) {
                header.setText(getResources().getString(R.string.over_scrolled));
                header.setVisibility(View.VISIBLE);

            } else if (scrollStatus == SCROLL_STATUS_OVER_SCROLLED
                        || scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT_ON_NEXT_TURN
                        || scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT) {
                header.setVisibility(View.VISIBLE);

            } else {
                header.setVisibility(View.INVISIBLE);
            }

        } else {
            header.setVisibility(View.INVISIBLE);
        }
    }

    private void refresh(boolean isTouchEvent) {
        // onRefresh fires on a touch step that sits exactly at the limit, and only if it has not
        // already fired for this pull.
        if (isTouchEvent
            && scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT
            && !alreadyRefreshing) {

            Log.d("OverScrollableScrollView", "start refresh.");

            alreadyRefreshing = true;

            if(isRefreshEnable) {
                // With refresh enabled, scrolling freezes at the limit until the next ACTION_DOWN.
                scrollable = false;
            } else {
                scrollable = true;
            }

            // Not null here: overScrollBy calls refresh only when a listener is set.
            onOverScrollRefreshListener.onRefresh();

        } else if(isTouchEvent
                  && scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT
                  && alreadyRefreshing){

           alreadyRefreshing = true;

        } else {
            alreadyRefreshing = false;
        }
    }

    private void enableHeader(Context context) {

        if (!overScrollHeaderIsAvailable) {

            Log.d("OverScrollableScrollView", "enabling over scrollable view.");

            // Order matters. The old slot index is remembered, then the view is removed before it
            // joins the frame, since a view can have only one parent. The frame is finally
            // inserted at the same index, keeping the sibling order.
            ViewGroup oldParent = (ViewGroup) this.getParent();
            if (oldParent != null) {
                int index = oldParent.indexOfChild(this);
                oldParent.removeView(this);

                header = new TextView(context);
                header.setVisibility(View.GONE);
                header.setId(ID_SCROLLABLE_HEADER);
                float density = getResources().getDisplayMetrics().density;
                // 40 dp rounded to pixels; for example, density 3.0 gives 120.5, truncated to 120.
                int heightInPixel = (int) (40 * density + 0.5f);
                header.setGravity(Gravity.CENTER);
                header.setTextColor(getResources().getColor(R.color.status_text));

                // Width fills the frame; the height is then overwritten with the 40 dp value.
                LayoutParams headerLayoutParam = new LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                headerLayoutParam.width = LayoutParams.FILL_PARENT;
                headerLayoutParam.height = heightInPixel;
                header.setLayoutParams(headerLayoutParam);

                parent = new FrameLayout(context);
                // The frame takes this view's original layout params, so it occupies the same
                // place in the old parent.
                parent.setLayoutParams(this.getLayoutParams());

                parent.addView(header);
                // This view fills the frame; its old params, margins and weight included, now
                // belong to the frame.
                parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                oldParent.addView(parent, index);

                overScrollHeaderIsAvailable = true;

                Log.d("OverScrollableScrollView", "over scrollable view was enabled.");
            }
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Each new touch unlocks scrolling that refresh may have locked.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            scrollable = true;
        }

        // Each intercepted event is also fed to this view's own onTouchEvent before the normal
        // intercept decision.
        onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    private void init(final Context context) {
        this.context = context;
        // OVER_SCROLL_ALWAYS lets overScrollBy receive pulls past the edge even when the content
        // is shorter than the view.
        setOverScrollMode(OVER_SCROLL_ALWAYS);

        scrollerTask = new Runnable() {

            public void run() {

                int newPosition = getScrollY();
                // Compares the current position with the one recorded one interval earlier.
                // Example: 200 then 180 records 180 and checks again; 180 then 180 counts as
                // stopped.
                if(initialPosition - newPosition == 0){ // has stopped
                    if(onScrollStoppedListener != null){
                        onScrollStoppedListener.onScrollStopped();
                    }
                }else{
                    initialPosition = getScrollY();
                    OverScrollableScrollView.this.postDelayed(scrollerTask, CHECK_INTERVAL);
                }
            }
        };

        setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                if(event.getAction() == MotionEvent.ACTION_UP){
                    startScrollerTask();
                }
                // Returning false leaves the event to normal ScrollView handling; only ACTION_UP
                // starts the poll.
                return false;
            }
        });

        onScrollStoppedListener = new OnScrollStoppedListener(){
            public void onScrollStopped(){

                // Snap-back: above the top, FOCUS_UP scrolls to the top; beyond the scrollable
                // height, FOCUS_DOWN scrolls to the bottom.
                if (getScrollY() < 0) {
                    fullScroll(View.FOCUS_UP);
                } else if (getScrollableHeight() < getScrollY()) {
                    fullScroll(View.FOCUS_DOWN);
                }
            }
        };

        setGlobalLayoutListener();
    }

    public boolean isRefreshEnable() {
        return isRefreshEnable;
    }

    public void setRefreshEnable(boolean isRefreshEnable) {
        this.isRefreshEnable = isRefreshEnable;
    }

    /**
     * Starts a poll from the current position. Each ACTION_UP posts its own chain.
     */
    private void startScrollerTask(){
        initialPosition = getScrollY();
        OverScrollableScrollView.this.postDelayed(scrollerTask, CHECK_INTERVAL);
    }

    public void setChildViewHeight(int cHeight){
        childViewHeight = cHeight;
    }

    public void setViewHeight(int vHeight){
        viewHeight = vHeight;
    }

    /**
     * Child height minus view height, floored at 0. For example, 1500 - 1000 gives 500, while a
     * child of 800 in a 1000 view gives 0.
     */
    public int getScrollableHeight(){
        return childViewHeight - viewHeight < 0 ? 0 : childViewHeight - viewHeight;
    }

    /**
     * A one-shot listener: after the first layout it records both heights, removes itself and
     * hands over to a listener on the child.
     */
    public void setGlobalLayoutListener() {
        final ViewTreeObserver scrollViewObserver = this.getViewTreeObserver();
        if (scrollViewObserver.isAlive()) {
            scrollViewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            // Older platform versions only offer this method name; newer ones use
                            // removeOnGlobalLayoutListener.
                            OverScrollableScrollView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            OverScrollableScrollView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        OverScrollableScrollView.this.setViewHeight(getHeight());
                        // ScrollView hosts a single direct child, so child 0 is the whole content.
                        OverScrollableScrollView.this.setChildViewHeight(OverScrollableScrollView.this.getChildAt(0).getHeight());
                        OverScrollableScrollView.this.setChildGlobalLayoutListener();
                    }
                });
        }
    }

    /**
     * Records the child's height once, after its next layout, then removes itself.
     */
    public void setChildGlobalLayoutListener() {
        final View child = this.getChildAt(0);
        final ViewTreeObserver childObserver = child.getViewTreeObserver();

        if (childObserver.isAlive()) {
            childObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            child.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            child.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        OverScrollableScrollView.this.setChildViewHeight(child.getHeight());
                    }
                });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Regaining window focus refreshes both heights, since the one-shot layout listeners are
        // gone by then.
        if(hasWindowFocus){
            setViewHeight(getHeight());
            setChildViewHeight(getChildAt(0).getHeight());
        }
    }
}
