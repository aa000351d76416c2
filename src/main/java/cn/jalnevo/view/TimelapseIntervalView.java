/*
 * Shows a timelapse interval, given in milliseconds, as a minutes part and a seconds part in a
 * horizontal row, each a number followed by a unit string. Every constructor builds both parts
 * through init, and setValue later splits the interval and fills or hides each part.
 */
package cn.jalnevo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalnevo.R;

public class TimelapseIntervalView extends LinearLayout {

    private LinearLayout minutesSection;
    private TextView minutesValue;
    private LinearLayout secondsSection;
    private TextView secondsValue;

    public TimelapseIntervalView(Context context) {
        super(context);
        init(context);
    }

    public TimelapseIntervalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public TimelapseIntervalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The minutes section is added before the seconds section, so minutes show on the left.
        setOrientation(HORIZONTAL);

        minutesSection = new LinearLayout(context);
        minutesSection.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        minutesValue = new TextView(context);
        TextView minutesUnit = new TextView(context);
        minutesUnit.setText(R.string.timelapse_interval_minutes_unit);

        minutesSection.addView(minutesValue);
        minutesSection.addView(minutesUnit);

        secondsSection = new LinearLayout(context);
        secondsSection.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        secondsValue = new TextView(context);
        TextView secondsUnit = new TextView(context);
        secondsUnit.setText(R.string.timelapse_interval_seconds_unit);

        secondsSection.addView(secondsValue);
        secondsSection.addView(secondsUnit);

        addView(minutesSection);
        addView(secondsSection);
    }

    public void setValue(int timelapseInterval) {
        // Integer division drops leftover milliseconds and does not cap minutes. Example: 95000
        // gives 1 minute and 35 seconds; 3600000 gives 60 minutes.
        final int minutes = timelapseInterval / 1000 / 60;
        final int seconds = timelapseInterval / 1000 % 60;

        // A zero part is GONE, not just invisible, so it takes no space. For 60000 only "1" and
        // the minutes unit show, and any interval under 1000 ms hides both parts.
        if (minutes == 0) {
            minutesSection.setVisibility(View.GONE);
        } else {
            minutesSection.setVisibility(View.VISIBLE);
            minutesValue.setText(String.valueOf(minutes));
        }

        if (seconds == 0) {
            secondsSection.setVisibility(View.GONE);
        } else {
            secondsSection.setVisibility(View.VISIBLE);
            secondsValue.setText(String.valueOf(seconds));
        }
    }
}
