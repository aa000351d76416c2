/*
 * Works out system-bar sizes and builds layout parameters that stretch a view underneath the bars.
 * getFullscreenLayoutParams reads the window's FLAG_FULLSCREEN and infers from hardware keys
 * whether a navigation bar exists. It then enlarges the view and applies negative margins so the
 * view covers the status bar and, in VR mode, the navigation bar as well.
 */
package cn.jalnevo.sphere;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class ScreenUtil {
    private ScreenUtil() {}

    public static int getStatusBarHeight(Resources resources) {
        int result = 0;
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId != 0) {
            result = resources.getDimensionPixelSize(resourceId);
        } else {
            // Falls back to 25 dp rounded up, for example 75 px at density 3.
            result = (int) Math.ceil(25 * resources.getDisplayMetrics().density);
        }
        return result;
    }
    private static int getNavigationBarHeight(Resources res) {
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // Falls back to 48 dp rounded up, for example 144 px at density 3.
        return resourceId != 0 ? res.getDimensionPixelSize(resourceId) : (int)Math.ceil(48 * res.getDisplayMetrics().density);
    }
    public static ViewGroup.LayoutParams getFullscreenLayoutParams(Activity activity, boolean isVRFullScreen) {
        boolean hasNavigationBar = hasNavigationBar();
        final boolean isStatusBarShow = (activity.getWindow().getAttributes().flags &
                WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;

        RelativeLayout.LayoutParams params;

        // With no bar to cover, the view simply fills its parent.
        if(!hasNavigationBar && !isStatusBarShow) {
            params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            Resources r = activity.getResources();
            DisplayMetrics metrics = r.getDisplayMetrics();
            int mBottomMargin = 0;
            if (hasNavigationBar) {
                mBottomMargin = getNavigationBarHeight(r);
            }
            int mTopMargin = isStatusBarShow ? getStatusBarHeight(r) : 0;
            boolean isBottomNavigationBar = isNavigationBarOnBottom(activity.getResources());
            // In VR the navigation bar's thickness is added along the side it sits on: width for a
            // side bar, height for a bottom bar. For example, a 1080x1920 portrait screen with a
            // 144 px bottom bar and a 75 px status bar showing gives 1080x2064, with a top margin
            // of -75 and a bottom margin of -144.
            int mMarginWidth = isVRFullScreen && !isBottomNavigationBar ? mBottomMargin : 0;
            int mMarginHeight = isVRFullScreen && isBottomNavigationBar ? mBottomMargin : 0;

            params = new RelativeLayout.LayoutParams(metrics.widthPixels + mMarginWidth,
                    metrics.heightPixels + mMarginHeight);
            params.setMargins(0, -mTopMargin,
                    -mMarginWidth, -mMarginHeight);
        }
        return params;
    }

    private static boolean hasNavigationBar() {
        // A navigation bar is assumed only when the device reports neither a back nor a home
        // hardware key.
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        return !hasBackKey && !hasHomeKey;
    }

    private static boolean isNavigationBarOnBottom(Resources res) {
        Configuration cfg = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        // The bar counts as on the bottom when the smallest width is at least 600 dp or the screen
        // is portrait or square.
        return (cfg.smallestScreenWidthDp >= 600 || dm.widthPixels <= dm.heightPixels);
    }
}
