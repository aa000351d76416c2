/*
 * Stand-in for ShareSDK (one-key sharing to WeChat), which no registry here serves: it shares
 * nothing and logs, under the tag "ShareSDK", what would be shared to which platform.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class OnekeyShare {
    private String title;
    private String text;
    private String imageUrl;
    private String url;
    private ShareContentCustomizeCallback callback;
    private boolean silent;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.callback = callback;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Applies the callback for each WeChat platform and logs what would be shared there. */
    public void show(Context context) {
        for (String name : new String[] {Wechat.NAME, WechatMoments.NAME, WechatFavorite.NAME}) {
            Platform.ShareParams params = new Platform.ShareParams(title, text);
            if (callback != null) {
                callback.onShare(new Platform(name), params);
            }
            Log.i("ShareSDK", name + ": " + params + ", url=" + url + ", imageUrl=" + imageUrl
                    + (silent ? "" : " (edit page shown)"));
        }
    }
}
