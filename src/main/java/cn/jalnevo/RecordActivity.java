/*
 * Controls movie recording on a networked camera over PTP/IP. Each camera query or command runs in
 * its own AsyncTask that opens a new PtpipInitiator to the address held in resources, and the
 * results update the button, timer and indicator on the UI thread in onPostExecute. onResume sets
 * the button to waiting and reads the capture status, which chains into resetting the timer and
 * checking free space. It also registers a listener whose property events trigger a timer refresh
 * or a status re-read, and onPause removes that listener. A tap re-reads the status and then
 * starts or stops recording, while two flags keep the button disabled until the command and the
 * camera's resulting status change have both come through.
 */
package cn.jalnevo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.util.GoogleAnalyticsTracking;
import cn.jalnevo.util.WifiController;
import cn.jalnevo.view.RecordButton;

import com.theta.lib.PtpipInitiator;
import com.theta.lib.ThetaException;
import com.theta.lib.ptpip.entity.StorageInfo;
import com.theta.lib.ptpip.eventlistener.PtpipEventListener;

import java.io.IOException;

public class RecordActivity extends CameraBaseActivity {
    /**
     * Phase is never stored; it only selects the RecordButton's waiting or recording look in
     * changePhaseTo.
     */
    private enum Phase {
        WAITING,
        RECORDING
    }

    /**
     * Seconds shown on the timer when the camera reports zero remaining time; for example, 180 is
     * shown as 3 minutes and 0 seconds.
     */
    private static final int MINIMUM_RECORDING_TIME_LIMIT = 180;

    private Toast recordingFinishedToast;
    private RecordButton btnRecording;
    private TextView timerView;
    private TextView recording;

    private Toast almostFullCapacityToast;
    /**
     * Threshold in remaining images, checked by LoadFreeSpaceTask; for example, 250 free images is
     * below 300 and shows the almost-full toast.
     */
    private static int ALMOST_FULL_CAPACITY_LIMIT = 300;

    /**
     * True from a start or finish task's onPreExecute until its onPostExecute; either of the two
     * flags being set disables the button.
     */
    private boolean isRecordingTaskProcessing = false;
    /**
     * Set when a start or finish command is sent. It is cleared by that task on failure, or
     * otherwise by ControlRecordingByCameraTask after a successful status read.
     */
    private boolean isChangeCaptureStatusProcessing = false;

