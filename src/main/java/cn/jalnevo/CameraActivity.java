/*
 * Drives the camera-control screen of an Android app that talks to a networked camera over PTP/IP.
 * The screen offers shooting-mode, white-balance, shutter-speed, ISO and exposure pickers, starts
 * single or open-ended (timelapse) captures, and fetches a resized postview image after a single
 * shot. Each of the four value pickers saves its choice to SharedPreferences first, then pushes it
 * to the camera from a small AsyncTask, and rolls back both the preference and the picker when the
 * camera reports device busy. Camera events reach PostviewListener, which is handed to
 * initiateCapture, and OnTimeLapseFinishListener, which is installed in the static PtpipInitiator
 * listener slot; that slot is cleared on pause, on timeout and on completion. changePhaseTo swaps
 * the WAITING, CAPTURING_TIMELAPSE, SYNTHESIZING and TRANSFERRING overlays, and every resume
 * re-syncs the camera through SetCaptureSettingTask, which re-enables the shutter when it
 * finishes.
 */
package cn.jalnevo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalnevo.camera.settingvalue.AppExposure;
import cn.jalnevo.camera.settingvalue.AppIsoSpeed;
import cn.jalnevo.camera.settingvalue.AppShutterSpeed;
import cn.jalnevo.camera.settingvalue.AppTimelapseInterval;
import cn.jalnevo.camera.settingvalue.AppTimelapseNumber;
import cn.jalnevo.camera.settingvalue.AppWhiteBalance;
import cn.jalnevo.camera.settingvalue.ShootingMode;
import cn.jalnevo.db.DBAdapter;
import cn.jalnevo.db.entity.PhotoInfo;
import cn.jalnevo.entity.Photo;
import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.util.GoogleAnalyticsTracking;
import cn.jalnevo.util.ViewUtil;
import cn.jalnevo.util.WifiController;
import cn.jalnevo.view.ResponsiveStopHorizontalScrollView;
import cn.jalnevo.view.ShutterButton;
import cn.jalnevo.view.SimpleProgressDialogFragment;
import cn.jalnevo.view.ThetaDialogFragment;
import cn.jalnevo.view.TimelapseIntervalView;

import com.theta.lib.PtpipInitiator;
import com.theta.lib.ThetaException;
import com.theta.lib.ptpip.entity.DeviceInfo;
import com.theta.lib.ptpip.entity.ObjectInfo;
import com.theta.lib.ptpip.entity.PtpObject;
import com.theta.lib.ptpip.entity.StorageInfo;
import com.theta.lib.ptpip.eventlistener.DataReceivedListener;
import com.theta.lib.ptpip.eventlistener.PtpipEventListener;
import com.theta.lib.ptpip.settingvalue.ISOSpeed;
import com.theta.lib.ptpip.settingvalue.ShutterSpeed;
import com.theta.lib.ptpip.settingvalue.WhiteBalance;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides its own fields, it uses inherited members directly: the deviceBusyToast,
 * failedToConnectToast and insufficientCapacityToast toasts, the rejectTransition and untouchable
 * flags, the SHARED_PREFERENCE_* and EXTRA_NAME_* keys, and helpers such as
 * showShootFailByDisconnectionDialog and checkCameraIsConnected.
 */
public class CameraActivity extends CameraBaseActivity {

    /**
     * One dialog instance lasts for the activity's lifetime. The shutter handler, onStop and
     * resetTimelapse each check isAdded() before showing or dismissing it, so the same fragment is
     * never added twice.
     */
    private TerminateOpenCaptureDialog terminateCaptureDialog = new TerminateOpenCaptureDialog();

    ShutterButton btnShutter;

    /**
     * Built in makeToast together with the other toast fields below, and reused for every later
     * show.
     */
    private Toast failedToCameraSettingToast;

    private Toast startTimeLapseToast;

    private Toast endTimeLapseToast;

    /**
     * The mode the pickers follow. Each path that changes it (the previous and next buttons, and
     * the firmware reset in makeCameraView) also writes SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID, so
     * the field and the preference stay equal.
     */
    private ShootingMode selectedShootingMode;

    /**
     * The last values chosen in the pickers. The Set*Task classes send them and trackCameraSetting
     * logs them. Shutter speed, ISO and white balance remain null until their picker has been
     * built and laid out; exposure is set in onCreate.
     */
    private ShutterSpeed currentShutterSpeed;

    private ISOSpeed currentISOSpeed;

    private AppExposure currentExposure;

    private WhiteBalance currentWhiteBalance;

    LinearLayout isoLayout;

    ResponsiveStopHorizontalScrollView isoSettingScrollView;

    /**
     * Right-edge offset of each ISO element within isoLayout, replaced by makeSettingBoundaries
     * after layout. Until then the zero-filled array fails the centre test for every non-negative
     * scroll, so nothing gets selected.
     */
    int[] isoSpeedBoundaries;

    LinearLayout shutterSpeedLayout;

    ResponsiveStopHorizontalScrollView shutterSpeedScrollView;

    int[] shutterSpeedBoundaries;

    SeekBar exposureSeekBar;

    /**
     * Seek-bar progress for each AppExposure id: 0, 2, 4 and so on, in steps of EXPOSURE_SCALE.
     */
    int[] exposureScales;

    LinearLayout whiteBalanceLayout;

    ResponsiveStopHorizontalScrollView whiteBalanceScrollView;

    int[] whiteBalanceBoundaries;

    /**
     * Shows the selected white balance by name, because the white-balance picker elements hide
     * their text and show only icons.
     */
    TextView whiteBalanceValueTextView;

    private Toast needToFirmupdateToast;

    /**
     * True when the launching intent said capture settings cannot be set. While true, mode and
     * timelapse changes only show a toast, makeCameraView forces still capture mode 1 and AUTO,
     * and setCaptureModeToCamera sends exposure only.
     */
    private boolean needToFirmUpdate;

    CheckBox btnPostview;

    private View flashView;

    private View synthesizingView;

    private View transferringView;

    private ViewGroup cameraUIView;

    private ProgressBar progressBar;

    /**
     * The preferences file the pickers write to and the tasks read back from, opened once in
     * onCreate.
     */
    private SharedPreferences pref;

    /**
     * Phases applied by changePhaseTo. WAITING and CAPTURING_TIMELAPSE show the controls, enabled
     * or dimmed. SYNTHESIZING shows the flash and synthesizing overlays after a shot, and
     * TRANSFERRING shows the postview progress bar.
     */
    private enum Phase {
        WAITING,
        CAPTURING_TIMELAPSE,
        SYNTHESIZING,
        TRANSFERRING
    }

    /**
     * Exposure steps sit this many progress units apart. With n steps the bar's max is (n - 1) *
     * 2, and each midpoint between two steps falls on an odd progress value.
     */
    private static final int EXPOSURE_SCALE = 2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pref must be assigned before the shooting mode, postview flag and exposure are read from
        // it further down.
        setContentView(R.layout.activity_camera);

        Intent intent = getIntent();
        // Missing extra means settings can be changed; onNewIntent refreshes this flag when the
        // activity is reused.
        this.needToFirmUpdate = intent
                .getBooleanExtra(EXTRA_NAME_NEED_TO_FIRMUPDATE, false);

        this.cameraUIView = (ViewGroup) findViewById(R.id.camera_ui_view);
        this.flashView = findViewById(R.id.flash_view);
        this.synthesizingView = findViewById(R.id.synthesizing_view);
        this.transferringView = findViewById(R.id.transferring_view);
        this.progressBar = (ProgressBar) findViewById(R.id.transfer_progress_postview);
        this.pref = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

        // A missing key falls back to AUTO's id, so the first launch starts in AUTO.
        final int shootingModeId = pref.getInt(
                SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID,
                ShootingMode.AUTO.getId());
        selectedShootingMode = ShootingMode.get(shootingModeId);

