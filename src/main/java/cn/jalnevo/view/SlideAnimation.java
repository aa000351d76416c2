/*
 * Builds 200 ms ObjectAnimators that slide a view, each using a SlideAnimation as its own
 * listener. The listener records the view's x and y when it is created so it can restore them
 * later. The base class shows the view on start and restores its position on cancel. In hides the
 * view if the slide-in is cancelled; Out hides it when the slide-out finishes and moves it back,
 * so the stored position stays fixed across slides. slideUp and slideDown build and start an
 * animator, while the newSlide variants only build one.
 */
package cn.jalnevo.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;

public class SlideAnimation implements Animator.AnimatorListener {
    public static final long SHORT_ANIMATION = 200;

    private final View view;
    /**
     * Captured before the animator runs, so these hold the view's resting place.
     */
    private final float x, y;

    /**
     * The animator targets the view held by the listener, so the listener must wrap the view to
     * animate.
     */
    public static ObjectAnimator newAnimation (SlideAnimation listener, Property<View, Float> property, float... values) {
        ObjectAnimator animation = ObjectAnimator.ofFloat(listener.getView(), property, values);
        animation.addListener(listener);
        animation.setDuration(SHORT_ANIMATION);
        return animation;
    }

    public SlideAnimation(View view) {
        this.view = view;
        this.x = view.getX();
        this.y = view.getY();
    }

    @Override
    public void onAnimationStart(Animator animation) {
        setVisible();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        resetPosition();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    protected View getView() {
        return view;
    }

    protected void resetPosition() {
        view.setX(x);
        view.setY(y);
    }

    protected void setVisibility(int visibility) {
        this.view.setVisibility(visibility);
    }

    protected void setVisible() {
        setVisibility(View.VISIBLE);
    }

    protected void setInvisible() {
        setVisibility(View.INVISIBLE);
    }

    public static class In extends SlideAnimation {
        public static ObjectAnimator slideUp(View view) {
            ObjectAnimator animator = newSlideUp(view);
            animator.start();
            return animator;
        }

        public static ObjectAnimator newSlideUp(View view) {
            final float y = view.getY();
            // Starts one pixel short of a full height below y and ends at y. Example: y=500,
            // height 120 animates from 619 to 500.
            return newAnimation(view, View.Y, view.getHeight() + y - 1, y);
        }

        public static ObjectAnimator newAnimation(View view, Property<View, Float> property, float... values) {
            return SlideAnimation.newAnimation(new In(view), property, values);
        }

        public In(View view) {
            super(view);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled slide-in leaves the view hidden at its captured position.
            setInvisible();
            resetPosition();
        }
    }

    public static class Out extends SlideAnimation {
        public static ObjectAnimator slideDown(View view) {
            ObjectAnimator animator = newSlideDown(view);
            animator.start();
            return animator;
        }

        public static ObjectAnimator newSlideDown(View view) {
            final float y = view.getY();
            // Moves exactly one view height down. Example: y=500, height 120 animates from 500 to
            // 620.
            return newAnimation(view, View.Y, y, view.getHeight() + y);
        }

        public static ObjectAnimator newAnimation(View view, Property<View, Float> property, float... values) {
            return SlideAnimation.newAnimation(new Out(view), property, values);
        }

        // Android calls onAnimationEnd after onAnimationCancel.
        private boolean cancelled;

        public Out(View view) {
            super(view);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
            setVisible();
            resetPosition();
        }

        /**
         * After sliding out, the view is hidden and moved back to its start, so a later slide-up
         * measures from the original y. A cancelled slide-out stays visible.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            if (!cancelled) {
                setInvisible();
            }
            // Cleared so that restarting the same animator hides the view again at its end.
            cancelled = false;
            resetPosition();
        }
    }
}
