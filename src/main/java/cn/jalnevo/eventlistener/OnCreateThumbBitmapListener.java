package cn.jalnevo.eventlistener;

import android.graphics.Bitmap;

/**
 * 自己定義的監聽器
 */
public abstract class OnCreateThumbBitmapListener {
    /**
     * 創建縮略圖時調用
     */
    public abstract void onCreate(Bitmap bitmap);
}
