/*
 * A FrameLayout stacking two image views: a fixed image from whiteOutResource, and on top a button
 * image that subclasses fill in. Clicks and the enabled state go to the top button, and a blink
 * animation is loaded for subclasses to run. The waiting flag is only stored here; subclasses act
 * on it.
 */
package cn.jalnevo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class RemoteButton extends FrameLayout {

	protected ImageView button;
	protected Animation blinkAnimation;
	protected boolean waiting;

	/**
	 * Builds no children, leaving button and blinkAnimation null; only the four-argument
	 * constructor creates them.
	 */
	public RemoteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RemoteButton(Context context, AttributeSet attrs, int whiteOutResource, int animResource) {
		this(context, attrs);

		ImageView whiteOut = new ImageView(context);
		whiteOut.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		whiteOut.setImageResource(whiteOutResource);
		whiteOut.setBackgroundResource(android.R.color.transparent);
		// Children added later draw on top in a FrameLayout, so button covers whiteOut.
		addView(whiteOut);

		button = new ImageView(context);
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		button.setBackgroundResource(android.R.color.transparent);
		addView(button);

		blinkAnimation = AnimationUtils.loadAnimation(context, animResource);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// The listener goes on the inner button, not on the frame itself.
		button.setOnClickListener(l);
	}

	public boolean isWaiting() {
		return waiting;
	}

	public void setWaiting(boolean waiting) {
		this.waiting = waiting;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// super is not called, so the frame's own enabled state is left unchanged; only the button
		// is affected.
		button.setEnabled(enabled);
	}
}
