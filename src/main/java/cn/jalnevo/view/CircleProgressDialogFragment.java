package cn.jalnevo.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import cn.jalnevo.R;
import cn.jalnevo.ThetaBaseActivity;

/**
 * Progress Bar
 */
public class CircleProgressDialogFragment extends DialogFragment{

    /**
     * Passed to CircleProgressBar.setLineCap, where 1 selects a round cap.
     */
    private static final int LINE_CAP_ON = 1;
    /**
     * Scaled by screen density in setLineWeight: at a scaledDensity of 2 this gives a 14 px
     * stroke.
     */
    private static final int LINE_WEIGHT_DIALOG = 7;

    /**
     * Kept here so setProgress can reapply it, and so a max set before the dialog exists is not
     * lost.
     */
    private int maxProgress = 0;
    CircleProgressBar progressCircle;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.progress_dialog_all_thumb);
        //set background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither Back nor an outside touch closes the dialog; it must be dismissed from code.
        dialog.setCancelable(false);
        // outer touch event disabled
        dialog.setCanceledOnTouchOutside(false);

        progressCircle = (CircleProgressBar) dialog.findViewById(R.id.circle_progress_bar);

        // Presetting Circle Progress Bar
        progressCircle.setLineCap(LINE_CAP_ON);
        // Must follow the findViewById above, since setLineWeight dereferences progressCircle.
        setLineWeight(LINE_WEIGHT_DIALOG);

        return dialog;
    }

    @Override
    public void onStart() {
        // Sets a static flag on ThetaBaseActivity while the dialog is shown; onDismiss clears it.
        super.onStart();
        // disable activity transition while shown
        ThetaBaseActivity.rejectTransition = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // enable activity transition again
        ThetaBaseActivity.rejectTransition = false;
    }

    /**
     * Setting weight
     * @param intWeight
     */
    public void setLineWeight(int intWeight) {

        DisplayMetrics displayMetrics = new DisplayMetrics();

        // Get Screen Density
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // scaledDensity includes the user's font scale, so the stroke also grows with the font
        // size setting.
        float dens = displayMetrics.scaledDensity;

        // Setting Weight
        progressCircle.setWeight((int)(intWeight * dens));
    }

    /**
     *
     * Setting line cap (0: Square , 1: Round)
     * @param intLineCap
     */
    public void setLineCap(int intLineCap) {
    	// Only valid after onCreateDialog: unlike setProgress, there is no null check here.
    	progressCircle.setLineCap(intLineCap);
    }

    /**
     *
     * Setting Progress Maximum
     * @param max
     */
    public void setMaxProgress(int max){
        maxProgress = max;
        // Before the dialog is created the max is only stored; setProgress applies it later.
        if (progressCircle != null) {
            // Setting Progress Maximum
            progressCircle.setMax(max);
        }
    }

    /**
     * Setting Current Progress
     * @param val
     */
    public void setProgress(int val) {

        // Calls made before the dialog is created are dropped. The max is reapplied first so that
        // the clamp uses it; a stored 0 becomes 1 through setMax.
        if (progressCircle != null) {
            // Setting Progress Maximum
            progressCircle.setMax(maxProgress);
            // Setting Current Progress
            progressCircle.setProgress(val);
            // Repaint bar
            progressCircle.invalidate();
        }
    }
}
