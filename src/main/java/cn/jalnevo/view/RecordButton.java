/*
 * A RemoteButton with the normal shutter image as its back layer and a recording blink. While not
 * waiting, the button blinks; waiting stops the blink.
 */
package cn.jalnevo.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.jalnevo.R;

public class RecordButton extends RemoteButton {

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs, R.drawable.btn_shutter_normal2,
                            R.anim.shutter_button_blink_recording);
    }

    @Override
    public void setWaiting(boolean waiting) {
        super.setWaiting(waiting);
        // The button image is set again on every call, whichever branch runs.
        button.setImageResource(R.drawable.selector_shutter);

        if (!waiting) {
            // Starts the blink only if none is attached, so repeated calls do not restart it from
            // the beginning.
            if (button.getAnimation() == null) {
                button.startAnimation(blinkAnimation);
            }
        } else if (waiting) {
            button.clearAnimation();
        }
    }
}
