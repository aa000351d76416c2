/*
 * Animates an activity's chrome into or out of full-screen and share-progress layouts.
 * setScreenMode applies the window full-screen flag first, then the action bar, the header views
 * (post status area and VR button) and the bottom bar. The GL view's layout parameters come last
 * because they depend on the flag set in the first step. Header and bottom-bar moves go through
 * slideIn and slideOut, which tween the view's Y over 200 ms and skip views already in the target
 * visibility. Two static fields are shared across calls: the last requested full-screen state, and
 * the time full screen was last left, which the background task uses to delay hiding the
 * navigation bar.
 */
package cn.jalnevo.sphere;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.jalnevo.R;

/**
 * Full screen util, fit for portrait and landscape screen
 */
public class ScreenHelper {
    /**
     * Last full-screen request. NavigationHideWaitTask reads it when it finishes, so a later exit
     * from full screen stops a pending navigation-bar hide.
     */
    private static boolean isFullScreen = false;
    /**
     * Wall-clock millis when full screen was last left; zero until that first happens.
     */
    private static long visibleTime = 0;
    private static final int DURATION_TAP = 200;

    private ScreenHelper() {}

    public static void setScreenMode(Activity activity, ShareStatus shareStatus, ScreenMode mode,
                                     View postStatusArea, View vrButton, View glView, View bottomBar,
                                     boolean isFullScreen, boolean isStarted, boolean isVRFullScreen) {
        Resources res = activity.getResources();
        setWindowMode(shareStatus, activity.getWindow(), isFullScreen, isVRFullScreen);
        slideActionBarTo(shareStatus, activity.getActionBar(), isFullScreen);
        slideHeaderViewTo(shareStatus, mode, postStatusArea, vrButton,
                res.getDimension(R.dimen.titlebar_height), isFullScreen, isStarted);
        slideBottomBarTo(shareStatus, mode, bottomBar, res, isFullScreen);
        // Runs last because getFullscreenLayoutParams reads FLAG_FULLSCREEN, which setWindowMode
        // has just updated.
        glView.setLayoutParams(ScreenUtil.getFullscreenLayoutParams(activity, isVRFullScreen));
    }

