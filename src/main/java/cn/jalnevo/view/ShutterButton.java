/*
 * A shutter button built on RemoteButton with its own pressed drawable and blink animation;
 * setWaiting swaps between a still selector while waiting and a blinking pressed image otherwise.
 */
package cn.jalnevo.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.jalnevo.R;

public class ShutterButton extends RemoteButton {
    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs, R.drawable.btn_shutter_down2, R.anim.shutter_button_blink_capturing_timelapse);
    }

    @Override
    public void setWaiting(boolean waiting) {
        super.setWaiting(waiting);
        if (waiting) {
            // The blink is cleared first so it does not keep running over the idle selector.
            button.clearAnimation();
            button.setImageResource(R.drawable.selector_shutter);
        } else {
            button.setImageResource(R.drawable.btn_shutter_down);
            button.startAnimation(blinkAnimation);
        }
    }
}
