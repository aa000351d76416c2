package cn.jalnevo.view;

import android.app.DialogFragment;
import android.app.FragmentManager;

/**
 * Dialog fragment that can be shown after the activity saved its state.
 */
public class ThetaDialogFragment extends DialogFragment {

    /**
     * Shows the dialog, committing without the state check, so a dialog asked for by a
     * background task after onSaveInstanceState does not throw.
     *
     * @param manager FragmentManager of the activity
     */
    public void showAllowingStateLoss(FragmentManager manager) {
        manager.beginTransaction().add(this, getClass().getSimpleName()).commitAllowingStateLoss();
    }
}
