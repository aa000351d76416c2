/*
 * Stand-in for ShareSDK (one-key sharing to WeChat), which no registry here serves: it shares
 * nothing and logs, under the tag "ShareSDK", what would be shared to which platform.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
