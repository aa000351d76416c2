/*
 * Base activity for screens that talk to the camera over PTP-IP. It keeps the camera's GPS data
 * current while the GPS preference is on: onStart starts location updates or asks for permission,
 * each fix is sent from a background task, a denial turns the preference off, and onStop stops the
 * updates. onResume finishes at once if no camera is connected; otherwise it may run
 * StartCameraTask and always loads the battery level to pick the battery icon. The
 * EXTRA_NAME_START_FROM_ACTIVITY intent extra decides whether the camera start runs, and onPause
 * removes it so later resumes always run it.
 */
package cn.jalnevo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jalnevo.eventlistener.OnLocationChangeListener;
import cn.jalnevo.view.ThetaDialogFragment;

import com.theta.lib.PtpipInitiator;
import com.theta.lib.ThetaException;
import com.theta.lib.ptpip.connector.PtpipConnector;
import com.theta.lib.ptpip.settingvalue.BatteryLevel;

import java.io.IOException;
import java.util.Date;

/**
 * Camera Connection Base Activity
 */
public class CameraBaseActivity extends ThetaBaseActivity {

    /**
     * Intent extra key; when true, onResume skips StartCameraTask. onPause removes it, so only the
     * first resume after such a launch is skipped.
     */
    protected static final String EXTRA_NAME_START_FROM_ACTIVITY = "EXTRA_NAME_START_FROM_ACTIVITY";

    /**
     * Opened in onCreate and read both in onStart and by SetLocationTask on its background thread
     * for the GPS flag.
     */
    private SharedPreferences pref;
    private OnLocationChangeListener locationListener;

    protected Toast insufficientCapacityToast;

