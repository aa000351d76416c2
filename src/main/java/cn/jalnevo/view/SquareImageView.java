package cn.jalnevo.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose height follows its width, remembering whether its thumbnail is loaded.
 */
public class SquareImageView extends ImageView {

    /**
     * Loading state of the thumbnail shown in the view.
     */
    public enum ThumbStatus {
        NOT_LOADED, LOADING, LOADED
    }

    private ThumbStatus thumbStatus = ThumbStatus.NOT_LOADED;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    public ThumbStatus getThumbStatus() {
        return thumbStatus;
    }

    public void setThumbStatus(ThumbStatus thumbStatus) {
        this.thumbStatus = thumbStatus;
    }

    /**
     * Judge whether the view lies in the area.
     *
     * @param area area on the screen
     * @return true if the view's rectangle on the screen meets the area
     */
    public boolean isOnScreen(Rect area) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        return Rect.intersects(area,
                new Rect(location[0], location[1], location[0] + getWidth(), location[1] + getHeight()));
    }

    /**
     * Drops the drawable to free its memory.
     */
    public void clearImageDrawable() {
        setImageDrawable(null);
    }
}