    /**
     * Returned by getCaptureStatus when the query throws; every caller skips its status handling
     * on this value.
     */
    private static int FAIL_TO_GET_CAPTURE_STATUS = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        timerView = (TextView)findViewById(R.id.count_down_timer);
        recording = (TextView)findViewById(R.id.indicate_recording);
        recording.setVisibility(View.INVISIBLE);
        btnRecording = ((RecordButton) findViewById(R.id.btn_record));
        // Both flags are still false here, so the button starts out enabled.
        updateBtnRecordingEnabled();
        if (btnRecording != null) {
            btnRecording.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap without a connection shows the dialog and logs an analytics error
                    // without contacting the camera.
                    if (WifiController.isConnectedToReceptor(RecordActivity.this)) {
                        // The task asks the camera for its current status instead of trusting the
                        // displayed phase, so the same tap both starts and stops recording.
                        new ControlRecordingByAppTask().execute();
                    }
                    else {
                        GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                                GoogleAnalyticsTracking.ACTION_RECORDING, GoogleAnalyticsTracking.ERROR_WITH_CAMERA_DISCONNECTED);
                        showShootFailByDisconnectionDialog();
                    }
                }
            });
        }

        getActionBar().hide();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // When the base class calls for a restart, this resume does no camera work and registers
        // no listener.
        if (!isNeedRestartActivity()) {
            changePhaseTo(Phase.WAITING);
            // Starts the chain CheckCaptureStatus, then ResetCountDownTimer when idle, then
            // LoadFreeSpaceTask.
            new CheckCaptureStatus().execute();
            RecordingListener recordingListener = new RecordingListener();
            // A fresh listener is registered on each resume and cleared in onPause, so camera
            // events don't reach a paused activity.
            PtpipInitiator.setPtpipEventListener(recordingListener);

        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("RecordActivity", "stop getting PtpipEvent");
        PtpipInitiator.setPtpipEventListener(null);
    }

    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startViewRecord(activity);
        } else {
            // In the background the launch is deferred through the shared static listener; a later
            // call before it runs replaces the pending launch.
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewRecord(activity);
                }
            };
        }
    }

    private static void startViewRecord(Activity activity) {
        Intent intent = new Intent(activity, RecordActivity.class);
        // SINGLE_TOP together with CLEAR_TOP brings back an existing RecordActivity in the task
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_NAME_START_FROM_ACTIVITY, true);
        activity.startActivity(intent);
    }

    /**
     * Blocking network call, so it is only called from doInBackground methods. It opens a new
     * connection on each call and returns the camera's raw status or -1 on an IO or camera error.
     */
    private int getCaptureStatus() {
        int result = FAIL_TO_GET_CAPTURE_STATUS;
        try {
            PtpipInitiator ptp = new PtpipInitiator(
                    ThetaApplication.getInstance().getSocketFactory(),
                    getResources().getString(R.string.theta_ip_address));
            result = ptp.getCaptureStatus();
        } catch (IOException e) {
            Log.e("RecordActivity", "failed to get capture status", e);
        } catch (ThetaException e) {
            Log.e("RecordActivity", "failed to get capture status", e);
        }
        return result;
    }

    private void changePhaseTo(Phase phase) {
        // Looks the button up again by the same id that btnRecording holds.
        RecordButton btnRecord = (RecordButton)findViewById(R.id.btn_record);
        switch (phase) {
            case WAITING:
                btnRecord.setWaiting(true);
                break;
            case RECORDING:
                btnRecord.setWaiting(false);
                break;
            default:
                break;
        }
    }

    /**
     * Splits seconds into minutes and seconds, formats each with the same resource pattern, and
     * joins them with a colon; for example, 185 gives 3 and 5.
     */
    private String makeCountDownTimerFormat(int second) {
        String minutes = String.format(getString(R.string.count_down_timer_format), second / 60);
        String seconds = String.format(getString(R.string.count_down_timer_format), second % 60);

        return minutes + ":" + seconds;
    }

    private void updateBtnRecordingEnabled() {
        // While a command is in flight or its status change is still awaited, a second tap could
        // send a conflicting start or finish, so the button stays disabled.
        if (isRecordingTaskProcessing || isChangeCaptureStatusProcessing) {
            btnRecording.setEnabled(false);
        }
        else {
            btnRecording.setEnabled(true);
        }
    }

    @Override
    @SuppressLint("ShowToast")
    protected void makeToast() {
        super.makeToast();

        // The toasts are built once here and only shown later by the tasks.
        recordingFinishedToast = Toast.makeText(getApplicationContext(), R.string.recording_finished, Toast.LENGTH_SHORT);
        almostFullCapacityToast = Toast.makeText(getApplicationContext(), R.string.text_almost_full_capacity, Toast.LENGTH_LONG);
    }

    private class CheckCaptureStatus extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return getCaptureStatus();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Status 0 resets the timer (which also hides the indicator), and any other successful
            // value shows the recording indicator. A failed read changes neither.
            if(result != FAIL_TO_GET_CAPTURE_STATUS) {
                if (result == 0) {
                    new ResetCountDownTimer().execute();
                } else {
                    recording.setVisibility(View.VISIBLE);
                }
            }
            // The free-space check runs whether or not the status read succeeded.
            new LoadFreeSpaceTask().execute();
        }
    }

    private class ResetCountDownTimer extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // Stays null on any failure, which makes onPostExecute show the "not found" text.
            Integer recordingTimeLimit = null;
            try {
                PtpipInitiator ptp = new PtpipInitiator(
                        ThetaApplication.getInstance().getSocketFactory(),
                        getResources().getString(R.string.theta_ip_address));
                recordingTimeLimit = ptp.getRemainingRecordingTime();
            } catch (Resources.NotFoundException e) {
                Log.e("RecordActivity", "failed to get remaining time", e);
            } catch (IOException e) {
                Log.e("RecordActivity", "failed to get remaining time", e);
            } catch (ThetaException e) {
                Log.e("RecordActivity", "failed to get remaining time", e);
            }
            return recordingTimeLimit;
        }

        @Override
        protected void onPostExecute(Integer recordingTimeLimit) {
            if (recordingTimeLimit == null) {
                timerView.setText(getString(R.string.recording_time_limit_not_found));
            } else {
                // A zero reading is replaced with the 180-second minimum so the idle timer never
                // shows 00:00.
                if (recordingTimeLimit == 0) {
                    recordingTimeLimit = MINIMUM_RECORDING_TIME_LIMIT;
                }
                timerView.setText(makeCountDownTimerFormat(recordingTimeLimit));
            }
            // This task runs only when the camera is idle, so the recording indicator is hidden.
            recording.setVisibility(View.INVISIBLE);
        }
    }

    private class RecordingListener extends PtpipEventListener {

        @Override
        public void onEventListenerInterrupted() {
            // Called when the camera's event stream breaks, so the user is told the connection
            // failed.
            showFailedToConnectDialog();
        }

        @Override
        public void onDevicePropChanged(int devicePropCode) {
            // 55306: remaining recordable time, 55304: capture status
            if (devicePropCode == 55306) {
                // Each event starts its own task, so several can run at once when the camera sends
                // events in quick succession.
                new UpdateCountDownTimerTask().execute();
            } else if (devicePropCode == 55304) {
                new ControlRecordingByCameraTask().execute();
            }
        }
    }

    private class UpdateCountDownTimerTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            Integer recordingTimeLimit = null;
            try {
                PtpipInitiator ptp = new PtpipInitiator(
                        ThetaApplication.getInstance().getSocketFactory(),
                        getResources().getString(R.string.theta_ip_address));
                recordingTimeLimit = ptp.getRemainingRecordingTime();

            } catch (IOException e) {
                Log.e("RecordActivity", "failed to get remaining recording time", e);
            } catch (ThetaException e) {
                Log.e("RecordActivity", "failed to get remaining recording time", e);
            }
            return recordingTimeLimit;
        }

        @Override
        protected void onPostExecute(Integer recordingTimeLimit) {
            // On a failed read the previous timer text stays. A successful remaining-time update
            // is taken as proof that recording is running, so the button switches to the recording
            // look.
            if (recordingTimeLimit != null) {
                timerView.setText(makeCountDownTimerFormat(recordingTimeLimit));
                changePhaseTo(Phase.RECORDING);
            }
        }
    }

    private class StartRecordingTask extends AsyncTask<Void, Void, PtpipCommandResult> {
        @Override
        protected void onPreExecute() {
            isRecordingTaskProcessing = true;
            updateBtnRecordingEnabled();
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {
            // Stays SUCCESS unless one of the catch branches replaces it.
            PtpipCommandResult result = PtpipCommandResult.SUCCESS;
            try {
                // Set before connecting and left set when the command succeeds. It is then cleared
                // once a capture status event is read in ControlRecordingByCameraTask.
                isChangeCaptureStatusProcessing = true;
                PtpipInitiator ptp = new PtpipInitiator(
                        ThetaApplication.getInstance().getSocketFactory(),
                        getResources().getString(R.string.theta_ip_address));
                ptp.initiateOpenCapture();
            } catch (IOException e) {
                Log.e("RecordActivity", "failed to start recording", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e("RecordActivity", "failed to start recording", e);
                // 8217: PTP response code "device busy"
                if (e.getStatus() == 8217) {
                    result = PtpipCommandResult.FAIL_DEVICE_BUSY;
                } else {
                    // Any camera error other than busy is reported the same way as a lost
                    // connection.
                    result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            // The in-flight flag is cleared whatever the outcome, because the command has
            // finished.
            isRecordingTaskProcessing = false;
            // A failed command brings no capture status event to clear the flag.
            if (result != PtpipCommandResult.SUCCESS) {
                isChangeCaptureStatusProcessing = false;
            }
            updateBtnRecordingEnabled();
            // Each outcome shows its own feedback and logs an analytics event with the matching
            // label.
            if (result == PtpipCommandResult.FAIL_CAMERA_DISCONNECTED) {
                showShootFailByDisconnectionDialog();
                GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                        GoogleAnalyticsTracking.ACTION_START_RECORDING, GoogleAnalyticsTracking.ERROR_WITH_CAMERA_DISCONNECTED);

            } else if (result == PtpipCommandResult.FAIL_DEVICE_BUSY) {
                deviceBusyToast.show();
                GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                        GoogleAnalyticsTracking.ACTION_START_RECORDING, GoogleAnalyticsTracking.ERROR_WITH_DEVICE_BUSY);
            } else if (result == PtpipCommandResult.SUCCESS) {
                GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                        GoogleAnalyticsTracking.ACTION_START_RECORDING, GoogleAnalyticsTracking.LABEL_SUCCESS);
            }
        }
    }

    /**
     * Mirrors StartRecordingTask with terminateOpenCapture, including leaving
     * isChangeCaptureStatusProcessing set when the command succeeds.
     */
    private class FinishRecordingTask extends AsyncTask<Void, Void, PtpipCommandResult> {
        @Override
        protected void onPreExecute() {
            isRecordingTaskProcessing = true;
            updateBtnRecordingEnabled();
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {
            // Same flow as StartRecordingTask: SUCCESS unless a catch branch replaces it.
            PtpipCommandResult result = PtpipCommandResult.SUCCESS;
            try {
                isChangeCaptureStatusProcessing = true;
                PtpipInitiator ptp = new PtpipInitiator(
                        ThetaApplication.getInstance().getSocketFactory(),
                        getResources().getString(R.string.theta_ip_address));
                ptp.terminateOpenCapture();
            } catch (IOException e) {
                Log.e("RecordActivity", "failed to finish recording", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e("RecordActivity", "failed to finish recording", e);
                // 8217: PTP response code "device busy"
                if (e.getStatus() == 8217) {
                    result = PtpipCommandResult.FAIL_DEVICE_BUSY;
                } else {
                    // Any camera error other than busy is treated as a disconnection.
                    result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            isRecordingTaskProcessing = false;
            // A failed command brings no capture status event to clear the flag.
            if (result != PtpipCommandResult.SUCCESS) {
                isChangeCaptureStatusProcessing = false;
            }
            updateBtnRecordingEnabled();
            // doInBackground always returns one of the three values, so the empty default is never
            // used.
            switch (result) {
                case FAIL_CAMERA_DISCONNECTED:
                    showShootFailByDisconnectionDialog();
                    GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                            GoogleAnalyticsTracking.ACTION_FINISH_RECORDING, GoogleAnalyticsTracking.ERROR_WITH_CAMERA_DISCONNECTED);

                    break;
                case FAIL_DEVICE_BUSY:
                    deviceBusyToast.show();
                    GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                            GoogleAnalyticsTracking.ACTION_FINISH_RECORDING, GoogleAnalyticsTracking.ERROR_WITH_DEVICE_BUSY);
                    break;
                case SUCCESS:
                    GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                            GoogleAnalyticsTracking.ACTION_FINISH_RECORDING, GoogleAnalyticsTracking.LABEL_SUCCESS);
                    break;
                default:
            }
        }
    }

    private class ControlRecordingByCameraTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return getCaptureStatus();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On a failed read nothing changes, including the pending flag.
            if(result != FAIL_TO_GET_CAPTURE_STATUS) {
                // Status 0 means the camera has stopped: the button shows waiting, the finished
                // toast and hidden indicator follow, and the timer is reset for the next take.
                // Status 1 shows recording, and any other value only clears the flag.
                if (result == 0) {
                    changePhaseTo(Phase.WAITING);
                    recordingFinishedToast.show();
                    recording.setVisibility(View.INVISIBLE);
                    new ResetCountDownTimer()
                            .execute();
                }
                else if (result == 1) {
                    changePhaseTo(Phase.RECORDING);
                    recording.setVisibility(View.VISIBLE);
                }
                // A successful start or finish command keeps the button disabled until this point.
                isChangeCaptureStatusProcessing = false;
                updateBtnRecordingEnabled();
            }
        }
    }

    private class ControlRecordingByAppTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return getCaptureStatus();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Status 0 starts recording and status 1 finishes it. A failed read or any other value
            // does nothing, and because no flag is set, the button stays enabled.
            if(result != FAIL_TO_GET_CAPTURE_STATUS) {
                if (result == 0) {
                    new StartRecordingTask().execute();
                }
                else if (result == 1) {
                    new FinishRecordingTask().execute();
                }
            }
        }
    }

    private class LoadFreeSpaceTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... param) {
            // Left null on failure, which suppresses the warning toast.
            Integer freeSpaceInImages = null;

            try {
                PtpipInitiator camera = new PtpipInitiator(
                        ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                StorageInfo storage = camera.getStorageInfo(
                        Integer.valueOf(getString(R.string.theta_storage_id)));
                freeSpaceInImages = storage.getFreeSpaceInImages();

            } catch (ThetaException e) {
                Log.e("LoadFreeSpaceTask", "failed to get free space", e);
            } catch (IOException e) {
                Log.e("LoadFreeSpaceTask", "failed to get free space", e);
            }

            return freeSpaceInImages;
        }

        @Override
        protected void onPostExecute(Integer freeSpaceInImages) {
            // A null result or 300 or more free images shows nothing.
            if (freeSpaceInImages != null &&
                    freeSpaceInImages < ALMOST_FULL_CAPACITY_LIMIT) {
                almostFullCapacityToast.show();
            }
        }
    }

}
