/*
 * Screen for setting a new Wi-Fi passphrase on the camera. The password field is capped at 63
 * characters and the OK button is enabled only for lengths 8 to 63. OK opens a confirm dialog
 * whose Change button runs ChangeWifiPasswordTask with the field's current text and records an
 * analytics event. The task shows a progress dialog, sends the passphrase over PTP-IP, and turns
 * any failure into a result value that picks a completion dialog, a toast, or finishing the
 * screen. onResume shows the phone's current Wi-Fi SSID, or finishes if no camera is connected.
 */
package cn.jalnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.util.GoogleAnalyticsTracking;
import cn.jalnevo.util.WifiController;
import cn.jalnevo.view.SimpleProgressDialogFragment;
import cn.jalnevo.view.ThetaDialogFragment;

import com.theta.lib.PtpipInitiator;
import com.theta.lib.ThetaException;

import java.io.IOException;

/**
 * Activity of Wifi password changing.
 */
public class ChangeWifiPasswordActivity extends SettingTabBaseActivity {

    /**
     * Enforced twice: the LengthFilter stops typing past 63 characters, and checkPassword checks
     * the same upper bound.
     */
    private static final int MAX_PASSWORD_LENGTH = 63;
    /**
     * Enforced only in checkPassword; shorter input keeps the OK button disabled.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    private Button okButton;
    private EditText passwordEditText;

    /**
     * Outcome of ChangeWifiPasswordTask; onPostExecute switches on it to choose the reaction.
     */
    private enum ChangeWifiPasswordResult {
        SUCCESS,
        FAIL_CAMERA_DISCONNECTED,
        FAIL_DEVICE_BUSY,
        FAIL_INVALID_VALUE,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's onCreate runs with this
        // layout already in place.
        setContentView(R.layout.activity_change_wifi_password);
        super.onCreate(savedInstanceState);

