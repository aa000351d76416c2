/*
 * A FrameLayout that holds the Photo it shows, so a thumbnail can be traced back to its photo; the
 * field is null until setImage and plays no part in layout or drawing.
 */
package cn.jalnevo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.jalnevo.entity.Photo;

public class ThumbnailFrameLayout extends FrameLayout {
    private Photo image;

    public ThumbnailFrameLayout(Context context) {
        super(context);
    }

    public ThumbnailFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbnailFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Photo getImage() {
        return image;
    }

    public void setImage(Photo image) {
        this.image = image;
    }
}