    public static void slideOutHeader(final View slideOutView) {
        slideOutView.setVisibility(View.INVISIBLE);
        // Tweens from the current Y to one view-height above the top, leaving the view just off
        // screen.
        ObjectAnimator animeSlideOut = ObjectAnimator.ofFloat(slideOutView, View.Y,
                slideOutView.getY(), -slideOutView.getHeight());
        animeSlideOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                slideOutView.setVisibility(View.INVISIBLE);
            }
        });
        animeSlideOut.setDuration(DURATION_TAP);
        animeSlideOut.start();
    }

    private static void setWindowMode(ShareStatus shareStatus, Window window,
                                      boolean isFullScreen, boolean isVRFullScreen) {
        ScreenHelper.isFullScreen = isFullScreen;
        // Full screen is not applied while sharing, so the share progress stays visible.
        if(isFullScreen && !shareStatus.equals(ShareStatus.Sharing)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if(isVRFullScreen) {
                // Hides the navigation bar only after at least one second has passed since full
                // screen was last left.
                new NavigationHideWaitTask(window).execute(visibleTime, System.currentTimeMillis());
            }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Clearing all system UI flags brings back a navigation bar that was hidden earlier.
            window.getDecorView().setSystemUiVisibility(0);
            visibleTime = System.currentTimeMillis();
        }
    }

    private static void slideActionBarTo(ShareStatus shareStatus, ActionBar actionBar, boolean isFullScreen) {
        if(actionBar != null) {
            if(isFullScreen && !shareStatus.equals(ShareStatus.Sharing)) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    private static void slideHeaderViewTo(ShareStatus shareStatus, ScreenMode mode,
                                          View postStatusArea, View vrButton, float titleBarHeight,
                                          boolean isFullScreen, boolean isStarted) {
        // Per mode and share state, the post status area slides in below the title bar or out
        // above the top. In AppSphere, ShowSphere and Cancel hide it, Sharing shows it, and
        // Success or Failure follow the full-screen flag.
        if(mode.equals(ScreenMode.AppSphere)) {
            if (shareStatus.equals(ShareStatus.ShowSphere)) {
                slideOut(postStatusArea, postStatusArea.getY(), -postStatusArea.getHeight());
            } else if(shareStatus.equals(ShareStatus.Cancel)) {
                slideOut(postStatusArea, postStatusArea.getY(), -postStatusArea.getHeight());
            } else if(shareStatus.equals(ShareStatus.Sharing)) {
                slideIn(postStatusArea, postStatusArea.getY(), titleBarHeight);
            } else {
                if(isFullScreen) {
                    slideOut(postStatusArea, postStatusArea.getY(), -postStatusArea.getHeight());
                } else {
                    slideIn(postStatusArea, postStatusArea.getY(), titleBarHeight);
                }
            }
        } else if(mode.equals(ScreenMode.GallerySphere) || mode.equals(ScreenMode.CameraSphere)) {
            // Gallery and camera modes also move the VR button, but only once tracking has
            // started: it hides in full screen and shows otherwise.
            if(shareStatus.equals(ShareStatus.ShowSphere) || shareStatus.equals(ShareStatus.Cancel)) {
                slideOut(postStatusArea, postStatusArea.getY(), -postStatusArea.getHeight());
                if(isStarted) {
                    if(isFullScreen) {
                        slideOut(vrButton, vrButton.getY(), -vrButton.getHeight());
                    } else {
                        slideIn(vrButton, vrButton.getY(), titleBarHeight);
                    }
                }
            } else if(shareStatus.equals(ShareStatus.Sharing)) {
                // The VR button slides out only when the status area is already on screen; in that
                // case the slideIn below does nothing.
                if(postStatusArea.getVisibility() == View.VISIBLE) {
                    slideOut(vrButton, vrButton.getY(), -vrButton.getHeight());
                }
                slideIn(postStatusArea, postStatusArea.getY(), titleBarHeight);
            } else {
                if(isFullScreen) {
                    slideOut(postStatusArea, postStatusArea.getY(), -postStatusArea.getHeight());

                } else {
                    slideIn(postStatusArea, postStatusArea.getY(), titleBarHeight);
                }
            }
        } else if(mode.equals(ScreenMode.ExternalSphere)) {
            // External sources never show the VR button, and ShowSphere leaves the status area
            // where it is. MovieSphere has no branch here, so its header is left untouched.
            vrButton.setVisibility(View.INVISIBLE);
            if(shareStatus.equals(ShareStatus.Sharing)) {
                slideIn(postStatusArea, postStatusArea.getY(), titleBarHeight);
            } else if(shareStatus.equals(ShareStatus.Success) || shareStatus.equals(ShareStatus.Failure)) {
                if(isFullScreen) {
                    slideOut(postStatusArea, postStatusArea.getY(), -postStatusArea.getHeight());

                } else {
                    slideIn(postStatusArea, postStatusArea.getY(), titleBarHeight);
                }
            } else if(shareStatus.equals(ShareStatus.Cancel)) {
                slideOut(postStatusArea, postStatusArea.getY(), -postStatusArea.getHeight());
            }

        }
    }
    private static void slideBottomBarTo(ShareStatus shareStatus, ScreenMode mode, View bottomBar,
                                         Resources res, boolean isFullScreen) {
        // Sharing always slides the bar below the screen bottom. App and Movie modes follow the
        // full-screen flag, and other modes leave the bar as it is.
        if(bottomBar != null) {
            int height = res.getDisplayMetrics().heightPixels;
            if(shareStatus.equals(ShareStatus.Sharing)) {
                slideOut(bottomBar, height - bottomBar.getHeight(), height);
            } else if(mode.equals(ScreenMode.AppSphere) || mode.equals(ScreenMode.MovieSphere)) {
                if(isFullScreen) {
                    slideOut(bottomBar, height - bottomBar.getHeight(), height);
                } else {
                    // The resting Y also lifts the bar by the status-bar height; for example a
                    // 1920 px screen, a 144 px bar and a 75 px status bar give 1701.
                    int LandY = height - bottomBar.getHeight() - ScreenUtil.getStatusBarHeight(res);
                    slideIn(bottomBar, height, LandY);
                }
            }
        }
    }
    /**
     * Does nothing when the view is null or already visible. The view turns visible as the tween
     * starts, so it is seen moving in.
     */
    private static void slideIn(final View view, float y1, float y2) {
        if(view != null && view.getVisibility() != View.VISIBLE) {
            ObjectAnimator animeSlideIn = ObjectAnimator.ofFloat(view, View.Y, y1, y2);
            animeSlideIn.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                }
            });
            animeSlideIn.setDuration(DURATION_TAP);
            animeSlideIn.start();
        }
    }

    /**
     * Does nothing unless the view is visible. The view turns invisible only after the tween ends.
     */
    private static void slideOut(final View view, float y1, float y2) {
        if(view != null && view.getVisibility() == View.VISIBLE) {
            ObjectAnimator animeSlideOut = ObjectAnimator.ofFloat(view, View.Y, y1, y2);
            animeSlideOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.INVISIBLE);
                }
            });
            animeSlideOut.setDuration(DURATION_TAP);
            animeSlideOut.start();
        }
    }

    /**
     * Sleeps off the rest of a one-second wait on a background thread, then hides the navigation
     * bar on the main thread if full screen is still requested. For example, visibleTime 5000 and
     * a current time of 5300 give a 700 ms sleep, while visibleTime 0 gives a long gap and no
     * sleep. An interrupt ends the wait early.
     */
    private static class NavigationHideWaitTask extends AsyncTask<Long, Void, Void> {
        private Window window;
        private static long WAIT_TIME = 1000;
        private NavigationHideWaitTask(Window window) {
            this.window = window;
        }
        @Override
        protected Void doInBackground(Long... params) {
            long visibleTime = params[0];
            long currentTime = params[1];
            long time =  currentTime - visibleTime;
            try {
                if(time < WAIT_TIME) {
                    Thread.sleep(WAIT_TIME - time);
                }
            } catch (InterruptedException e) {
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void avoid) {
            if(isFullScreen) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    }
}
