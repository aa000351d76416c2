/*
 * Stand-in for ShareSDK (one-key sharing to WeChat), which no registry here serves: it shares
 * nothing and logs, under the tag "ShareSDK", what would be shared to which platform.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public class ShareSDK {
    public static void initSDK(Context context) {
        Log.i("ShareSDK", "initSDK");
    }
}
