/*
 * Builds a dialog with no title and a transparent window that shows the simple_progress_dialog
 * layout, and turns off every user way of cancelling it, so it stays until dismissed in code.
 */
package cn.jalnevo.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import cn.jalnevo.R;

/**
 * Spinner-only progress dialog. Neither Back nor an outside touch closes it.
 */
public class SimpleProgressDialogFragment extends ThetaDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // requestFeature must run before setContentView, or the platform throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.simple_progress_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // DialogFragment copies its own cancelable flag onto the dialog, so clearing only the
        // dialog's flag would not hold.
        setCancelable(false);
        return dialog;
    }
}
