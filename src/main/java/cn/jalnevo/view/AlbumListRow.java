/*
 * Mutable holder for one album-list row: an icon, a label and a click listener, each set and read
 * through plain accessors with no checks, so any of them may stay null.
 */
package cn.jalnevo.view;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One row of the album list: icon, text and what a tap does.
 */
public class AlbumListRow {
    private Drawable icon;
    private String text;
    private View.OnClickListener onClickListener;

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    /**
     * Only stored here; nothing in this class attaches it to a view.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