        // No other setResult call exists in this class, so the caller always receives
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        // The button only opens the confirm dialog; the password is read from the field when the
        // user confirms.
        okButton = (Button) findViewById(R.id.btn_change_wifi_password);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ChangeWifiPasswordConfirmDialog().show(getFragmentManager(), null);
            }
        });

        passwordEditText = (EditText) findViewById(R.id.wifi_password);
        passwordEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_PASSWORD_LENGTH)});
        passwordEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // The OK button's state is re-evaluated after every edit.
                checkPassword();
            }
        });
    }

    /** {@inheritDoc} <li>Show device Wifi connection status */
    @Override
    protected void onResume() {
        super.onResume();

        if (checkCameraIsConnected()) {
            TextView textView = (TextView) findViewById(R.id.setting_list_text);
            textView.setText(R.string.text_wifi_status);

            WifiManager wManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            // A null SSID is shown as the disconnected status text.
            String wifiSsid = WifiController.getSSID(wManager);
            if (wifiSsid == null) {
                wifiSsid = getString(R.string.text_wifi_status_disconnected);
            }
            TextView wifiStatus = (TextView)findViewById(R.id.setting_list_status);
            wifiStatus.setText(wifiSsid);
        } else {
            failedToConnectToast.show();
            finish();
        }
    }

    /** Verify entered password, According to password is valid, OK button is enabled or disabled */
    private void checkPassword() {
        int passwordLength = passwordEditText.length();
        // Both bounds are inclusive: 7 characters disables OK, while 8 or 63 enables it. A 64th
        // character cannot be typed because of the filter.
        if(MIN_PASSWORD_LENGTH <= passwordLength && MAX_PASSWORD_LENGTH >= passwordLength) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }

    /**
     * Display a ChangeWifiPassword screen.
     *
     * @param activity The instance of {@link Activity}
     */
    public static void startView(final Activity activity) {
        // When the app is in the foreground the screen opens at once; otherwise a listener is
        // stored in the shared static field to open it later, replacing any listener already
        // stored there.
        if (isApplicationForeground(activity)) {
            startViewChangeWifiPassword(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                public void onStartActivity() {
                    startViewChangeWifiPassword(activity);
                }
            };
        }
    }

    /**
     * View an Activity with Intent.
     *
     * @param activity The instance of {@link Activity}
     */
    private static void startViewChangeWifiPassword(Activity activity) {
        Intent intent = new Intent(activity, ChangeWifiPasswordActivity.class);
        // Together these flags reuse an existing instance of this activity and clear the
        // activities above it, rather than stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /** Dialog that show confirm of change wifi password */
    public static class ChangeWifiPasswordConfirmDialog extends ThetaDialogFragment 
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.text_change_wifi_password_confirm);
            builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Casts the host activity, so this dialog only works when shown by
                    // ChangeWifiPasswordActivity.
                    ChangeWifiPasswordActivity activity = (ChangeWifiPasswordActivity) getActivity();
                    activity.new ChangeWifiPasswordTask().execute(activity.passwordEditText.getText()
                            .toString());
                    GoogleAnalyticsTracking.track(activity, GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_CHANGE_WIFI_PASSWORD, GoogleAnalyticsTracking.LABEL_EXECUTION);
                }
            });
            // The empty listener still shows the button; pressing it just dismisses the dialog.
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * Task to change wifi password
     */
    private class ChangeWifiPasswordTask extends AsyncTask<String, Void, ChangeWifiPasswordResult> {

        private SimpleProgressDialogFragment dialog;

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work starts and dismissed in
            // onPostExecute.
            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), DIALOG_TAG_SIMPLE_PROGRESS);
        }

        @Override
        protected ChangeWifiPasswordResult doInBackground(String... password) {
            try {
                // Each run opens its own PtpipInitiator with the application's socket factory and
                // the camera address string resource.
                PtpipInitiator ptp = new PtpipInitiator(
                        ThetaApplication.getInstance().getSocketFactory(),
                        ChangeWifiPasswordActivity.this.getString(R.string.theta_ip_address));
                ptp.setPassphrase(password[0]);
            } catch (IOException e) {
                Log.e("ChangeWifiPasswordTask", "error occurred when set passphrase.", e);
                // An I/O failure is reported as a lost connection.
                return ChangeWifiPasswordResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                // Any status other than the two checked below falls through to
                // FAIL_CAMERA_DISCONNECTED; for example, status 8217 gives FAIL_DEVICE_BUSY.
                Log.e("ChangeWifiPasswordTask", "error occurred when set passphrase.", e);
                // 8217: device busy, 8220: invalid value
                return (8217 == e.getStatus())
                        ? ChangeWifiPasswordResult.FAIL_DEVICE_BUSY
                        : (8220 == e.getStatus())
                                ? ChangeWifiPasswordResult.FAIL_INVALID_VALUE
                                : ChangeWifiPasswordResult.FAIL_CAMERA_DISCONNECTED;
            }
            return ChangeWifiPasswordResult.SUCCESS;
        }

        @Override
        protected void onPostExecute(ChangeWifiPasswordResult result) {
            // Dismisses only while the dialog is showing, and allows state loss so dismissal still
            // works if the activity has already saved its state.
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }
            
            // Only FAIL_CAMERA_DISCONNECTED finishes the screen; the busy and invalid cases leave
            // it open so the user can try again.
            switch(result) {
                case SUCCESS:
                    new CompleteChangeWifiPasswordDialog().show(getFragmentManager(), null);
                    break;
                case FAIL_DEVICE_BUSY:
                    deviceBusyToast.show();
                    break;
                case FAIL_INVALID_VALUE:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.error_invalid_password), Toast.LENGTH_LONG).show();
                    break;
                case FAIL_CAMERA_DISCONNECTED:
                    failedToConnectToast.show();
                    finish();
                    break;
            default:
                break;
            }
        }
    }

    /** Dialog that show that change wifi password is completed. */
    public static class CompleteChangeWifiPasswordDialog extends ThetaDialogFragment 
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The Close button's listener is empty; pressing it only dismisses the dialog.
            builder.setMessage(R.string.text_change_wifi_password_done);
            builder.setPositiveButton(R.string.close,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // close dialog
                        }
                    });
            AlertDialog dialog = builder.create();
            return dialog;
        }
    }
}