    /**
     * A missing extra reads as false, so the default answer is true: for example, a plain launch
     * intent gives true and StartCameraTask runs, while an intent with the extra set to true gives
     * false.
     */
    protected boolean isNeedRestartActivity() {
        boolean startFromActivity = getIntent().getBooleanExtra(EXTRA_NAME_START_FROM_ACTIVITY, false);
        return !startFromActivity;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so isNeedRestartActivity and onPause read the newest intent's
        // extras instead of those of the intent that first created the activity.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        // Each location fix starts a new SetLocationTask. The listener is built once here and
        // reused by onStart, onStop and the permission callback.
        locationListener = new OnLocationChangeListener(this) {
            @Override
            public void onLocationChanged(Location location) {
                Log.d("CameraBaseActivity", "location changed.");
                new SetLocationTask().execute(location);
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (checkCameraIsConnected()) {
            // When the flag has never been stored it counts as on.
            boolean isOn = pref.getBoolean(SHARED_PREFERENCE_KEY_GPS, true);

            if (isOn) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (isOn) {
                        try {
                            locationListener.startLocationUpdate();
                        } catch (SecurityException e) {
                            Log.d("CameraBaseActivity", "Permission is not granted.");
                        }
                    }
                } else {
                    // The answer arrives in onRequestPermissionsResult, which either starts
                    // updates or switches the GPS flag off.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * <li>Fail-loading-battery-level notification,
     * <li>Start camera connection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Without a connection the activity shows the toast and finishes, so neither background
        // task runs.
        if (!checkCameraIsConnected()) {
            failedToConnectToast.show();
            finish();
        } else {
            // The battery level is reloaded on every resume while connected, unlike the camera
            // start, which depends on the intent extra.
            if (isNeedRestartActivity()) new StartCameraTask().execute();
            new LoadBatteryLevelTask().execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Example: launched with the extra set to true, the first onResume skips StartCameraTask;
        // after this removal, returning from the background runs it.
        getIntent().removeExtra(EXTRA_NAME_START_FROM_ACTIVITY);
    }

    /**
     * {@inheritDoc} <li>Stop location updates.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the startLocationUpdate calls in onStart and in the permission callback.
        locationListener.stopLocationUpdate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the fine-location request is handled here; any other request code is just passed to
        // the superclass below.
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION && permissions.length > 0 &&
                Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationListener.startLocationUpdate();
            } else {
                // A denial stores the GPS flag as false, so later onStart calls neither request
                // permission nor start updates, and SetLocationTask stops sending fixes.
                SharedPreferences pref =
                        getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(SHARED_PREFERENCE_KEY_GPS, false);
                editor.commit();
                // ResetGpsPropertyTask is started only while PtpipConnector reports a connection.
                if (PtpipConnector.isConnected()) new ResetGpsPropertyTask().execute();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Create an instance of Toast.
     */
    @SuppressLint("ShowToast")
    @Override
    protected void makeToast() {
        super.makeToast();
        // Only created here; subclasses decide when to show it.
        insufficientCapacityToast = Toast.makeText(getApplicationContext(), R.string.text_insufficient_capacity, Toast.LENGTH_LONG);
    }

    /**
     * Show alert dialog that indicate disconnection from camera during shooting
     */
    protected void showShootFailByDisconnectionDialog() {
        CameraErrorDialog alertDialog = CameraErrorDialog.newInstance(R.string.text_failed_to_shoot);
        // Pressing Close on this dialog finishes the activity (see CameraErrorDialog).
        alertDialog.showAllowingStateLoss(getFragmentManager());
    }

    /**
     * Show alert dialog that indicate to fail connecting to device.
     */
    protected void showFailedToConnectDialog() {
        CameraErrorDialog alertDialog = CameraErrorDialog.newInstance(R.string.text_failed_to_connect);
        alertDialog.showAllowingStateLoss(getFragmentManager());
    }

    /**
     * Task to set latitude, longitude and altitude.
     */
    private class SetLocationTask extends AsyncTask<Location, Void, Void> {

        @Override
        protected Void doInBackground(Location... location) {

            try {
                // Each fix opens its own PtpipInitiator with the application's socket factory and
                // the camera address string resource.
                PtpipInitiator camera = new PtpipInitiator(
                        ThetaApplication.getInstance().getSocketFactory(),
                        getResources().getString(R.string.theta_ip_address));
                // The flag is read again when the task runs, so a fix queued before a denial is
                // not sent. The timestamp sent is the current time, not the fix time.
                if (pref.getBoolean(SHARED_PREFERENCE_KEY_GPS, true) && location[0] != null) {
                    camera.setGpsInfo(
                            location[0].getLatitude(),
                            location[0].getLongitude(),
                            location[0].getAltitude(),
                            new Date(),
                            OnLocationChangeListener.DEFAULT_DATUM);
                }
            } catch (IOException e) {
                Log.e("SetLocationTask", "PtpipInitiator new PtpipInitiator IOException", e);
            } catch (ThetaException e) {
                Log.e("SetLocationTask", "PtpipInitiator new PtpipInitiator or setGpsInfo ThetaException", e);
            }
            return null;
        }

    }

    /**
     * Task to get battery level.
     */
    private class LoadBatteryLevelTask extends AsyncTask<Void, Void, BatteryLevel> {

        @Override
        protected BatteryLevel doInBackground(Void ... param) {
            // Stays null when either exception is caught; onPostExecute treats null as a lost
            // connection.
            BatteryLevel batteryLevel = null;
            try {
                PtpipInitiator camera = new PtpipInitiator(
                        ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                batteryLevel = camera.getBatteryLevel();
            } catch (ThetaException e) {
                Log.e("CameraBaseActivity", "failed to get battery level", e);
            } catch (IOException e) {
                Log.e("CameraBaseActivity", "failed to get battery level", e);
            }
            return batteryLevel;
        }

        @Override
        protected void onPostExecute(BatteryLevel batteryLevel) {
            if (batteryLevel != null) {
                ImageView batteryLevelView = (ImageView)findViewById(R.id.battery_level);
                // FULL maps to battery3, HALF to battery2, and every other level to battery1.
                if (batteryLevel == BatteryLevel.FULL) {
                    batteryLevelView.setImageResource(R.drawable.battery3);
                } else if (batteryLevel == BatteryLevel.HALF) {
                    batteryLevelView.setImageResource(R.drawable.battery2);
                } else {
                    batteryLevelView.setImageResource(R.drawable.battery1);
                }
            } else {
                // A failed read ends the screen just like a failed connection check in onResume.
                failedToConnectToast.show();
                finish();
            }
        }
    }

    /**
     * Dialog of the error that can occur in CameraBaseActivity.
     */
    public static class CameraErrorDialog extends ThetaDialogFragment {
        /**
         * Set by newInstance, saved in onSaveInstanceState and restored in onCreateDialog, so a
         * fragment the framework recreates shows the same message.
         */
        private int messageId;

        public void setMessageId(int messageId) {
            this.messageId = messageId;
        }

        /**
         * Create an instance of CameraErrorDialog.
         *
         * @param messageId
         *            Message id of dialog.
         * @return Instance of CameraErrorDialog
         */
        public static CameraErrorDialog newInstance(int messageId) {
            // The message ID is set through a setter rather than a constructor argument, so the
            // fragment keeps the no-argument constructor it needs when recreated.
            CameraErrorDialog frag = new CameraErrorDialog();
            frag.setMessageId(messageId);
            return frag;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("messageId", messageId);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // After recreation the field holds its default of 0, so the saved value is read back
            // before building the dialog.
            if (savedInstanceState != null) {
                messageId = savedInstanceState.getInt("messageId");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.error);
            builder.setMessage(messageId);
            // Cancelling is turned off on the builder, on outside touches and on the fragment, so
            // the Close button, which finishes the host activity, is the only way out.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.close,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);
            return dialog;
        }
    }
}