        ImageView previousButton = (ImageView) findViewById(R.id.btn_previous_area);
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (CameraActivity.this.needToFirmUpdate == false) {
                    // Steps back through ShootingMode. Adding values().length before subtracting
                    // keeps the dividend non-negative: with three modes, id 0 becomes (0 + 3 - 1)
                    // % 3 = 2 instead of -1. The arithmetic expects ids to run from 0 to length -
                    // 1.
                    CameraActivity.this.selectedShootingMode = ShootingMode
                            .get((CameraActivity.this.selectedShootingMode
                                    .getId()
                                    + ShootingMode.values().length
                                    - 1)
                                    % ShootingMode.values().length);
                    SharedPreferences.Editor edit = CameraActivity.this.pref
                            .edit();
                    edit.putInt(SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID,
                            CameraActivity.this.selectedShootingMode.getId());
                    // commit writes synchronously, so the new mode is stored before
                    // SetCaptureSettingTask reads it back through setCaptureModeToCamera.
                    edit.commit();

                    // Pushes the new mode to the camera. On SUCCESS, loadCaptureModeSettingsToUi
                    // rebuilds the pickers for the new mode.
                    new SetCaptureSettingTask().execute();
                } else {
                    CameraActivity.this.needToFirmupdateToast.show();
                }
            }
        });

        ImageView nextButton = (ImageView) findViewById(R.id.btn_next_area);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (CameraActivity.this.needToFirmUpdate == false) {
                    // Steps forward with wraparound: with three modes, id 2 becomes (2 + 1) % 3 =
                    // 0. Saving and pushing follow the same order as the previous button.
                    CameraActivity.this.selectedShootingMode = ShootingMode
                            .get((CameraActivity.this.selectedShootingMode
                                            .getId() + 1)
                                    % ShootingMode.values().length);
                    SharedPreferences.Editor edit = CameraActivity.this.pref
                            .edit();
                    edit.putInt(SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID,
                            CameraActivity.this.selectedShootingMode.getId());
                    edit.commit();

                    new SetCaptureSettingTask().execute();
                } else {
                    CameraActivity.this.needToFirmupdateToast.show();
                }
            }
        });

        this.whiteBalanceValueTextView = (TextView) findViewById(R.id.white_balance_value_textview);

        this.btnPostview = (CheckBox) findViewById(R.id.btn_postview);
        // Postview defaults to on. setChecked runs before the listener is attached, so this
        // initial state is not written back to preferences.
        final boolean postviewIsEnable = pref.getBoolean(
                SHARED_PREFERENCE_KEY_POSTVIEW, true);
        setPostviewButtonText(postviewIsEnable);
        btnPostview.setChecked(postviewIsEnable);
        btnPostview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Saves the choice. PostviewListener rereads this key when a capture completes, so
                // the change applies from the next shot.
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean(SHARED_PREFERENCE_KEY_POSTVIEW, isChecked);
                setPostviewButtonText(isChecked);
                edit.commit();
            }
        });

        this.btnShutter = (ShutterButton) findViewById(R.id.btn_shutter);
        if (btnShutter != null) {
            // Checks the Wi-Fi link first. In mode 1 a press takes a single shot. In any other
            // mode the button toggles open capture: the waiting state set by loadCaptureStatusToUi
            // decides between starting it and asking to end it.
            btnShutter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (WifiController
                            .isConnectedToReceptor(CameraActivity.this)) {
                        // Read on every press instead of cached, because makeCameraView can
                        // rewrite it on each resume.
                        int stillCaptureMode = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
                                Context.MODE_PRIVATE).getInt(
                                SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE, 1);
                        if (stillCaptureMode == 1) {
                            new InitiateCaptureTask().execute();
                        }
                        else {
                            if (btnShutter.isWaiting()) {
                                new InitiateOpenCaptureTask().execute();
                            } else {
                                // A second press while the confirmation is showing does nothing,
                                // because the fragment is already added.
                                if (!terminateCaptureDialog.isAdded()) {
                                    terminateCaptureDialog
                                            .showAllowingStateLoss(getFragmentManager());
                                }
                            }
                        }
                    } else {
                        // A press while disconnected is logged as a failed photo and answered with
                        // the disconnection dialog; no task starts.
                        GoogleAnalyticsTracking.track(
                                getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                                GoogleAnalyticsTracking.ACTION_TAKE_PHOTO,
                                GoogleAnalyticsTracking.ERROR_WITH_CAMERA_DISCONNECTED);
                        showShootFailByDisconnectionDialog();
                    }
                    // Logs the active mode's current settings on every press, whether or not a
                    // capture was started.
                    trackCameraSetting();
                }
            });
        }

        exposureSeekBar = (SeekBar) findViewById(R.id.seekbar_exposure);
        // Builds the progress value for each exposure step and the midpoints between them. With
        // five AppExposure values, for example: max = 4 * 2 = 8, exposureScales = {0, 2, 4, 6, 8}
        // and boundaries = {1, 3, 5, 7}.
        final int appExposureLength = AppExposure.values().length;
        int maxProgress = (appExposureLength - 1) * EXPOSURE_SCALE;
        exposureSeekBar.setMax(maxProgress);
        exposureScales = new int[appExposureLength];
        exposureScales[0] = 0;
        for (int i = 1; i < appExposureLength; i++) {
            exposureScales[i] = exposureScales[i - 1] + EXPOSURE_SCALE;
        }
        // boundaries[i] is the midpoint between step i and step i + 1; a progress value above it
        // belongs to a later step.
        final int[] boundaries = new int[exposureScales.length - 1];
        for (int i = 0; i < exposureScales.length - 1; i++) {
            boundaries[i] = (exposureScales[i + 1] - exposureScales[i]) / 2
                    + exposureScales[i];
        }
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Maps the snapped progress back to an index by exact match, falling back to index 0
            // when nothing matches. The shutter, disabled while dragging, is re-enabled before
            // SetExposureTask is queued.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                findViewById(R.id.btn_shutter).setEnabled(true);
                int progress = seekBar.getProgress();
                int index = 0;
                for (int i = 0; i < exposureScales.length; i++) {
                    if (progress == exposureScales[i]) {
                        index = i;
                        break;
                    }
                }
                currentExposure = AppExposure.get(index);
                new SetExposureTask().execute();
            }

            // The shutter stays disabled for the whole drag, until onStopTrackingTouch has settled
            // on a step.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                findViewById(R.id.btn_shutter).setEnabled(false);
            }

            // Snaps any progress to the nearest step. With boundaries {1, 3, 5, 7}: progress 1
            // becomes 0, progress 3 lies in (1, 3] and becomes 2, progress 4 lies in (3, 5] and
            // becomes 4, and progress 8 lies above 7 and becomes 8. A snapped value maps back to
            // itself, so the callback raised by setProgress leaves it unchanged.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (progress <= boundaries[0]) {
                    seekBar.setProgress(exposureScales[0]);
                }
                for (int i = 0; i < boundaries.length - 1; i++) {
                    if (boundaries[i] < progress && progress <= boundaries[i + 1]) {
                        seekBar.setProgress(exposureScales[i + 1]);
                    }
                }
                if (progress > boundaries[boundaries.length - 1]) {
                    seekBar.setProgress(exposureScales[exposureScales.length - 1]);
                }
            }
        });
        // Restores the saved exposure, or the default when none is stored. The bar is placed by
        // the step's id, which indexes exposureScales.
        currentExposure = AppExposure.getFromValue((short) pref
                .getInt(SHARED_PREFERENCE_KEY_EXPOSURE,
                        AppExposure.DEFAULT_EXPOSURE.getValue()));
        exposureSeekBar.setProgress(exposureScales[currentExposure.getId()]);

        View timelapseSettingButton = findViewById(R.id.timelapse_setting_button);
        // The timelapse settings screen opens only when settings may be changed; otherwise the
        // firmware toast is shown.
        timelapseSettingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (CameraActivity.this.needToFirmUpdate == false) {
                    TimelapseSettingActivity.startView(CameraActivity.this);
                } else {
                    needToFirmupdateToast.show();
                }
            }
        });

        // Shows the pickers for the saved mode. The block below picks the first phase from the
        // capture status passed by startViewCamera: 0 counts as idle, and any other value as a
        // running timelapse.
        loadCaptureModeSettingsToUi();
        {
            short captureStatus = intent.getShortExtra(
                    EXTRA_NAME_CAPTURE_STATUS, (short) 0);
            if (captureStatus == 0) {
                changePhaseTo(Phase.WAITING);
            } else {
                changePhaseTo(Phase.CAPTURING_TIMELAPSE);
            }
        }

        // The action bar is hidden, so this screen draws its own title bar.
        getActionBar().hide();
    }

    /**
     * Skipped when the base activity reports that a restart is needed. Otherwise it reinstalls the
     * timelapse listener if a capture is running, disables the shutter until SetCaptureSettingTask
     * re-enables it, and refreshes the status area through makeCameraView.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isNeedRestartActivity()) {
            new InitForTimelapsModeTask().execute();
            this.btnShutter.setEnabled(false);
            makeCameraView();
        }
    }

    /**
     * Sizes the exposure seek bar to its background artwork once exposure_bg has a real width, and
     * repeats this on every focus gain. The constants are artwork-file measurements scaled by
     * onScreenWidth / 1080. At 540 px on screen, for example: thumb 70 * 540 / 1080 = 35 px, bar
     * 816 * 540 / 1080 + 35 = 443 px, top padding 16 * 540 / 1080 = 8 px.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            View exposureBg = (View) findViewById(R.id.exposure_bg);
            int exposureBgOnScreenWidth = exposureBg.getWidth();
            int exposureBgFileWidth = 1080;
            int exposureBgFileScaleMarkSpace = 70;
            int exposureBgFileSeekBarSpace = 816;
            int exposureBgFileCenterizeCorrectionValue = 16;

            Resources res = getResources();

            Drawable thumb = res.getDrawable(R.drawable.exposure_handle);
            Bitmap thumbBitmapOrg = ((BitmapDrawable) thumb).getBitmap();
            int thumbsize = exposureBgFileScaleMarkSpace * exposureBgOnScreenWidth / exposureBgFileWidth;
            // The thumb is rescaled from the original drawable's bitmap each time, so repeated
            // focus gains do not shrink it further.
            Bitmap thumbBitmapScaled = Bitmap.createScaledBitmap(thumbBitmapOrg, thumbsize, thumbsize, true);
            Drawable newThumb = new BitmapDrawable(res, thumbBitmapScaled);
            newThumb.setBounds(0, 0, newThumb.getIntrinsicWidth(), newThumb.getIntrinsicHeight());
            this.exposureSeekBar.setThumb(newThumb);

            // The bar is one thumb wider than the scaled track. Half-thumb padding on each side,
            // plus a half-thumb offset, lets the thumb centre reach both ends of the track.
            int thumbWidth = newThumb.getIntrinsicWidth();
            int seekBarWidth = exposureBgFileSeekBarSpace * exposureBgOnScreenWidth / exposureBgFileWidth + thumbWidth;
            FrameLayout.LayoutParams seekBarLayoutParams = new FrameLayout.LayoutParams(seekBarWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
            seekBarLayoutParams.gravity = Gravity.CENTER;
            this.exposureSeekBar.setLayoutParams(seekBarLayoutParams);

            this.exposureSeekBar.setPadding(thumbWidth / 2, exposureBgFileCenterizeCorrectionValue * exposureBgOnScreenWidth / exposureBgFileWidth, thumbWidth / 2, 0);

            this.exposureSeekBar.setThumbOffset(thumbWidth / 2);
        }
    }

    /**
     * Clears the single static event listener, so camera events stop reaching this activity while
     * it is not in front. InitForTimelapsModeTask puts the timelapse listener back on resume if a
     * capture is still running.
     */
    @Override
    protected void onPause() {
        super.onPause();
        PtpipInitiator.setPtpipEventListener(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.terminateCaptureDialog.isAdded()) {
            this.terminateCaptureDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.needToFirmUpdate = intent.getBooleanExtra(
                EXTRA_NAME_NEED_TO_FIRMUPDATE, false);
    }

    /**
     * Sets the mode title and shows only the pickers the mode needs: none in AUTO, white balance
     * and shutter speed in PRIORITY_SHUTTER, white balance and ISO in PRIORITY_ISO. A picker is
     * built the first time it is needed, detected by its scroll-view field still being null, so
     * later calls only toggle visibility.
     */
    private void loadCaptureModeSettingsToUi() {

        // The title comes from the preference while the switch below uses selectedShootingMode;
        // the code that changes the mode updates both together.
        int shootingModeId = pref.getInt(SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID, ShootingMode.AUTO.getId());

        TextView cameraSettingModeText = (TextView) findViewById(R.id.camera_setting_mode_text);
        cameraSettingModeText.setText(getString(ShootingMode.get(shootingModeId).getNameResourceId()));

        LinearLayout whiteBalanceLayout = (LinearLayout) findViewById(R.id.white_balance_layout);
        RelativeLayout shutterSpeedLayout = (RelativeLayout) findViewById(R.id.shutter_speed_layout);
        RelativeLayout isoLayout = (RelativeLayout) findViewById(R.id.iso_layout);

        switch (selectedShootingMode) {
            case AUTO:
                whiteBalanceLayout.setVisibility(View.GONE);
                shutterSpeedLayout.setVisibility(View.GONE);
                isoLayout.setVisibility(View.GONE);
                break;
            case PRIORITY_SHUTTER:
                whiteBalanceLayout.setVisibility(View.VISIBLE);
                if (this.whiteBalanceScrollView == null) {
                    makeWhiteBalanceSettingLayout();
                }
                shutterSpeedLayout.setVisibility(View.VISIBLE);
                isoLayout.setVisibility(View.GONE);
                if (this.shutterSpeedScrollView == null) {
                    makeShutterSpeedSettingLayout();
                }
                break;
            case PRIORITY_ISO:
                whiteBalanceLayout.setVisibility(View.VISIBLE);
                if (this.whiteBalanceScrollView == null) {
                    makeWhiteBalanceSettingLayout();
                }
                shutterSpeedLayout.setVisibility(View.GONE);
                isoLayout.setVisibility(View.VISIBLE);
                if (this.isoSettingScrollView == null) {
                    makeIsoSettingLayout();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pushes the stored capture settings to the camera; it runs on SetCaptureSettingTask's
     * background thread. Exposure is always sent, and nothing else is when a firmware update is
     * needed. Otherwise the stored mode decides: AUTO sets all three to auto, shutter priority
     * sends stored white balance and shutter speed with ISO on auto, and ISO priority sends white
     * balance and ISO with shutter speed on auto.
     */
    private void setCaptureModeToCamera() throws ThetaException, IOException {
        boolean connectedToCameraByWifi = checkCameraIsConnected();
        if (!connectedToCameraByWifi) {
            // Failing with IOException makes the caller report FAIL_CAMERA_DISCONNECTED, the same
            // as any other link error.
            throw new IOException("Camera not connected");
        }

        // Like every task in this class, it opens a new initiator from the shared socket factory
        // and the address resource for each operation.
        PtpipInitiator camera = new PtpipInitiator(ThetaApplication
                .getInstance().getSocketFactory(), getResources().getString(
                R.string.theta_ip_address));

        int exposure = pref.getInt(SHARED_PREFERENCE_KEY_EXPOSURE,
                AppExposure.DEFAULT_EXPOSURE.getValue());

        camera.setExposureCompensation((short) exposure);

        if (this.needToFirmUpdate == false) {
            // The mode is taken from preferences rather than selectedShootingMode; the two are
            // kept equal.
            ShootingMode shootingMode = ShootingMode.get(pref.getInt(SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID, ShootingMode.AUTO.getId()));
            switch (shootingMode) {
                case AUTO:
                    camera.setWhiteBalance(WhiteBalance.AUTO);
                    camera.setShutterSpeed(ShutterSpeed.AUTO);
                    camera.setISOSpeed(ISOSpeed.AUTO);
                    break;
                case PRIORITY_SHUTTER:
                    int whiteBalanceValue = pref.getInt(SHARED_PREFERENCE_KEY_WHITEBALANCE, AppWhiteBalance.DEFAULT_WHITE_BALANCE.getWhiteBalance().getValue());
                    camera.setWhiteBalance(WhiteBalance.getFromValue((short) whiteBalanceValue));
                    // Shutter speed is the one setting stored as a long, so it is read with
                    // getLong; SetShutterSpeedTask writes it with putLong.
                    long shutterSpeedValue = pref.getLong(SHARED_PREFERENCE_KEY_SHUTTERSPEED, AppShutterSpeed.DEFAULT_SHUTTER_SPEED.getShutterSpeed().getValue());
                    camera.setShutterSpeed(ShutterSpeed.getFromValue(shutterSpeedValue));
                    camera.setISOSpeed(ISOSpeed.AUTO);
                    break;
                case PRIORITY_ISO:
                    int whiteBalanceValue2 = pref.getInt(SHARED_PREFERENCE_KEY_WHITEBALANCE, AppWhiteBalance.DEFAULT_WHITE_BALANCE.getWhiteBalance().getValue());
                    camera.setWhiteBalance(WhiteBalance.getFromValue((short) whiteBalanceValue2));
                    camera.setShutterSpeed(ShutterSpeed.AUTO);
                    int isoSpeedValue = pref.getInt(SHARED_PREFERENCE_KEY_ISOSPEED, AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed().getValue());
                    camera.setISOSpeed(ISOSpeed.getFromValue((short) isoSpeedValue));
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Sends one analytics event per shutter press, using the action for the current mode and a
     * label built from that mode's settings.
     */
    private void trackCameraSetting() {
        switch (selectedShootingMode) {
            case AUTO:
                GoogleAnalyticsTracking.track(getApplicationContext(),
                        GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_CAMERA_SETTING_AUTO,
                        makeAutoModeLabel(currentExposure.getValue()));
                break;
            case PRIORITY_SHUTTER:
                GoogleAnalyticsTracking.track(getApplicationContext(),
                        GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_CAMERA_SETTING_SHUTTERSPEED,
                        makeShutterSpeedModeLabel(currentExposure.getValue(),
                                currentWhiteBalance.getValue(),
                                currentShutterSpeed.getValue()));
                break;
            case PRIORITY_ISO:
                GoogleAnalyticsTracking
                        .track(getApplicationContext(), "uiAction",
                                "camera_setting_isospeed",
                                makeIsoSpeedModeLabel(
                                        currentExposure.getValue(),
                                        currentWhiteBalance.getValue(),
                                        currentISOSpeed.getValue()));
                break;
            default:
                break;
        }
    }

    /**
     * The AUTO label carries exposure only, as a one-element list joined by makeLabel.
     */
    private String makeAutoModeLabel(int exposure) {
        List<String> labelList = new ArrayList<String>();
        labelList.add(getExposureLabel(exposure));
        return GoogleAnalyticsTracking.makeLabel(labelList);
    }

    /**
     * Lists exposure, then white balance, then the shutter speed's display name from resources
     * rather than its raw value.
     */
    private String makeShutterSpeedModeLabel(int exposure, int whiteBalance,
                                             long shutterSpeed) {
        List<String> labelList = new ArrayList<String>();
        labelList.add(getExposureLabel(exposure));
        labelList.add(getWhiteBalanceLabel(whiteBalance));
        StringBuilder shutterSpeedSb = new StringBuilder();
        AppShutterSpeed appShutterSpeed = AppShutterSpeed
                .getFromValue(shutterSpeed);
        shutterSpeedSb.append("shutterspeed").append("=")
                .append(getString(appShutterSpeed.getNameStringResourceId()));
        labelList.add(shutterSpeedSb.toString());
        return GoogleAnalyticsTracking.makeLabel(labelList);
    }

    /**
     * Lists exposure, white balance and the raw ISO value in decimal; a value of 400 gives
     * isospeed=400.
     */
    private String makeIsoSpeedModeLabel(int exposure, int whiteBalance,
                                         int isoSpeed) {
        List<String> labelList = new ArrayList<String>();
        labelList.add(getExposureLabel(exposure));
        labelList.add(getWhiteBalanceLabel(whiteBalance));
        StringBuilder isoSpeedSb = new StringBuilder();
        isoSpeedSb.append("isospeed").append("=").append(isoSpeed);
        labelList.add(isoSpeedSb.toString());
        return GoogleAnalyticsTracking.makeLabel(labelList);
    }

    /**
     * Writes the signed compensation value in decimal; -3 gives exposure=-3.
     */
    private String getExposureLabel(int exposure) {
        StringBuilder exposureSb = new StringBuilder();
        exposureSb.append("exposure").append("=")
                .append(exposure);
        return exposureSb.toString();
    }

    /**
     * Writes white balance in hexadecimal: 32769 gives whitebalance=8001, and 2 gives
     * whitebalance=2.
     */
    private String getWhiteBalanceLabel(int whiteBalance) {
        StringBuilder whiteBalanceSb = new StringBuilder();
        whiteBalanceSb.append("whitebalance")
                .append("=")
                .append(Integer.toHexString(whiteBalance));
        return whiteBalanceSb.toString();
    }

    /**
     * When waiting, the setting controls are opaque and enabled. Otherwise they drop to half
     * opacity and are disabled. The shutter's waiting flag set here is what the shutter click
     * reads to choose between starting open capture and offering to end it.
     */
    private void loadCaptureStatusToUi(boolean waiting) {
        this.btnShutter.setWaiting(waiting);

        List<View> settingLayouts = new ArrayList<View>();
        settingLayouts.add(findViewById(R.id.capture_mode_title_bar));
        settingLayouts.add(findViewById(R.id.shutter_speed_layout));
        settingLayouts.add(findViewById(R.id.iso_layout));
        settingLayouts.add(findViewById(R.id.white_balance_layout));
        settingLayouts.add(findViewById(R.id.free_space));
        settingLayouts.add(findViewById(R.id.exposure_layout));
        settingLayouts.add(findViewById(R.id.timelapse_setting_button));

        for (View parent : settingLayouts) {
            parent.setAlpha(waiting ? 1.0f : 0.5f);
            parent.setEnabled(waiting);
            // setEnabled on a ViewGroup does not reach its children, so every descendant is
            // disabled explicitly.
            if (parent instanceof ViewGroup) {
                List<View> descendants = ViewUtil
                        .getDescendants((ViewGroup) parent);
                for (View descendant : descendants) {
                    descendant.setEnabled(waiting);
                }
            }
        }
    }

    /**
     * WAITING and CAPTURING_TIMELAPSE show the camera UI and lower rejectTransition and
     * untouchable. SYNTHESIZING and TRANSFERRING hide it behind an overlay and raise both flags
     * until a later phase change lowers them again.
     */
    private void changePhaseTo(Phase newPhase) {
        if (Phase.WAITING == newPhase || Phase.CAPTURING_TIMELAPSE == newPhase) {
            rejectTransition = false;
            untouchable = false;
            this.cameraUIView.setVisibility(View.VISIBLE);
            this.flashView.setVisibility(View.GONE);
            this.synthesizingView.setVisibility(View.GONE);
            this.transferringView.setVisibility(View.GONE);
            if (Phase.WAITING == newPhase) {
                loadCaptureStatusToUi(true);
            } else if (Phase.CAPTURING_TIMELAPSE == newPhase) {
                loadCaptureStatusToUi(false);
            }
        } else if (Phase.SYNTHESIZING == newPhase) {
            rejectTransition = true;
            untouchable = true;
            this.flashView.setVisibility(View.VISIBLE);
            this.cameraUIView.setVisibility(View.GONE);
            this.transferringView.setVisibility(View.GONE);
            // Cross-fades over the platform's medium animation time: the synthesizing overlay
            // rises from alpha 0 to 1 while the flash fades out. setListener(null) clears any
            // listener still attached to synthesizingView's animator. The flash's end listener
            // hides it and restores alpha 1, so the next flash starts opaque.
            int flashDuration = getResources().getInteger(
                    android.R.integer.config_mediumAnimTime);
            synthesizingView.setAlpha(0);
            this.synthesizingView.setVisibility(View.VISIBLE);
            synthesizingView.animate().alpha(1).setDuration(flashDuration)
                    .setListener(null);
            flashView.animate().alpha(0).setDuration(flashDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            CameraActivity.this.flashView
                                    .setVisibility(View.GONE);
                            CameraActivity.this.flashView.setAlpha(1);
                        }
                    });
        } else if (Phase.TRANSFERRING == newPhase) {
            rejectTransition = true;
            // Resets the bar so a new transfer does not begin from the previous transfer's
            // progress.
            this.progressBar.setProgress(0);
            untouchable = true;
            this.transferringView.setVisibility(View.VISIBLE);
            this.cameraUIView.setVisibility(View.GONE);
            this.flashView.setVisibility(View.GONE);
            this.synthesizingView.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point for other screens. In the foreground it launches at once. Otherwise it stores
     * the launch in the shared onActivityStartListener field instead of starting from the
     * background, replacing any launch stored earlier.
     */
    public static void startView(final Activity activity, final boolean canSetCaptureSettings, final short captureStatus) {
        if (isApplicationForeground(activity)) {
            startViewCamera(activity, canSetCaptureSettings, captureStatus);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewCamera(activity, canSetCaptureSettings, captureStatus);
                }
            };
        }
    }

    /**
     * SINGLE_TOP with CLEAR_TOP brings an existing instance forward through onNewIntent instead of
     * stacking another one.
     */
    private static void startViewCamera(Activity activity, boolean canSetCaptureSettings, short captureStatus) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The firmware extra is the inverse of canSetCaptureSettings. The capture status extra
        // picks the first phase in onCreate.
        intent.putExtra(EXTRA_NAME_NEED_TO_FIRMUPDATE, !canSetCaptureSettings);
        intent.putExtra(EXTRA_NAME_CAPTURE_STATUS, captureStatus);
        intent.putExtra(EXTRA_NAME_START_FROM_ACTIVITY, true);
        activity.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Coming back with REQUEST_CODE_POSTVIEW returns the UI to WAITING after a postview
        // transfer.
        if (REQUEST_CODE_POSTVIEW == requestCode) {
            changePhaseTo(Phase.WAITING);
        }
    }

    /**
     * Builds this screen's toasts alongside the base class's toasts, using the application
     * context. The fields are only created here; listeners and tasks show them later.
     */
    @SuppressLint("ShowToast")
    @Override
    protected void makeToast() {
        super.makeToast();
        this.failedToCameraSettingToast = Toast
                .makeText(
                        getApplicationContext(),
                        getString(R.string.text_capture_mode_setting_fail_by_device_busy),
                        Toast.LENGTH_LONG);
        this.startTimeLapseToast = Toast.makeText(getApplicationContext(),
                R.string.timelapse_start, Toast.LENGTH_SHORT);
        this.endTimeLapseToast = Toast.makeText(getApplicationContext(),
                R.string.timelapse_end, Toast.LENGTH_SHORT);
        this.needToFirmupdateToast = Toast.makeText(getApplicationContext(),
                getString(R.string.text_need_to_firmupdate), Toast.LENGTH_LONG);
    }

    /**
     * Builds the scrolling shutter-speed picker with one inflated element per AppShutterSpeed, in
     * enum order. After layout it pads the row so the end elements can reach the screen centre,
     * scrolls to the saved speed and computes shutterSpeedBoundaries. The scroll listeners then
     * highlight the element under the centre and, once scrolling stops, select that element and
     * send it.
     */
    private void makeShutterSpeedSettingLayout() {
        this.shutterSpeedScrollView = (ResponsiveStopHorizontalScrollView) findViewById(R.id.shutter_speed_setting_scroll_view);
        this.shutterSpeedLayout = (LinearLayout) findViewById(R.id.shutter_speed_items_linearlayout);

        AppShutterSpeed[] shutterSpeeds = AppShutterSpeed.values();
        this.shutterSpeedBoundaries = new int[shutterSpeeds.length];
        LayoutInflater inflater = getLayoutInflater();

        for (int i = 0; i < shutterSpeeds.length; i++) {
            // Inflated without a parent, so the root's layout_ attributes are not applied and
            // addView supplies default LinearLayout params.
            LinearLayout layout = (LinearLayout) inflater.inflate(
                    R.layout.camera_setting_element_layout, null);

            // Shutter-speed elements show text only.
            ImageView imageView = (ImageView) layout
                    .findViewById(R.id.element_icon);
            imageView.setVisibility(View.GONE);

            TextView textView = (TextView) layout
                    .findViewById(R.id.element_text);
            String shutterSpeed = getString(shutterSpeeds[i]
                    .getNameStringResourceId());
            textView.setText(shutterSpeed);
            // Only the last element gets the centre-bar image, with a fixed height from
            // camera_bar_center_height and vertical centring.
            if (i == shutterSpeeds.length - 1) {
                ImageView barCenter = (ImageView) inflater.inflate(
                        R.layout.bar_center, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        (int) getResources().getDimension(
                                R.dimen.camera_bar_center_height));
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                barCenter.setLayoutParams(layoutParams);
                layout.addView(barCenter);
            }

            this.shutterSpeedLayout.addView(layout);
        }

        // Half of this width is the x of the screen centre. Both the padding and every centre test
        // below use that half.
        final int windowWidthPx = getResources().getDisplayMetrics().widthPixels;

        ViewTreeObserver layoutObserver = this.shutterSpeedLayout
                .getViewTreeObserver();
        if (layoutObserver.isAlive()) {
            // Runs once. It removes itself first, using removeGlobalOnLayoutListener before Jelly
            // Bean, where removeOnGlobalLayoutListener does not exist.
            layoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        CameraActivity.this.shutterSpeedLayout
                                .getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    } else {
                        CameraActivity.this.shutterSpeedLayout
                                .getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    }

                    // Half the screen minus half of an end element centres that element at either
                    // end of the scroll. A 1000 px screen with a 100 px first element gives 500 -
                    // 50 = 450 px of left padding.
                    int paddingLeftSize = (int) (windowWidthPx / 2 - shutterSpeedLayout
                            .getChildAt(0).getWidth() / 2);
                    int paddingRightSize = (int) (windowWidthPx / 2 - shutterSpeedLayout
                            .getChildAt(shutterSpeedLayout.getChildCount() - 1)
                            .getWidth() / 2);
                    CameraActivity.this.shutterSpeedLayout.setPadding(
                            paddingLeftSize, 0, paddingRightSize, 0);

                    // The saved value is applied after the scroll view's next layout, because the
                    // new padding moves the child positions that scrollTo and
                    // makeSettingBoundaries read.
                    ViewTreeObserver scrollViewObserver = shutterSpeedScrollView
                            .getViewTreeObserver();
                    if (scrollViewObserver.isAlive()) {
                        scrollViewObserver
                                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                            shutterSpeedScrollView
                                                    .getViewTreeObserver()
                                                    .removeGlobalOnLayoutListener(this);
                                        } else {
                                            shutterSpeedScrollView
                                                    .getViewTreeObserver()
                                                    .removeOnGlobalLayoutListener(this);
                                        }

                                        // Restores the saved speed into currentShutterSpeed,
                                        // scrolls to its element by display name and highlights
                                        // it. The boundaries are computed last, from the laid-out
                                        // children.
                                        long shutterSpeedValue = pref
                                                .getLong(
                                                        SHARED_PREFERENCE_KEY_SHUTTERSPEED,
                                                        AppShutterSpeed.DEFAULT_SHUTTER_SPEED
                                                                .getShutterSpeed()
                                                                .getValue());
                                        AppShutterSpeed appShutterSpeed = AppShutterSpeed
                                                .getFromValue(shutterSpeedValue);
                                        currentShutterSpeed = appShutterSpeed
                                                .getShutterSpeed();
                                        int shutterSpeedIndex = shutterSpeedScrollView
                                                .getElementIndex(
                                                        shutterSpeedLayout,
                                                        getString(appShutterSpeed
                                                                .getNameStringResourceId()));
                                        shutterSpeedScrollView.scrollTo(
                                                shutterSpeedIndex,
                                                shutterSpeedLayout);
                                        updateSettingValueAlpha(
                                                shutterSpeedLayout,
                                                shutterSpeedIndex);

                                        shutterSpeedBoundaries = makeSettingBoundaries(shutterSpeedLayout);
                                    }
                                });
                    }
                }
            });
        }

        // Highlights the first element whose right edge lies right of the screen centre. With a
        // 1000 px screen, 450 px padding and 100 px elements, the boundaries are 550, 650 and 750.
        // A scroll of 120 fails 120 < 50 but passes 120 < 150, so element 1 lights up. If no
        // element qualifies, nothing changes.
        shutterSpeedScrollView
                .setScrollViewListener(new ResponsiveStopHorizontalScrollView.ScrollViewListener() {

                    @Override
                    public void onScrollChanged(int x, int y, int oldx, int oldy) {
                        for (int i = 0; i < shutterSpeedLayout.getChildCount(); i++) {
                            if (x < shutterSpeedBoundaries[i] - windowWidthPx / 2) {
                                updateSettingValueAlpha(shutterSpeedLayout, i);
                                break;
                            }
                        }
                    }
                });

        // Any touch on the row disables the shutter until onScrollStopped re-enables it. Returning
        // false leaves the event unconsumed, so scrolling still works.
        shutterSpeedLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View btnShutter = findViewById(R.id.btn_shutter);
                btnShutter.setEnabled(false);
                return false;
            }
        });

        // Picks the element with the same centre test, snaps it to the centre with smoothScrollTo
        // and maps its displayed text back to an AppShutterSpeed. SetShutterSpeedTask then saves
        // and sends it.
        shutterSpeedScrollView
                .setOnScrollStoppedListener(new ResponsiveStopHorizontalScrollView.OnScrollStoppedListener() {

                    @Override
                    public void onScrollStopped() {
                        findViewById(R.id.btn_shutter).setEnabled(true);

                        int scrollAmount = shutterSpeedScrollView.getScrollX();
                        for (int i = 0; i < shutterSpeedLayout.getChildCount(); i++) {
                            if (scrollAmount < shutterSpeedBoundaries[i]
                                    - (windowWidthPx / 2)) {
                                shutterSpeedScrollView.smoothScrollTo(i,
                                        shutterSpeedLayout);
                                LinearLayout childLayout = (LinearLayout) shutterSpeedLayout
                                        .getChildAt(i);
                                TextView textViewTitle = (TextView) childLayout
                                        .findViewById(R.id.element_text);
                                String shutterSpeedValue = textViewTitle
                                        .getText().toString();
                                AppShutterSpeed appShutterSpeed = AppShutterSpeed
                                        .getFromName(shutterSpeedValue,
                                                getApplicationContext());
                                currentShutterSpeed = appShutterSpeed
                                        .getShutterSpeed();
                                new SetShutterSpeedTask().execute();
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Builds the ISO picker in the same way as makeShutterSpeedSettingLayout, with one text-only
     * element per AppIsoSpeed. Saved-value restore and isoSpeedBoundaries wait for the second
     * layout pass, as there.
     */
    private void makeIsoSettingLayout() {
        this.isoSettingScrollView = (ResponsiveStopHorizontalScrollView) findViewById(R.id.iso_setting_scroll_view);
        this.isoLayout = (LinearLayout) findViewById(R.id.iso_items_linearlayout);

        final AppIsoSpeed[] appIsoSpeeds = AppIsoSpeed.values();
        this.isoSpeedBoundaries = new int[appIsoSpeeds.length];
        LayoutInflater inflater = getLayoutInflater();

        for (int i = 0; i < appIsoSpeeds.length; i++) {
            LinearLayout layout = (LinearLayout) inflater.inflate(
                    R.layout.camera_setting_element_layout, null);

            ImageView imageView = (ImageView) layout
                    .findViewById(R.id.element_icon);
            imageView.setVisibility(View.GONE);

            TextView textView = (TextView) layout.findViewById(R.id.element_text);
            textView.setText(getString(appIsoSpeeds[i].getNameStringResourceId()));
            if (i == appIsoSpeeds.length - 1) {
                ImageView barCenter = (ImageView) inflater.inflate(R.layout.bar_center, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        (int) getResources().getDimension(
                                R.dimen.camera_bar_center_height));
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                barCenter.setLayoutParams(layoutParams);
                layout.addView(barCenter);
            }

            this.isoLayout.addView(layout);
        }

        // Half of this width marks the screen centre used by the padding and the centre tests.
        final int windowWidthPx = getResources().getDisplayMetrics().widthPixels;
        ViewTreeObserver layoutObserver = this.isoLayout.getViewTreeObserver();
        if (layoutObserver.isAlive()) {
            layoutObserver
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                CameraActivity.this.isoLayout
                                        .getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            } else {
                                CameraActivity.this.isoLayout
                                        .getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }

                            int paddingLeftSize = (int) (windowWidthPx / 2 - isoLayout
                                    .getChildAt(0).getWidth() / 2);
                            int paddingRightSize = (int) (windowWidthPx / 2 - isoLayout
                                    .getChildAt(
                                            isoLayout.getChildCount() - 1)
                                    .getWidth() / 2);
                            CameraActivity.this.isoLayout.setPadding(
                                    paddingLeftSize, 0, paddingRightSize, 0);

                            ViewTreeObserver scrollViewObserver = isoSettingScrollView
                                    .getViewTreeObserver();
                            if (scrollViewObserver.isAlive()) {
                                scrollViewObserver
                                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                                    isoSettingScrollView
                                                            .getViewTreeObserver()
                                                            .removeGlobalOnLayoutListener(this);
                                                } else {
                                                    isoSettingScrollView
                                                            .getViewTreeObserver()
                                                            .removeOnGlobalLayoutListener(this);
                                                }


                                                // The ISO preference is an int and is narrowed to
                                                // short for the AppIsoSpeed lookup.
                                                short isoValue = (short) pref
                                                        .getInt(SHARED_PREFERENCE_KEY_ISOSPEED, AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed().getValue());
                                                currentISOSpeed = AppIsoSpeed
                                                        .getFromValue(isoValue).getIsoSpeed();
                                                // The element is found by the value's display name;
                                                // scrolling, highlighting and the boundary
                                                // computation follow in that order.
                                                int isoIndex = isoSettingScrollView.getElementIndex(isoLayout, getString(AppIsoSpeed.getFromValue(isoValue).getNameStringResourceId()));
                                                isoSettingScrollView.scrollTo(isoIndex,
                                                        isoLayout);
                                                updateSettingValueAlpha(isoLayout, isoIndex);

                                                isoSpeedBoundaries = makeSettingBoundaries(isoLayout);
                                            }
                                        });
                            }
                        }
                    });
        }

        isoSettingScrollView
                .setScrollViewListener(new ResponsiveStopHorizontalScrollView.ScrollViewListener() {
                    @Override
                    public void onScrollChanged(int x, int y, int oldx, int oldy) {
                        for (int i = 0; i < isoLayout.getChildCount(); i++) {
                            // Same centre test as the shutter picker: the first element whose
                            // right edge is past the centre is highlighted.
                            if (x < isoSpeedBoundaries[i] - windowWidthPx / 2) {
                                updateSettingValueAlpha(isoLayout, i);
                                break;
                            }
                        }
                    }
                });

        // Touching the row disables the shutter until scrolling stops; the event is not consumed.
        isoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View btnShutter = findViewById(R.id.btn_shutter);
                btnShutter.setEnabled(false);
                return false;
            }
        });


        isoSettingScrollView
                .setOnScrollStoppedListener(new ResponsiveStopHorizontalScrollView.OnScrollStoppedListener() {
                    @Override
                    public void onScrollStopped() {
                        findViewById(R.id.btn_shutter).setEnabled(true);

                        int scrollAmount = isoSettingScrollView.getScrollX();
                        for (int i = 0; i < isoLayout.getChildCount(); i++) {
                            // Snaps to the chosen element, converts its text back to an
                            // AppIsoSpeed and hands the value to SetISOSpeedTask.
                            if (scrollAmount < isoSpeedBoundaries[i] - (windowWidthPx / 2)) {
                                isoSettingScrollView.smoothScrollTo(i, isoLayout);
                                LinearLayout childLayout = (LinearLayout) isoLayout
                                        .getChildAt(i);
                                TextView textViewTitle = (TextView) childLayout
                                        .findViewById(R.id.element_text);
                                String isoValueText = textViewTitle.getText()
                                        .toString();
                                AppIsoSpeed isoSpeed = AppIsoSpeed.getFromName(
                                        isoValueText, CameraActivity.this);
                                currentISOSpeed = isoSpeed.getIsoSpeed();
                                new SetISOSpeedTask().execute();
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Builds the white-balance picker like the others, with icon-only elements. The chosen name
     * appears in whiteBalanceValueTextView, and the highlight swaps each icon for its white
     * variant instead of changing opacity.
     */
    private void makeWhiteBalanceSettingLayout() {
        this.whiteBalanceScrollView = (ResponsiveStopHorizontalScrollView) findViewById(R.id.white_balance_setting_scroll_view);
        this.whiteBalanceLayout = (LinearLayout) findViewById(R.id.white_balance_items_linearlayout);

        AppWhiteBalance[] whiteBalances = AppWhiteBalance.values();
        this.whiteBalanceBoundaries = new int[whiteBalances.length];
        LayoutInflater inflater = getLayoutInflater();

        for (int i = 0; i < whiteBalances.length; i++) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.camera_setting_element_layout, null);

            ImageView imageView = (ImageView) layout.findViewById(R.id.element_icon);
            // Every element starts with its normal icon; updateSettingValueWhiteBalance swaps in
            // the white one for the selection.
            imageView.setImageResource(whiteBalances[i].getIconImageResourceId());

            TextView textView = (TextView) layout.findViewById(R.id.element_text);
            textView.setText(getString(whiteBalances[i].getNameStringResourceId()));
            // The text stays in the element while hidden, because onScrollStopped reads it back to
            // identify the chosen white balance.
            textView.setVisibility(View.GONE);

            if (i == whiteBalances.length - 1) {
                ImageView barCenter = (ImageView) inflater.inflate(
                        R.layout.bar_center, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        (int) getResources().getDimension(
                                R.dimen.camera_bar_center_height));
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                barCenter.setLayoutParams(layoutParams);
                layout.addView(barCenter);
            }

            this.whiteBalanceLayout.addView(layout);
        }

        final int windowWidthPx = getResources().getDisplayMetrics().widthPixels;
        ViewTreeObserver layoutObserver = this.whiteBalanceLayout
                .getViewTreeObserver();
        if (layoutObserver.isAlive()) {
            layoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        CameraActivity.this.whiteBalanceLayout
                                .getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    } else {
                        CameraActivity.this.whiteBalanceLayout
                                .getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    }

                    // Same end-centring padding as the other pickers, from the widths of the first
                    // and last elements.
                    int paddingLeftSize = (int) (windowWidthPx / 2 - whiteBalanceLayout
                            .getChildAt(0).getWidth() / 2);
                    int paddingRightSize = (int) (windowWidthPx / 2 - whiteBalanceLayout
                            .getChildAt(
                                    whiteBalanceLayout.getChildCount() - 1)
                            .getWidth() / 2);
                    CameraActivity.this.whiteBalanceLayout.setPadding(
                            paddingLeftSize, 0, paddingRightSize, 0);

                    ViewTreeObserver viewTreeObserver = whiteBalanceScrollView.getViewTreeObserver();
                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    whiteBalanceScrollView.getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);
                                } else {
                                    whiteBalanceScrollView.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                }


                                // Stored as an int and narrowed to short for the lookup. The code
                                // restores currentWhiteBalance, the scroll position, the icon
                                // highlight and the name label before computing the boundaries.
                                int whiteBalanceValue = pref.getInt(
                                        SHARED_PREFERENCE_KEY_WHITEBALANCE,
                                        AppWhiteBalance.DEFAULT_WHITE_BALANCE
                                                .getWhiteBalance().getValue());
                                AppWhiteBalance appWhiteBalance = AppWhiteBalance
                                        .getFromValue((short) whiteBalanceValue);
                                currentWhiteBalance = appWhiteBalance
                                        .getWhiteBalance();

                                int whiteBalanceIndex = whiteBalanceScrollView
                                        .getElementIndex(whiteBalanceLayout,
                                                getString(appWhiteBalance
                                                        .getNameStringResourceId()));
                                whiteBalanceScrollView.scrollTo(
                                        whiteBalanceIndex,
                                        whiteBalanceLayout);
                                updateSettingValueWhiteBalance(
                                        whiteBalanceLayout,
                                        whiteBalanceIndex);
                                whiteBalanceValueTextView
                                        .setText(getString(appWhiteBalance
                                                .getNameStringResourceId()));

                                whiteBalanceBoundaries = makeSettingBoundaries(whiteBalanceLayout);
                            }
                        });
                    }
                }
            });
        }

        // Icons are highlighted live during the scroll; the name label changes only once scrolling
        // stops.
        whiteBalanceScrollView.setScrollViewListener(new ResponsiveStopHorizontalScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(int x, int y, int oldx, int oldy) {
                for (int i = 0; i < whiteBalanceLayout.getChildCount(); i++) {
                    if (x < whiteBalanceBoundaries[i] - windowWidthPx / 2) {
                        updateSettingValueWhiteBalance(whiteBalanceLayout, i);
                        break;
                    }
                }
            }
        });

        // Touching the row disables the shutter until onScrollStopped; the event passes on
        // unconsumed.
        this.whiteBalanceLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View btnShutter = findViewById(R.id.btn_shutter);
                btnShutter.setEnabled(false);
                return false;
            }
        });


        this.whiteBalanceScrollView
                .setOnScrollStoppedListener(new ResponsiveStopHorizontalScrollView.OnScrollStoppedListener() {
                    @Override
                    public void onScrollStopped() {
                        // Re-enables the shutter and snaps to the centre element. It then updates
                        // the label from that element's hidden text and sends the matching white
                        // balance.
                        findViewById(R.id.btn_shutter).setEnabled(true);

                        int scrollAmount = whiteBalanceScrollView.getScrollX();
                        for (int i = 0; i < whiteBalanceLayout.getChildCount(); i++) {
                            if (scrollAmount < whiteBalanceBoundaries[i]
                                    - (windowWidthPx / 2)) {
                                whiteBalanceScrollView.smoothScrollTo(i, whiteBalanceLayout);
                                LinearLayout childLayout = (LinearLayout) whiteBalanceLayout.getChildAt(i);
                                TextView textViewTitle = (TextView) childLayout.findViewById(R.id.element_text);
                                String whiteBalanceValue = textViewTitle.getText().toString();
                                whiteBalanceValueTextView.setText(whiteBalanceValue);
                                AppWhiteBalance appWhiteBalance = AppWhiteBalance.getFromName(whiteBalanceValue, getApplicationContext());
                                currentWhiteBalance = appWhiteBalance.getWhiteBalance();
                                new SetWhiteBalanceTask().execute();
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Marks one element as selected with white text at full opacity and dims every other element
     * to dark-green text at 25% opacity. It works on the responsive_size_change_linearlayout
     * inside each child; an index past the last child leaves all elements dimmed.
     */
    private void updateSettingValueAlpha(LinearLayout layout, int selectedElementIndex) {

        for (int i = 0; i < layout.getChildCount(); i++) {
            LinearLayout elementLayout = (LinearLayout) layout.getChildAt(i).findViewById(R.id.responsive_size_change_linearlayout);
            TextView text = (TextView) elementLayout.findViewById(R.id.element_text);
            if (selectedElementIndex == i) {
                text.setTextColor(getResources().getColor(R.color.white));
                elementLayout.setAlpha(1f);
            } else {
                text.setTextColor(getResources().getColor(R.color.dark_green));
                elementLayout.setAlpha(0.25f);
            }
        }
    }

    /**
     * Gives the selected element the white icon and the others their normal icon. It walks
     * AppWhiteBalance.values() rather than the child count, relying on
     * makeWhiteBalanceSettingLayout having added one child per value in enum order.
     */
    private void updateSettingValueWhiteBalance(LinearLayout layout, int selectedElementIndex) {

        AppWhiteBalance[] appWhiteBalance = AppWhiteBalance.values();

        for (int i = 0; i < appWhiteBalance.length; i++) {

            LinearLayout whiteBalanceLayout = (LinearLayout) layout.getChildAt(i).findViewById(R.id.responsive_size_change_linearlayout);
            ImageView icon = (ImageView) whiteBalanceLayout.findViewById(R.id.element_icon);

            if (selectedElementIndex == i) {
                icon.setImageResource(appWhiteBalance[i].getWhiteIconImageResourceId());
            } else {
                icon.setImageResource(appWhiteBalance[i].getIconImageResourceId());
            }
        }
    }

    /**
     * Returns each element's right edge in the row's coordinates: the first element's x plus its
     * width, then each later width added to the previous edge. With 450 px padding and widths 100,
     * 120 and 100 the result is 550, 670, 770. It must run after layout, because widths are 0
     * before then.
     */
    private int[] makeSettingBoundaries(LinearLayout cameraSettingLayout) {
        int elementCount = cameraSettingLayout.getChildCount();
        int[] boundaries = new int[elementCount];

        for (int i = 0; i < elementCount; i++) {
            View element = cameraSettingLayout.getChildAt(i);
            if (i == 0) {
                boundaries[i] = (int) element.getX() + element.getWidth();
            } else {
                boundaries[i] = boundaries[i - 1] + element.getWidth();
            }
        }
        return boundaries;
    }

    /**
     * Called at creation and on every toggle, so the label always matches the checked state.
     */
    private void setPostviewButtonText(boolean postviewIsEnable) {
        if (postviewIsEnable) {
            btnPostview.setText(R.string.postview);
        } else {
            btnPostview.setText(R.string.no_postview);
        }
    }

    /**
     * Refreshes the status area from preferences on each resume: timelapse interval and count, and
     * which of the postview toggle (mode 1) or timelapse status (other modes) is visible. It ends
     * by reading free space and pushing every setting through SetCaptureSettingTask, whose
     * completion re-enables the shutter.
     */
    private void makeCameraView() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE);
        int stillCaptureMode = sharedPreferences.getInt(
                SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE, 1);
        int timelapseNumber = sharedPreferences.getInt(
                SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER, AppTimelapseNumber.DEFAULT_VALUE);
        int timelapseInterval = sharedPreferences.getInt(
                SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL, AppTimelapseInterval.DEFAULT_VALUE);

        // With a firmware update pending, still capture mode is forced to 1 and saved, so the
        // shutter always takes single shots.
        if (this.needToFirmUpdate) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putInt(SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE, 1);
            stillCaptureMode = 1;
            edit.commit();
        }

        TimelapseIntervalView timelapseIntervalStatus = (TimelapseIntervalView) findViewById(R.id.timelapse_interval_status);
        timelapseIntervalStatus.setValue(timelapseInterval);

        TextView timelapseNumberStatus = (TextView) findViewById(R.id.timelapse_number_status);
        // A count of 0 is shown as not selected rather than as zero shots.
        if (timelapseNumber == 0) {
            timelapseNumberStatus.setText(getString(R.string.not_slected));
        } else {
            timelapseNumberStatus.setText(timelapseNumber
                    + getString(R.string.timelapse_number_unit));
        }
        View postviewButton = findViewById(R.id.btn_postview);
        View timelapseStatus = findViewById(R.id.timelapse_status);
        if (stillCaptureMode == 1) {
            postviewButton.setVisibility(View.VISIBLE);
            timelapseStatus.setVisibility(View.INVISIBLE);
        } else {
            postviewButton.setVisibility(View.INVISIBLE);
            timelapseStatus.setVisibility(View.VISIBLE);
        }

        new LoadFreeSpaceTask().execute();

        // The firmware toast appears on every resume while an update is needed.
        if (needToFirmUpdate) {
            ShootingMode shootingMode = ShootingMode.get(pref.getInt(SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID, ShootingMode.AUTO.getId()));

            needToFirmupdateToast.show();

            // The event is logged and the mode reset to AUTO only when the mode is not already
            // AUTO, so later resumes neither log nor rewrite it again.
            if (shootingMode != ShootingMode.AUTO) {
                GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_CHECK_FIRM, GoogleAnalyticsTracking.LABEL_FIRMVERSION_UNDER_0121);
                selectedShootingMode = ShootingMode.AUTO;

                SharedPreferences.Editor edit = pref.edit();
                edit.putInt(SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID, ShootingMode.AUTO.getId());
                edit.commit();
            }
        }

        // Runs after the forced resets above, so the camera receives the adjusted mode.
        new SetCaptureSettingTask().execute();

    }


    /**
     * Confirmation dialog for ending an open capture. It is a static nested fragment, because the
     * framework recreates fragments without an outer instance, and it reaches the activity through
     * the reference stored in onAttach. Cancel does nothing. The Back key dismisses the dialog,
     * but a touch outside it does not.
     */
    public static class TerminateOpenCaptureDialog extends ThetaDialogFragment {
        private CameraActivity cameraActivity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.timelapse_confirm_end);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.finish,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // The static listener is cleared first, so the end of this capture is
                            // handled here rather than also by OnTimeLapseFinishListener.
                            PtpipInitiator.setPtpipEventListener(null);
                            new TerminateOpenCaptureTask().execute();
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(true);
            return dialog;
        }

        @Override
        public void onAttach(Activity activity) {
            // The cast means the dialog may be attached only to CameraActivity.
            this.cameraActivity = (CameraActivity) activity;
            super.onAttach(activity);
        }

        private class TerminateOpenCaptureTask extends
                AsyncTask<Void, Void, PtpipCommandResult> {

            @Override
            protected PtpipCommandResult doInBackground(Void... params) {
                PtpipCommandResult result;
                try {
                    PtpipInitiator camera = new PtpipInitiator(
                            ThetaApplication.getInstance().getSocketFactory(),
                            cameraActivity.getResources().getString(
                                    R.string.theta_ip_address));
                    camera.terminateOpenCapture();
                    result = PtpipCommandResult.SUCCESS;
                } catch (IOException e) {
                    result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
                } catch (ThetaException e) {
                    // 8217: device busy
                    result = e.getStatus() == 8217 ? PtpipCommandResult.FAIL_DEVICE_BUSY
                            : PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
                return result;
            }

            @Override
            protected void onPostExecute(PtpipCommandResult result) {
                // Success returns the UI to WAITING and shows the end toast. Device busy only
                // shows a toast, leaving the phase unchanged.
                if (result == PtpipCommandResult.SUCCESS) {
                    cameraActivity.changePhaseTo(Phase.WAITING);
                    cameraActivity.endTimeLapseToast.show();
                } else if (result == PtpipCommandResult.FAIL_DEVICE_BUSY) {
                    cameraActivity.deviceBusyToast.show();
                } else {
                    cameraActivity.showShootFailByDisconnectionDialog();
                }
            }
        }
    }

    /**
     * Downloads a resized copy of the captured object and reports progress to the transfer bar. It
     * saves the image as an app-private file, records it in the database, optionally deletes the
     * original on the camera, and calls reStartLittlePlanetService. It returns the saved file
     * name, or null after any camera or I/O failure.
     */
    private class TransferPostviewTask extends AsyncTask<Void, Integer, String> {

        /**
         * Width and height requested from getResizedImageObject for the postview copy.
         */
        private static final int RESIZE_WIDTH = 2048;

        private static final int RESIZE_HEIGHT = 1024;

        /**
         * Camera handle of the captured object, recorded by PostviewListener.onObjectAdded.
         */
        private int objectHandle;

        private TransferPostviewTask(int objectHandle) {
            this.objectHandle = objectHandle;
        }

        @Override
        protected String doInBackground(Void... unused) {
            String imageFileName = null;
            FileOutputStream output = null;
            try {
                PtpipInitiator camera = new PtpipInitiator(ThetaApplication
                        .getInstance().getSocketFactory(), getResources()
                        .getString(R.string.theta_ip_address));
                // Progress comes from the library's packet callback on the worker thread, so it is
                // forwarded through publishProgress to reach the UI thread.
                DataReceivedListener dataReceivedListener = new DataReceivedListener() {
                    @Override
                    public void onDataPacketReceived(int progress) {
                        publishProgress(progress);
                    }
                };

                PtpObject resizedImageObject = camera.getResizedImageObject(
                        objectHandle, RESIZE_WIDTH, RESIZE_HEIGHT,
                        dataReceivedListener);
                byte[] dataObject = resizedImageObject.getDataObject();

                DeviceInfo deviceInfo = camera.getDeviceInfo();
                ObjectInfo objectInfo = camera.getObjectInfo(objectHandle);
                // The name joins model, serial number, capture date and camera file name with no
                // separators, so the same shot from the same camera always maps to the same file
                // name.
                imageFileName = deviceInfo.getModel()
                        + deviceInfo.getSerialNumber()
                        + objectInfo.getCaptureDate() + objectInfo.getFilename();

                Photo newPhoto = new Photo(imageFileName, null, null,
                        objectInfo, objectHandle);

                // MODE_PRIVATE replaces any existing file with that name.
                output = openFileOutput(imageFileName, Context.MODE_PRIVATE);
                output.write(dataObject);
                output.flush();

                // The database row is written only after the image bytes are flushed to the file.
                DBAdapter dbAdapter = new DBAdapter(CameraActivity.this);
                PhotoInfo photo = new PhotoInfo(newPhoto);
                dbAdapter.save(photo);

                SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                // Deleting from the camera is opt-in (off unless the setting was saved as true)
                // and happens after the local copy and row exist.
                boolean isDeleteCameraPhoto = pref.getBoolean(SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO, false);
                if (isDeleteCameraPhoto) {
                    camera.deleteObject(objectHandle, -1);
                }

                reStartLittlePlanetService();
            } catch (ThetaException e) {
                imageFileName = null;
            } catch (IOException e) {
                imageFileName = null;
            } finally {
                // The stream is closed on both success and failure; an error while closing is
                // ignored, since the result has already been decided.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignorable) {
                    }
                }
            }

            // Every failure path leaves imageFileName null. That triggers
            // closeIllegalPtpConnection here, still on the background thread, and the
            // disconnection dialog in onPostExecute.
            if (imageFileName == null) {
                closeIllegalPtpConnection();
            }

            return imageFileName;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
            progressBar.invalidate();
        }

        @Override
        protected void onPostExecute(String imageFileName) {
            if (imageFileName == null) {
                showShootFailByDisconnectionDialog();
            } else {
                SphereViewActivity.startView(CameraActivity.this, imageFileName);
            }
            rejectTransition = false;
        }
    }

    /**
     * Detects the end of an open capture. On a change to property 55304 it reads the capture
     * status. Status 0, or any failure to read it, ends the timelapse in the app; any other status
     * keeps the listener and the capture phase in place.
     */
    private class OnTimeLapseFinishListener extends PtpipEventListener {
        @Override
        public void onDevicePropChanged(int devicePropCode) {
            // 55304: capture status property
            if (devicePropCode == 55304) {
                try {
                    PtpipInitiator camera = new PtpipInitiator(
                            ThetaApplication.getInstance().getSocketFactory(),
                            getString(R.string.theta_ip_address));
                    // A new connection is opened for each property change to read the current
                    // status.
                    short captureStatus = camera.getCaptureStatus();
                    if (captureStatus == 0) {
                        resetTimelapse();
                    }
                } catch (IOException e) {
                    Log.e("OnTimeLapseFinishListener",
                            "failed to get capture status.", e);
                    resetTimelapse();
                } catch (ThetaException e) {
                    Log.e("OnTimeLapseFinishListener",
                            "failed to get capture status.", e);
                    resetTimelapse();
                }
            }
        }

        /**
         * Clears the listener so later property events are ignored. UI changes run through
         * runOnUiThread: an open terminate dialog is dismissed and the phase returns to WAITING.
         */
        private void resetTimelapse() {
            PtpipInitiator.setPtpipEventListener(null);
            endTimeLapseToast.show();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (terminateCaptureDialog.isAdded()) {
                        terminateCaptureDialog.dismissAllowingStateLoss();
                    }
                    changePhaseTo(Phase.WAITING);
                }
            });
        }
    }

    /**
     * Single-shot capture. The UI switches to SYNTHESIZING, a 10 s timeout is armed, and
     * initiateCapture is given a PostviewListener. On SUCCESS the task leaves the phase alone: the
     * listener's capture-complete handling or the timeout moves it on. Each failure cancels the
     * timeout, returns to WAITING and reports disconnection, full storage or device busy.
     */
    private class InitiateCaptureTask extends
            AsyncTask<Void, Void, PtpipCommandResult> {
        @Override
        protected void onPreExecute() {
            changePhaseTo(Phase.SYNTHESIZING);
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... unused) {
            // A new listener is made for each shot, so the objectAdd state never carries over
            // between captures.
            PostviewListener postviewListener = new PostviewListener();

            PtpipCommandResult result;
            try {
                PtpipInitiator camera = new PtpipInitiator(
                        ThetaApplication.getInstance().getSocketFactory(),
                        getResources().getString(R.string.theta_ip_address));

                // The timer starts before initiateCapture, so the 10 000 ms limit also covers a
                // command that blocks. If no completion with an added object arrives in time, the
                // timeout task fires.
                Timer timer = new Timer();
                timer.schedule(WAIT_CAPTURE_COMPLETE_TIMEOUT_TASK, WAIT_CAPTURE_COMPLETE_TIMEOUT);
                camera.initiateCapture(postviewListener);
                result = PtpipCommandResult.SUCCESS;
            } catch (IOException e) {
                Log.e("ShootTask", "failed to shoot", e);
                // Each error branch cancels the timeout, so it cannot show a second failure after
                // this one.
                WAIT_CAPTURE_COMPLETE_TIMEOUT_TASK.cancel();
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e("ShootTask", "failed to shoot", e);
                // 8204: store full, 8217: device busy
                if (8204 == e.getStatus()) {
                    WAIT_CAPTURE_COMPLETE_TIMEOUT_TASK.cancel();
                    result = PtpipCommandResult.FAIL_STORE_FULL;
                } else if (8217 == e.getStatus()) {
                    WAIT_CAPTURE_COMPLETE_TIMEOUT_TASK.cancel();
                    result = PtpipCommandResult.FAIL_DEVICE_BUSY;
                } else {
                    WAIT_CAPTURE_COMPLETE_TIMEOUT_TASK.cancel();
                    result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            if (result == PtpipCommandResult.FAIL_CAMERA_DISCONNECTED) {
                GoogleAnalyticsTracking.track(getApplicationContext(),
                        GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_TAKE_PHOTO,
                        GoogleAnalyticsTracking.ERROR_WITH_CAMERA_DISCONNECTED);
                changePhaseTo(Phase.WAITING);
                showShootFailByDisconnectionDialog();
            } else if (result == PtpipCommandResult.FAIL_STORE_FULL) {
                GoogleAnalyticsTracking.track(getApplicationContext(),
                        GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_TAKE_PHOTO, GoogleAnalyticsTracking.ERROR_WITH_STORE_FULL);
                changePhaseTo(Phase.WAITING);
                insufficientCapacityToast.show();
            } else if (result == PtpipCommandResult.FAIL_DEVICE_BUSY) {
                GoogleAnalyticsTracking.track(getApplicationContext(),
                        GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_TAKE_PHOTO, GoogleAnalyticsTracking.ERROR_WITH_DEVICE_BUSY);
                changePhaseTo(Phase.WAITING);
                deviceBusyToast.show();
            } else if (result == PtpipCommandResult.SUCCESS) {
                GoogleAnalyticsTracking.track(getApplicationContext(),
                        GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_TAKE_PHOTO, GoogleAnalyticsTracking.LABEL_SUCCESS);
            }
        }

        /**
         * Timeout in milliseconds: 10 * 1000 = 10 000.
         */
        private static final int WAIT_CAPTURE_COMPLETE_TIMEOUT = 10 * 1000;

        /**
         * One instance per task, run on the Timer thread. It clears the static event listener,
         * then on the UI thread returns to WAITING and shows the disconnection dialog. The failure
         * paths and PostviewListener cancel it.
         */
        private final TimerTask WAIT_CAPTURE_COMPLETE_TIMEOUT_TASK = new TimerTask() {

            @Override
            public void run() {
                PtpipInitiator.setPtpipEventListener(null);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        changePhaseTo(Phase.WAITING);
                        showShootFailByDisconnectionDialog();
                    }
                });
            }
        };

		/**
		 * Records the handle of the most recently added object. It acts on capture complete only
		 * after an object was added, so a completion with no new object is ignored and the timeout
		 * stays armed.
		 */
		private class PostviewListener extends PtpipEventListener {
            private int latestCapturedObjectHandle;

            /**
             * Set by onObjectAdded and never cleared; it gates onCaptureComplete.
             */
            private boolean objectAdd = false;

            @Override
            public void onObjectAdded(int objectHandle) {
                objectAdd = true;
                latestCapturedObjectHandle = objectHandle;
            }

            /**
             * Cancels the timeout and clears the listener, then on the UI thread picks the next
             * step from the postview preference read at that moment: TRANSFERRING and a
             * TransferPostviewTask for the recorded handle, or straight back to WAITING.
             */
            @Override
            public void onCaptureComplete(int transactionId) {
                if (objectAdd) {
                    WAIT_CAPTURE_COMPLETE_TIMEOUT_TASK.cancel();
                    PtpipInitiator.setPtpipEventListener(null);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean isPostview = getSharedPreferences(
                                    SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).getBoolean(
                                    SHARED_PREFERENCE_KEY_POSTVIEW, true);
                            if (isPostview) {
                                changePhaseTo(Phase.TRANSFERRING);
                                new TransferPostviewTask(latestCapturedObjectHandle)
                                        .execute();
                            } else {
                                changePhaseTo(Phase.WAITING);
                            }
                        }

                    });
                }
            }
        }
    }

    /**
     * Reads the free image count from the storage whose id is parsed from a string resource. A
     * null result, caused by any camera or I/O error, counts as a lost connection: the toast is
     * shown and the activity finishes.
     */
    private class LoadFreeSpaceTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... param) {
            Integer integer = null;
            try {
                PtpipInitiator camera = new PtpipInitiator(
                        ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                StorageInfo storage = camera
                        .getStorageInfo(Integer
                                .valueOf(getString(R.string.theta_storage_id)));
                integer = storage.getFreeSpaceInImages();
            } catch (ThetaException e) {
                Log.e("LoadFreeSpaceTask", "failed to get storage info.", e);
            } catch (IOException e) {
                Log.e("LoadFreeSpaceTask", "failed to get storage info.", e);
            }
            return integer;
        }

        /**
         * A non-null count goes into the free_space view as a plain number.
         */
        @Override
        protected void onPostExecute(Integer freeSpace) {
            if (freeSpace != null) {
                TextView freeSpaceStatus = (TextView) findViewById(R.id.free_space);
                freeSpaceStatus.setText(String.valueOf(freeSpace));
            } else {
                failedToConnectToast.show();
                finish();
            }
        }
    }

    /**
     * Runs on every resume. If the camera reports still capture mode 3 (the mode
     * InitiateOpenCaptureTask sets) with capture status 1, it reinstalls the
     * OnTimeLapseFinishListener that onPause removed. Errors are only logged, which leaves the
     * listener unset.
     */
    class InitForTimelapsModeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... param) {
            try {
                PtpipInitiator camera = new PtpipInitiator(
                        ThetaApplication.getInstance().getSocketFactory(),
                        getResources().getString(R.string.theta_ip_address));
                if (camera.getStillCaptureMode() == 3
                        && camera.getCaptureStatus() == 1) {
                    PtpipInitiator.setPtpipEventListener(new OnTimeLapseFinishListener());
                }
            } catch (Resources.NotFoundException e) {
                Log.e("InitForTimelapsModeTask",
                        "not found R.string.theta_ip_address", e);
            } catch (IOException e) {
                Log.e("InitForTimelapsModeTask",
                        "failed camera connect", e);
            } catch (ThetaException e) {
                Log.e("InitForTimelapsModeTask",
                        "failed camera connect@" + e.getStatus(), e);
            }
            return null;

        }

    }

    /**
     * Syncs settings with the camera behind a progress dialog and reports how the UI should
     * continue. The firmware, idle-camera and capture-running cases are handled separately in
     * doInBackground.
     */
    private class SetCaptureSettingTask extends
            AsyncTask<Void, Void, PtpipCommandResult> {

        /**
         * Created again for each run in onPreExecute and shown under DIALOG_TAG_SIMPLE_PROGRESS.
         */
        private SimpleProgressDialogFragment simpleProgress;

        @Override
        protected void onPreExecute() {
            simpleProgress = new SimpleProgressDialogFragment();
            simpleProgress.show(CameraActivity.this.getFragmentManager(),
                    DIALOG_TAG_SIMPLE_PROGRESS);
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... param) {
            PtpipCommandResult result;

            try {
                PtpipInitiator camera = new PtpipInitiator(ThetaApplication
                        .getInstance().getSocketFactory(), getString(R.string.theta_ip_address));

                SharedPreferences sharedPreferences = getSharedPreferences(
                        SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

                // With a firmware update pending, the capture status is not checked; only
                // setCaptureModeToCamera runs, and it sends exposure alone.
                if (CameraActivity.this.needToFirmUpdate) {
                    setCaptureModeToCamera();
                    result = PtpipCommandResult.SUCCESS;
                } else if (camera.getCaptureStatus() == 0) {
                    // With no capture running (status 0), the stored timelapse count and interval
                    // go to the camera before the capture settings.
                    int timelapseNumber = sharedPreferences.getInt(
                            SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER, AppTimelapseNumber.DEFAULT_VALUE);
                    int timelapseInterval = sharedPreferences.getInt(
                            SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL, AppTimelapseInterval.DEFAULT_VALUE);

                    camera.setTimeLapseNumber(timelapseNumber);
                    camera.setTimeLapseInterval(timelapseInterval);
                    setCaptureModeToCamera();
                    result = PtpipCommandResult.SUCCESS;
                } else {
                    // With a capture running, nothing is sent. Instead the camera's timelapse
                    // count and interval are copied into preferences, so makeCameraView later
                    // shows the values of the running capture.
                    int timeLapseNumber = camera.getTimeLapseNumber();
                    int timeLapseInterval = camera.getTimeLapseInterval();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(
                            SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER,
                            timeLapseNumber);
                    editor.putInt(
                            SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL,
                            timeLapseInterval);
                    editor.commit();
                    // COMMAND_NOT_SENT leads onPostExecute to the CAPTURING_TIMELAPSE phase rather
                    // than WAITING.
                    result = PtpipCommandResult.COMMAND_NOT_SENT;
                }
            } catch (ThetaException e) {
                Log.e("SetCaptureSettingTask",
                        "failed to set capture setting.", e);
                result = 8217 == e.getStatus() ? PtpipCommandResult.FAIL_DEVICE_BUSY
                        : PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (IOException e) {
                Log.e("SetCaptureSettingTask",
                        "failed to set capture setting.", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            }

            return result;

        }

        @Override
        protected void onPostExecute(
                PtpipCommandResult setCameraSettingResult) {
            // Dismissal is skipped when the fragment has no dialog, and it allows state loss,
            // because this can run after the state is saved.
            if (simpleProgress != null && simpleProgress.getDialog() != null) {
                simpleProgress.dismissAllowingStateLoss();
            }
            // Disconnection finishes the activity. Device busy only warns and leaves the UI as it
            // was. SUCCESS rebuilds the pickers for a possibly new mode and returns to WAITING.
            switch (setCameraSettingResult) {
                case FAIL_CAMERA_DISCONNECTED:
                    failedToConnectToast.show();
                    finish();
                    break;
                case FAIL_DEVICE_BUSY:
                    failedToCameraSettingToast.show();
                    break;
                case SUCCESS:
                    loadCaptureModeSettingsToUi();
                    changePhaseTo(Phase.WAITING);
                    break;
                case COMMAND_NOT_SENT:
                    changePhaseTo(Phase.CAPTURING_TIMELAPSE);
                    break;
                default:
                    break;
            }
            // Runs for every result, undoing the disable in onResume.
            btnShutter.setEnabled(true);
        }

    }

    /**
     * Saves currentISOSpeed, then sends it. On device busy the previous value is restored: the key
     * is rewritten, or removed if it was absent, currentISOSpeed is reset and the picker scrolls
     * back. Disconnection finishes the activity.
     */
    private class SetISOSpeedTask extends
            AsyncTask<Void, Void, PtpipCommandResult> {

        AppIsoSpeed previousIsoSpeed;

        public SetISOSpeedTask() {
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {

            PtpipCommandResult result;

            try {

                // The old value is captured before the commit below, which overwrites the only
                // stored copy. null marks a key that was absent.
                if (!pref.contains(SHARED_PREFERENCE_KEY_ISOSPEED)) {
                    previousIsoSpeed = null;
                } else {
                    int isoSpeedValue = pref.getInt(
                            SHARED_PREFERENCE_KEY_ISOSPEED, AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed().getValue());
                    previousIsoSpeed = AppIsoSpeed
                            .getFromValue((short) isoSpeedValue);
                }

                // The preference is committed before the camera call, which is why the busy path
                // has to undo it.
                SharedPreferences.Editor edit = pref.edit();
                edit.putInt(SHARED_PREFERENCE_KEY_ISOSPEED, currentISOSpeed.getValue());
                edit.commit();

                PtpipInitiator camera = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(), getResources().getString(R.string.theta_ip_address));

                camera.setISOSpeed(currentISOSpeed);

                result = PtpipCommandResult.SUCCESS;
            } catch (IOException e) {
                Log.e("SetISOSpeedTask", "failed to set ISO speed.", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e("SetISOSpeedTask", "failed to set ISO speed.", e);
                result = 8217 == e.getStatus() ? PtpipCommandResult.FAIL_DEVICE_BUSY
                        : PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return result;
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            switch (result) {
                case FAIL_CAMERA_DISCONNECTED:
                    failedToConnectToast.show();
                    finish();
                    break;
                case FAIL_DEVICE_BUSY:
                    failedToCameraSettingToast.show();
                    SharedPreferences.Editor edit = pref.edit();
                    // When nothing was stored before the failed change, the default ISO becomes
                    // current and the picker is aimed at the element whose text is that value in
                    // decimal.
                    if (previousIsoSpeed == null) {
                        edit.remove(SHARED_PREFERENCE_KEY_ISOSPEED);
                        currentISOSpeed = AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed();
                        int elementIndex = isoSettingScrollView.getElementIndex(isoLayout, Integer.toString(AppIsoSpeed.DEFAULT_ISO_SPEED.getIsoSpeed().getValue()));
                        isoSettingScrollView.smoothScrollTo(elementIndex, isoLayout);
                    } else {
                        edit.putInt(SHARED_PREFERENCE_KEY_ISOSPEED, previousIsoSpeed.getIsoSpeed().getValue());
                        currentISOSpeed = previousIsoSpeed.getIsoSpeed();
                        int elementIndex = isoSettingScrollView.getElementIndex(isoLayout, Integer.toString(previousIsoSpeed.getIsoSpeed().getValue()));
                        isoSettingScrollView.smoothScrollTo(elementIndex, isoLayout);
                    }
                    edit.commit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Follows the same save, send and roll-back pattern as SetISOSpeedTask. The preference here is
     * a long, and the picker element is found by the speed's resource name.
     */
    private class SetShutterSpeedTask extends
            AsyncTask<Void, Void, PtpipCommandResult> {

        AppShutterSpeed previousShutterSpeed;

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {

            PtpipCommandResult result;
            try {

                // A null previous value makes the rollback remove the key rather than write the
                // default into it.
                if (!pref.contains(SHARED_PREFERENCE_KEY_SHUTTERSPEED)) {
                    previousShutterSpeed = null;
                } else {
                    long shutterSpeedValue = pref.getLong(
                            SHARED_PREFERENCE_KEY_SHUTTERSPEED,
                            AppShutterSpeed.DEFAULT_SHUTTER_SPEED
                                    .getShutterSpeed().getValue());
                    previousShutterSpeed = AppShutterSpeed
                            .getFromValue(shutterSpeedValue);
                }

                // Committed before the camera call, so the busy branch has to restore it.
                SharedPreferences.Editor edit = pref.edit();
                edit.putLong(SHARED_PREFERENCE_KEY_SHUTTERSPEED,
                        currentShutterSpeed.getValue());
                edit.commit();
                PtpipInitiator camera = new PtpipInitiator(
                        ThetaApplication.getInstance().getSocketFactory(),
                        getResources().getString(R.string.theta_ip_address));
                camera.setShutterSpeed(currentShutterSpeed);

                result = PtpipCommandResult.SUCCESS;
            } catch (IOException e) {
                Log.e("SetShutterSpeedTask", "failed to set shutter speed.", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e("SetShutterSpeedTask", "failed to set shutter speed.", e);
                result = 8217 == e.getStatus() ? PtpipCommandResult.FAIL_DEVICE_BUSY
                        : PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return result;
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            switch (result) {
                case FAIL_CAMERA_DISCONNECTED:
                    failedToConnectToast.show();
                    finish();
                    break;
                case FAIL_DEVICE_BUSY:
                    failedToCameraSettingToast.show();
                    SharedPreferences.Editor edit = pref.edit();
                    // Without a previous value, the default speed becomes current and the picker
                    // scrolls to its name.
                    if (previousShutterSpeed == null) {
                        edit.remove(SHARED_PREFERENCE_KEY_SHUTTERSPEED);
                        currentShutterSpeed = AppShutterSpeed.DEFAULT_SHUTTER_SPEED
                                .getShutterSpeed();
                        int elementIndex = shutterSpeedScrollView
                                .getElementIndex(
                                        shutterSpeedLayout,
                                        getString(AppShutterSpeed.DEFAULT_SHUTTER_SPEED
                                                .getNameStringResourceId()));
                        shutterSpeedScrollView.smoothScrollTo(elementIndex,
                                shutterSpeedLayout);
                    } else {
                        edit.putLong(SHARED_PREFERENCE_KEY_SHUTTERSPEED,
                                previousShutterSpeed.getShutterSpeed()
                                        .getValue());
                        currentShutterSpeed = previousShutterSpeed
                                .getShutterSpeed();
                        int elementIndex = shutterSpeedScrollView
                                .getElementIndex(shutterSpeedLayout,
                                        getString(previousShutterSpeed
                                                .getNameStringResourceId()));
                        shutterSpeedScrollView.smoothScrollTo(elementIndex,
                                shutterSpeedLayout);
                    }
                    edit.commit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same save, send and roll-back pattern for white balance. The rollback also resets the name
     * label under the picker.
     */
    private class SetWhiteBalanceTask extends
            AsyncTask<Void, Void, PtpipCommandResult> {

        AppWhiteBalance previousWhiteBalance;

        public SetWhiteBalanceTask() {
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {

            PtpipCommandResult result;
            try {
                // null marks an absent key; the stored int is narrowed to short for the lookup.
                if (!pref.contains(SHARED_PREFERENCE_KEY_WHITEBALANCE)) {
                    previousWhiteBalance = null;
                } else {
                    int whiteBalanceValue = pref.getInt(
                            SHARED_PREFERENCE_KEY_WHITEBALANCE,
                            AppWhiteBalance.DEFAULT_WHITE_BALANCE
                                    .getWhiteBalance().getValue());
                    previousWhiteBalance = AppWhiteBalance
                            .getFromValue((short) whiteBalanceValue);
                }

                SharedPreferences.Editor edit = pref.edit();
                edit.putInt(SHARED_PREFERENCE_KEY_WHITEBALANCE, currentWhiteBalance.getValue());
                edit.commit();

                PtpipInitiator camera = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(), getResources().getString(R.string.theta_ip_address));
                // Any ThetaException other than status 8217 is reported as a lost connection.
                camera.setWhiteBalance(currentWhiteBalance);
                result = PtpipCommandResult.SUCCESS;
            } catch (IOException e) {
                Log.e("SetWhiteBalanceTask", "failed to set white balance.", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e("SetWhiteBalanceTask", "failed to set white balance.", e);
                result = 8217 == e.getStatus() ? PtpipCommandResult.FAIL_DEVICE_BUSY
                        : PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return result;
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            switch (result) {
                case FAIL_CAMERA_DISCONNECTED:
                    failedToConnectToast.show();
                    finish();
                    break;
                case FAIL_DEVICE_BUSY:
                    failedToCameraSettingToast.show();
                    SharedPreferences.Editor edit = pref.edit();
                    // The busy rollback restores the preference, currentWhiteBalance, the scroll
                    // position and the label together, so they stay consistent.
                    if (previousWhiteBalance == null) {
                        edit.remove(SHARED_PREFERENCE_KEY_WHITEBALANCE);
                        currentWhiteBalance = AppWhiteBalance.DEFAULT_WHITE_BALANCE.getWhiteBalance();
                        int elementIndex = whiteBalanceScrollView.getElementIndex(whiteBalanceLayout, getString(AppWhiteBalance.DEFAULT_WHITE_BALANCE.getNameStringResourceId()));
                        whiteBalanceScrollView.smoothScrollTo(elementIndex, whiteBalanceLayout);
                        whiteBalanceValueTextView.setText(getString(AppWhiteBalance.DEFAULT_WHITE_BALANCE.getNameStringResourceId()));
                    } else {
                        edit.putInt(SHARED_PREFERENCE_KEY_WHITEBALANCE, previousWhiteBalance.getWhiteBalance().getValue());
                        currentWhiteBalance = previousWhiteBalance.getWhiteBalance();
                        int elementIndex = whiteBalanceScrollView.getElementIndex(whiteBalanceLayout, getString(previousWhiteBalance.getNameStringResourceId()));
                        whiteBalanceScrollView.smoothScrollTo(elementIndex, whiteBalanceLayout);
                        whiteBalanceValueTextView.setText(getString(previousWhiteBalance.getNameStringResourceId()));
                    }
                    edit.commit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same pattern for exposure compensation. The rollback moves the seek bar with setProgress,
     * which re-runs onProgressChanged but not onStopTrackingTouch, so it does not queue another
     * task.
     */
    private class SetExposureTask extends
            AsyncTask<Void, Void, PtpipCommandResult> {
        AppExposure previousExposure;

        public SetExposureTask() {
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {
            PtpipCommandResult result;
            try {
                // null marks an absent key, so a busy rollback removes the key and restores
                // DEFAULT_EXPOSURE.
                if (!pref.contains(SHARED_PREFERENCE_KEY_EXPOSURE)) {
                    previousExposure = null;
                } else {
                    int exposureValue = pref.getInt(
                            SHARED_PREFERENCE_KEY_EXPOSURE,
                            AppExposure.DEFAULT_EXPOSURE.getValue());
                    previousExposure = AppExposure
                            .getFromValue((short) exposureValue);
                }
                SharedPreferences.Editor edit = pref.edit();
                edit.putInt(SHARED_PREFERENCE_KEY_EXPOSURE,
                        currentExposure.getValue());
                edit.commit();

                PtpipInitiator camera = new PtpipInitiator(
                        ThetaApplication.getInstance().getSocketFactory(),
                        getResources().getString(R.string.theta_ip_address));
                // Sends the AppExposure value directly, the same value stored in the preference.
                camera.setExposureCompensation(currentExposure.getValue());
                result = PtpipCommandResult.SUCCESS;
            } catch (IOException e) {
                Log.e("SetExposureTask", "failed to set exposure.", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e("SetExposureTask", "failed to set exposure.", e);
                result = 8217 == e.getStatus() ? PtpipCommandResult.FAIL_DEVICE_BUSY
                        : PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return result;
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            switch (result) {
                case FAIL_CAMERA_DISCONNECTED:
                    failedToConnectToast.show();
                    finish();
                    break;
                case FAIL_DEVICE_BUSY:
                    failedToCameraSettingToast.show();
                    SharedPreferences.Editor edit = pref.edit();
                    if (this.previousExposure == null) {
                        edit.remove(SHARED_PREFERENCE_KEY_EXPOSURE);
                        currentExposure = AppExposure.DEFAULT_EXPOSURE;
                        // The step's id indexes exposureScales, placing the bar on the restored
                        // step.
                        exposureSeekBar
                                .setProgress(exposureScales[AppExposure.DEFAULT_EXPOSURE
                                        .getId()]);
                    } else {
                        edit.putInt(SHARED_PREFERENCE_KEY_EXPOSURE, previousExposure.getValue());
                        currentExposure = previousExposure;
                        exposureSeekBar.setProgress(exposureScales[previousExposure.getId()]);
                    }
                    edit.commit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts an open-ended capture. Errors return to WAITING, reported by status: 8204 as full
     * storage, 8217 as device busy, anything else as a lost connection.
     */
    private class InitiateOpenCaptureTask extends AsyncTask<Void, Integer, PtpipCommandResult> {

        /**
         * The phase changes before the command, so the controls dim and the shutter becomes the
         * stop button at once.
         */
        @Override
        protected void onPreExecute() {
            changePhaseTo(Phase.CAPTURING_TIMELAPSE);
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {
            PtpipCommandResult result;
            try {
                PtpipInitiator camera = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getResources().getString(R.string.theta_ip_address));

                // Still capture mode 3 is set first; InitForTimelapsModeTask later checks for this
                // value to tell whether to reinstall the end listener.
                camera.setStillCaptureMode((short) 3);
                camera.initiateOpenCapture();

                // The end listener is installed only after open capture has started successfully,
                // so a failed start leaves no listener behind.
                PtpipInitiator.setPtpipEventListener(new OnTimeLapseFinishListener());
                result = PtpipCommandResult.SUCCESS;
            } catch (IOException e) {
                Log.e("InitiateOpenCaptureTask", "failed to shoot", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            } catch (ThetaException e) {
                Log.e("InitiateOpenCaptureTask", "failed to shoot", e);
                result = 8204 == e.getStatus() ? PtpipCommandResult.FAIL_STORE_FULL
                        : e.getStatus() == 8217 ? PtpipCommandResult.FAIL_DEVICE_BUSY
                        : PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;

            }
            return result;
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            if (result == PtpipCommandResult.FAIL_CAMERA_DISCONNECTED) {
                GoogleAnalyticsTracking.track(getApplicationContext(),
                        GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_TAKE_PHOTO_TIMELAPSE,
                        GoogleAnalyticsTracking.ERROR_WITH_CAMERA_DISCONNECTED);
                changePhaseTo(Phase.WAITING);
                showShootFailByDisconnectionDialog();
            } else if (result == PtpipCommandResult.FAIL_STORE_FULL) {
                GoogleAnalyticsTracking.track(getApplicationContext(),
                        GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_TAKE_PHOTO_TIMELAPSE,
                        GoogleAnalyticsTracking.ERROR_WITH_STORE_FULL);
                changePhaseTo(Phase.WAITING);
                insufficientCapacityToast.show();
            } else if (result == PtpipCommandResult.FAIL_DEVICE_BUSY) {
                GoogleAnalyticsTracking.track(getApplicationContext(),
                        GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_TAKE_PHOTO_TIMELAPSE,
                        GoogleAnalyticsTracking.ERROR_WITH_DEVICE_BUSY);
                changePhaseTo(Phase.WAITING);
                deviceBusyToast.show();
            } else if (result == PtpipCommandResult.SUCCESS) {
                GoogleAnalyticsTracking.track(getApplicationContext(),
                        GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_TAKE_PHOTO_TIMELAPSE, GoogleAnalyticsTracking.LABEL_SUCCESS);
                // Success leaves the phase at CAPTURING_TIMELAPSE and shows the start toast.
                // OnTimeLapseFinishListener or the terminate dialog later returns the UI to
                // WAITING.
                startTimeLapseToast.show();
            }
        }

    }

}
