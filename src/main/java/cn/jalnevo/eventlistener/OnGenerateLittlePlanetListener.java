/*
 * Abstract callback whose onCreate receives an output file path and a Bitmap.
 */
package cn.jalnevo.eventlistener;

import android.graphics.Bitmap;

/**
 * 自己定義的監聽器
 */
public abstract class OnGenerateLittlePlanetListener {
    public abstract void onCreate(String outputFilePath, Bitmap bitmap);
}
