/*
 * Stand-in for ShareSDK (one-key sharing to WeChat), which no registry here serves: it shares
 * nothing and logs, under the tag "ShareSDK", what would be shared to which platform.
 */
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
