/*
 * Abstract callback whose onCreate receives a Bitmap from its caller.
 */
package cn.jalnevo.eventlistener;

import android.graphics.Bitmap;

/**
 * 自定义监听对象
 */
public abstract class OnTiltedImageListener {

    public abstract void onCreate(Bitmap bitmap);
}
