/*
 * Builds a labelled two-column text row: two strings read from the ItemizedTextView styleable
 * attributes go into the header and content TextViews of a layout inflated into this LinearLayout.
 */
package cn.jalnevo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalnevo.R;

/** Two columns TextView for itemized text */
public class ItemizedTextView extends LinearLayout {

    public ItemizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ItemizedTextView);

        // Indexes 0 and 1 follow the order of attributes in the ItemizedTextView styleable; an
        // attribute left out of the XML gives null.
        String itemHeaderText = ta.getString(0);
        String contentText = ta.getString(1);
        // Recycled straight after both reads; the TypedArray must not be touched after this.
        ta.recycle();

        // Inflating with this view as the root attaches the layout's children to it, so the
        // lookups below search those new children.
        View layoutView = LayoutInflater.from(context).
                inflate(R.layout.itemized_textview, this);
        ((TextView)layoutView.findViewById(R.id.item_header)).setText(itemHeaderText);
        ((TextView)layoutView.findViewById(R.id.content)).setText(contentText);
    }
}
