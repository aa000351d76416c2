/*
 * Builds the settings top screen of an app that talks to a camera over Wi-Fi through PTP/IP, and
 * pushes the user's choices back to the camera or into shared preferences. drawList decides
 * whether the camera is reachable: if so, two background tasks read the sleep delay and shutter
 * volume into static fields and each then calls drawView; if not, drawView runs at once and hides
 * the camera-only rows. Dialogs nested here read those static values and start SetSleepTask or
 * SetShutterVolumeTask on the host activity, and these tasks write the camera and patch one row's
 * text on success. Actions that need a different network first store a
 * ProcessAfterNetworkSwitching value, then ask for the switch; processAfterNetworkSwitching()
 * later dispatches on that value and clears it.
 */
package cn.jalnevo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalnevo.camera.settingvalue.AppShutterVolume;
import cn.jalnevo.entity.FirmVersion;
import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.eventlistener.OnOverScrollRefreshListener;
import cn.jalnevo.util.WifiController;
import cn.jalnevo.view.OverScrollableScrollView;
import cn.jalnevo.view.SimpleProgressDialogFragment;
import cn.jalnevo.view.ThetaDialogFragment;

import com.theta.lib.PtpipInitiator;
import com.theta.lib.ThetaException;
import com.theta.lib.ptpip.connector.PtpipConnector;
import com.theta.lib.ptpip.entity.DeviceInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * <PRE>
 * 設定-TOP画面のアクティビティ
 * </PRE>
 * 
 */
public class SettingTopActivity extends SettingTabBaseActivity {

    /** ACTIVITY_PATH */
    public static final String ACTIVITY_PATH = "setting/top";
    
    /** 現在のスリープの設定値 */
    private static int currentSleepSecond;
    /** 現在のシャッター音量の設定値 */
    private static int currentShutterVolume;
    
    /**
     * Built in makeToast and shown by StartChangeWifiPasswordTask when the camera answers but its
     * firmware cannot change the Wi-Fi password.
     */
    private Toast needToFirmUpdateToChangeWifiPasswordToast;
    
    /**
     * ネットワーク切替後の処理種別を表す定数.
     * <p>
     * ネットワークの切替処理後、このフラグによって処理を分岐する.
     * </p>
     */
    private static enum ProcessAfterNetworkSwitching {
        /**
         * The handler processAfterNetworkSwitching acts on TO_PTP_SESSION, TO_NEWS and TO_MANUAL;
         * any other value reaches its default branch, where the field is only cleared.
         */
        TO_PTP_SESSION,
        TO_LOGIN,
        TO_TWITTER_LOGIN,
        TO_FACEBOOK_LOGIN,
        TO_NEWS,
        TO_MANUAL,
    }
    /** ネットワーク切替後処理種別 */
    private ProcessAfterNetworkSwitching processAfterNetworkSwitching;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so its views already exist while the base
        // class's onCreate runs.
        setContentView(R.layout.activity_setting_top);
        
        super.onCreate(savedInstanceState);
        
        // First fill of the list; with a connected camera the rows appear only after the
        // background reads finish.
        drawList();

        // Pull-to-refresh on the scroll view re-establishes the camera connection.
        OverScrollableScrollView scrollView = (OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview);
        scrollView.setOnOverScrollRefreshListener(new OnOverScrollRefreshListener() {
            @Override
            public void onRefresh() {
                // When the phone is not on the camera's network, the refresh is deferred: the flag
                // makes processAfterNetworkSwitching call callCameraConnectionTask(false) once the
                // user has switched, while on the camera network it calls
                // callCameraConnectionTask(true) directly.
                if (!WifiController.isConnectedToReceptor(SettingTopActivity.this)) {
                    processAfterNetworkSwitching = ProcessAfterNetworkSwitching.TO_PTP_SESSION;
                    switchNetworkToCamera(R.string.text_choose_network_to_theta);
                }
                else {
                    callCameraConnectionTask(true);
                }
            }
        });
    }

    @Override
    protected void drawList() {
        // Decides between fetching live camera values first or drawing at once with the camera
        // rows hidden.
        boolean cameraIsConnected = checkCameraIsConnected();

        // get sleep setting and draw sleep and auto poweroff
        // when camera is connected
        if (cameraIsConnected) {
            // Both tasks run independently and each calls drawView when done, so the list is drawn
            // twice and the order is not fixed; for example if the sleep read returns first, the
            // first draw shows the new sleep value with the previous static volume, and the second
            // draw corrects it.
            new GetSleepTask().execute();
            new GetVolumeTask().execute();
        }
        else {
            // No camera: draw right away; drawView hides the sleep, volume, version and password
            // rows itself.
            drawView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
      // Only the first entry of the result is checked; on a grant of fine location the GPS setting
      // is switched on, which completes a request made from the GPS row when enabling without
      // permission, and on denial the stored setting stays as it was.
      if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {
        if (permissions.length > 0 && grantResults.length > 0
            && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setGpsStatus(true);
        }
      }
      // The base class still gets every result, including this request code.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Rebuilds every row from current state: preferences, the Wi-Fi SSID, the connection check and
     * the static sleep and volume values. It can run several times per visit, after each camera
     * read, after logout and after dialog choices.
     */
    protected void drawView() {    	
    	// お知らせ
        OnClickListener newsOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // WifiがTHETAに接続されているかチェック
                if (WifiController.isNeedToSwitchGeneralNetwork(getApplicationContext())) {
                    // 切替が必要な場合
                    processAfterNetworkSwitching = ProcessAfterNetworkSwitching.TO_NEWS;
                    // The flag is stored before the switch request so that
                    // processAfterNetworkSwitching can open the news screen once the general
                    // network is up.
                    switchNetworkToGeneralNetwork(R.string.text_choose_network_to_get_news);
                }
                else {
                    // 切替が不要な場合
                    NewsActivity.startView(SettingTopActivity.this);
                }
            }
        };
        makeSettingRow(R.id.setting_row_news, getString(R.string.title_news), null, newsOnClickListener, null,
                SettingRowStatus.CHECKBOX_INVISIBLE);
        
        // Wi-Fi Status
        String ssid = WifiController.getSSID(wifiManager);
        // A null SSID means no Wi-Fi network is reported, so the disconnected text is shown
        // instead.
        if (ssid == null) {
            ssid = getString(R.string.text_wifi_status_disconnected);
        }
        makeSettingRow(R.id.setting_row_wifi, getString(R.string.text_wifi_status), ssid, null, null,
                SettingRowStatus.CHECKBOX_INVISIBLE);

        // login status and login/logout button
        String buttonTitle;
        OnClickListener loginLogoutOnClickListener;
        if (isLoggedIn()) {
            buttonTitle = getString(R.string.title_logout);
            loginLogoutOnClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogoutDialog confirmDialog = new LogoutDialog();
                    confirmDialog.show(getFragmentManager(), null);
                }
            };
        }
        else {
            buttonTitle = getString(R.string.title_login);
            loginLogoutOnClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // network check
                    if (WifiController.isNeedToSwitchGeneralNetwork(getApplicationContext())) {
                        processAfterNetworkSwitching = ProcessAfterNetworkSwitching.TO_LOGIN;
                        switchNetworkToGeneralNetwork(R.string.text_choose_network_to_change);
                    }
                }
            };
        }

        // social media status
        SharedPreferences preference = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        String tenantName = preference.getString(SHARED_PREFERENCE_KEY_ACCOUNT_NAME, null);

        // connection status
        boolean cameraIsConnected = checkCameraIsConnected();
        String connectionStatus;
        // Connection status reflects checkCameraIsConnected at draw time only; it is updated by
        // the next redraw.
        if (cameraIsConnected) {
            connectionStatus = getString(R.string.text_connection_status_online);
        }
        else {
            connectionStatus = getString(R.string.text_connection_status_offline);
        }

        makeSettingRow(R.id.setting_row_connection_status, getString(R.string.text_connection_status), connectionStatus,
                null, null, SettingRowStatus.CHECKBOX_INVISIBLE);
        
        // The Wi-Fi password row exists only while connected; it is set to GONE otherwise so it
        // takes no space.
        LinearLayout changeWifiPasswordLayout = (LinearLayout) findViewById(R.id.setting_row_change_wifi_password);
        // 接続完了の場合のみWi-Fiパスワード変更を表示する.
        if(cameraIsConnected) {
            changeWifiPasswordLayout.setVisibility(View.VISIBLE);
            // The connection is checked again at click time because it may have dropped since the
            // list was drawn; if it has, a toast is shown and drawList redraws, which hides this
            // row.
            OnClickListener changeWifiPasswordOnClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 接続完了かつパスワード変更可能バージョンの場合のみ
                    // 変更画面へ遷移する.
                    if(checkCameraIsConnected()) {
                        // The firmware check talks to the camera, so it runs in a background task
                        // that decides afterwards between opening the change screen and showing
                        // the firmware toast.
                        new StartChangeWifiPasswordTask().execute();
                    }
                    else {
                        failedToConnectToast.show();
                        drawList();
                    }
                }
            };
            makeSettingRow(R.id.setting_row_change_wifi_password, getString(R.string.title_change_wifi_password),
                    null, changeWifiPasswordOnClickListener, null, SettingRowStatus.CHECKBOX_INVISIBLE);
        }
        else {
            changeWifiPasswordLayout.setVisibility(View.GONE);
        }
        
        // 画像転送設定
        preference = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        // False (copy) is the default when the key has never been written; true is shown as move.
        boolean isDeleteCameraPhoto = preference.getBoolean(SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO, false);
        String transferSetting;
        if (isDeleteCameraPhoto) {
            transferSetting = getString(R.string.text_move);
        }
        else {
            transferSetting = getString(R.string.text_copy);
        }
        OnClickListener settingTransferOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                TransferSettingDialog alertDialog = new TransferSettingDialog();
                alertDialog.showAllowingStateLoss(getFragmentManager());
            }
        };
        makeSettingRow(R.id.setting_row_transfer_way, getString(R.string.text_transfer_setting), transferSetting,
                settingTransferOnClickListener, null, SettingRowStatus.CHECKBOX_INVISIBLE);
        
        // GPS情報の有効と無効
        Editor editor = preference.edit();
        // GPS defaults to enabled when the key is absent, and the row's checkbox mirrors the
        // stored value.
        boolean gpsStatus = preference.getBoolean(SHARED_PREFERENCE_KEY_GPS, true);
        SettingRowStatus status;
        if (gpsStatus) {
            status = SettingRowStatus.CHECKBOX_VISIBLE_CHECKED;
        } else {
            status = SettingRowStatus.CHECKBOX_VISIBLE_UNCHECKED;
        }
        OnClickListener gpsOnClickListener = new OnClickListener() {
          @Override
          public void onClick(View v) {
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.setting_list_switch);
            // The checkbox has not been toggled yet when the click arrives, so the wanted new
            // state is the inverse of what it shows: a checked box means the user is turning GPS
            // off.
            boolean isChanged = !checkBox.isChecked();
            // With location permission already granted, either direction is saved immediately.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
              // 許可済みの場合は設定を変更する.
              setGpsStatus(isChanged);
              return;
            }

            // Enabling without permission only requests it; the setting is saved later by
            // onRequestPermissionsResult if granted, so a denial leaves GPS off.
            if (isChanged) {
              // 有効化する場合は許可を求める.
              requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
              return;
            }

            // 無効化する場合は許可なしで設定を変更する.
            setGpsStatus(isChanged);
          }
        };
        makeSettingRow(R.id.setting_row_gps, getString(R.string.text_gps), null, gpsOnClickListener, null, status);
        
        // Sleep row, shown only with a connected camera; its text comes from currentSleepSecond,
        // which is 0 (shown as off) until a read succeeds.
        LinearLayout layoutSleepRow = (LinearLayout) findViewById(R.id.setting_row_sleep);
        if (cameraIsConnected) {
            layoutSleepRow.setVisibility(View.VISIBLE);
            
            // sleep setting status
            int minute = (int) TimeUnit.SECONDS.toMinutes(currentSleepSecond);
            String sleepStatus;
            // Seconds are truncated to whole minutes, e.g. 180 gives 3 followed by the minute
            // suffix, 0 gives the off text, and a value such as 90 would show as 1.
            if (minute == 0) {
                sleepStatus = getString(R.string.text_choice_off);
            }
            else {
                sleepStatus = Integer.toString(minute) + getString(R.string.text_sleep_minute);
            }
            OnClickListener sleepOnClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SleepDialog dialog =
                            SleepDialog.newInstance(R.string.title_sleep, currentSleepSecond, SettingTopActivity.this);
                    dialog.showAllowingStateLoss(getFragmentManager());
                }
            };
            makeSettingRow(R.id.setting_row_sleep, getString(R.string.title_sleep), sleepStatus, sleepOnClickListener,
                    null, SettingRowStatus.CHECKBOX_INVISIBLE);
        }
        else {
            layoutSleepRow.setVisibility(View.GONE);
        }

        LinearLayout layoutVolumeRow = (LinearLayout) findViewById(R.id.setting_row_volume);
        if (cameraIsConnected) {
            layoutVolumeRow.setVisibility(View.VISIBLE);

            // volume setting status
            AppShutterVolume appShutterVolume = AppShutterVolume.getFromValue(currentShutterVolume);
            // The raw camera volume is mapped through AppShutterVolume to its display text; the
            // dialog opened from this row uses the same static value to preselect its choice.
            String volumeStatus = appShutterVolume.toString(getApplicationContext());
            OnClickListener volumeOnClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShutterVolumeDialog dialog = ShutterVolumeDialog.newInstance(R.string.text_shutter_vol, currentShutterVolume,
                            SettingTopActivity.this);
                    dialog.showAllowingStateLoss(getFragmentManager());
                }
            };
            makeSettingRow(R.id.setting_row_volume, getString(R.string.text_shutter_vol), volumeStatus, volumeOnClickListener,
                    null, SettingRowStatus.CHECKBOX_INVISIBLE);
        }
        else {
            layoutVolumeRow.setVisibility(View.GONE);
        }
        
        // Camera information screen, reachable only while connected.
        LinearLayout cameraVersionLayout = (LinearLayout) findViewById(R.id.setting_row_camera_version);
        if (cameraIsConnected) {
            cameraVersionLayout.setVisibility(View.VISIBLE);
            // version
            OnClickListener cameraVersionOnClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceInfoActivity.startView(SettingTopActivity.this);
                }
            };
            makeSettingRow(R.id.setting_row_camera_version, getString(R.string.title_cam_info), null,
                    cameraVersionOnClickListener, null, SettingRowStatus.CHECKBOX_INVISIBLE);
        }
        else {
            cameraVersionLayout.setVisibility(View.GONE);
        }
        
        // version
        OnClickListener appVersionOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppInfoActivity.startView(SettingTopActivity.this);
            }
        };
        makeSettingRow(R.id.setting_row_app_version, getString(R.string.title_app_info), null,
                appVersionOnClickListener, null, SettingRowStatus.CHECKBOX_INVISIBLE);
        
        // manual
        OnClickListener manualOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // network check
                if (WifiController.isNeedToSwitchGeneralNetwork(getApplicationContext())) {
                    // The manual is a web page, so it is opened after the switch to a general
                    // network when the phone is on the camera's network.
                    processAfterNetworkSwitching = ProcessAfterNetworkSwitching.TO_MANUAL;
                    switchNetworkToGeneralNetwork(R.string.text_choose_network_to_change);
                }
                else {
                    // Already on a general network: open the manual URL in a viewer right away.
                    showOnlineManal();
                }
            }
        };
        makeSettingRow(R.id.setting_row_manual, getString(R.string.title_manual), null,
                manualOnClickListener, null, SettingRowStatus.CHECKBOX_INVISIBLE);

        // Called last, after all rows are built, so the scroll view's layout listeners see the
        // final content.
        updateOnScrollStoppedListener();
    }

    /**
     * Persists the GPS flag, syncs the checkbox in the GPS row, and when disabling also starts
     * ResetGpsPropertyTask if PtpipConnector reports a connection.
     */
    private void setGpsStatus(boolean isChanged) {
      // SharedPreferencesに設定を保存
      SharedPreferences preference = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
      Editor editor = preference.edit();
      editor.putBoolean(SHARED_PREFERENCE_KEY_GPS, isChanged);
      // commit writes synchronously, so the value is stored before the checkbox is changed.
      editor.commit();
      // 表示の切替
      LinearLayout layout = (LinearLayout) findViewById(R.id.setting_row_gps);
      CheckBox check = (CheckBox) layout.findViewById(R.id.setting_list_switch);
      check.setChecked(isChanged);
      // Only the disabling direction touches the camera; enabling just updates the preference.
      if (isChanged == false) {
          // GPS情報の無効化、カメラのGPS情報を削除する.
          if (PtpipConnector.isConnected()) {
              new ResetGpsPropertyTask().execute();
          }
      }
    }

    @Override
    @SuppressLint("ShowToast")
    protected void makeToast() {
        // The base toasts are created first; this one is built here and kept in a field, which is
        // why the lint check for toasts that are never shown is suppressed.
        super.makeToast();
        
        String message = getString(R.string.text_need_to_firmupdate_to_change_wifi_password);
        needToFirmUpdateToChangeWifiPasswordToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
    }

    /**
     * Clearing the stored access token makes isLoggedIn false, and drawView then rebuilds the rows
     * for the logged-out state.
     */
    private void logout() {
        saveAccessToken(null);
        drawView();
    }

    /**
     * SettingTopActivityを開始する.
     * 
     * @param activity 遷移前のアクティビティ
     */
    public static void startView(final Activity activity) {
        // When the app is not in the foreground, the start is kept in the shared static
        // onActivityStartListener instead of being run; calling that listener later starts the
        // screen from the given activity.
        if (isApplicationForeground(activity)) {
            startSettingTopView(activity);
        }
        else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startSettingTopView(activity);
                }
            };
        }
    }

    /**
     * SettingTopActivityを開始する.
     * 
     * @param activity 遷移前のアクティビティ
     */
    private static void startSettingTopView(Activity activity) {
        Intent intent = new Intent(activity, SettingTopActivity.class);
        // SINGLE_TOP together with CLEAR_TOP brings an existing instance of this screen back to
        // the top and finishes the activities above it, rather than stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected void processAfterNetworkSwitching() {
        // Dispatches on the value stored just before the network switch request; TO_PTP_SESSION
        // reconnects with the false argument, unlike the pull-to-refresh path.
        switch (processAfterNetworkSwitching) {
        case TO_PTP_SESSION:
            callCameraConnectionTask(false);
            break;
        case TO_NEWS:
            NewsActivity.startView(this);
            break;
        case TO_MANUAL:
            showOnlineManal();
            break;
        default:
            break;
        }
        // Cleared after dispatch so that the same action is not repeated.
        processAfterNetworkSwitching = null;
    }

    /** スリープ3分 */
    private static final int SLEEP_SHORT = 180;
    /** スリープ5分 */
    private static final int SLEEP_MEDIUM = 300;
    /** スリープ7分 */
    private static final int SLEEP_LONG = 420;
    /** スリープしない設定時の0値 */
    private static final int NO_SLEEP = 0;
    /** スリープより自動電源OFF設定を長くする時間（分単位）：5分 */
    private static final int AUTO_POWER_OFF_DELAY = 5;

    /**
     * 自動電源OFFまでの時間をセットするダイアログ.
     * 
     */
    public static class SleepDialog extends ThetaDialogFragment {

        /**
         * Bundle keys for the title resource id and the current sleep seconds, read back in
         * onCreateDialog.
         */
        private static final String TITLE = "TITLE";
        
        private static final String SLEEP = "SLEEP";

        /** manual sleep setting values */
        private static final short[] sleeps = {
            SLEEP_SHORT, SLEEP_MEDIUM, SLEEP_LONG, NO_SLEEP
        };

        /** text of sleep selection choice */
        private static final String[] text = new String[sleeps.length];

        /**
         * Stores the title and current value in the fragment arguments and fills the shared static
         * text array from the context, so newInstance must run before the dialog is shown for the
         * choices to have labels.
         */
        public static SleepDialog newInstance(int title, int current, Context context) {
            SleepDialog frag = new SleepDialog();
            Bundle args = new Bundle();
            args.putInt(TITLE, title);
            args.putInt(SLEEP, current);
            frag.setArguments(args);

            String minute = context.getString(R.string.text_sleep_minute);
            String off = context.getString(R.string.text_choice_off);
            // Each label is built from the matching sleeps entry: 180, 300 and 420 seconds become
            // 3, 5 and 7 followed by the minute suffix, and NO_SLEEP becomes the off text.
            for (int i = 0; i < sleeps.length; ++i) {
                if (sleeps[i] == NO_SLEEP) {
                    text[i] = off;
                }
                else {
                    text[i] = TimeUnit.SECONDS.toMinutes(sleeps[i]) + minute;
                }
            }
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt(TITLE);
            int currentSleep = getArguments().getInt(SLEEP);
            // The current value is looked up in sleeps; if it is not one of the four, the cursor
            // stays -1 and no choice is preselected, e.g. a camera value of 600 shows nothing
            // checked.
            int cursor = -1;
            for (int i = 0; i < sleeps.length; ++i) {
                if (sleeps[i] == currentSleep) {
                    cursor = i;
                }
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(title);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list order of text matches sleeps, so the clicked index selects the
                    // seconds directly.
                    short sleep = sleeps[which];
                    SettingTopActivity activity = (SettingTopActivity) getActivity();
                    // The host must be a SettingTopActivity, because SetSleepTask is an inner
                    // class created on that instance; the dialog closes at once while the task
                    // shows its own progress dialog.
                    activity.new SetSleepTask(sleep).execute();
                    dismissAllowingStateLoss();
                }
            };
            builder.setSingleChoiceItems(text, cursor, listener);
            AlertDialog dialog = builder.create();
            return dialog;
        }
        
    }

    /**
     * Confirms with a single button that only redraws the host's list; cancel does nothing.
     */
    public static class TwitterShareOffDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(R.string.text_share_status_clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SettingTopActivity settingTopActivity = (SettingTopActivity) getActivity();
                    settingTopActivity.drawView();
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing.
                }
            });

            AlertDialog dialog = builder.create();
            return dialog;
        }

    }

    /**
     * ログアウト確認ダイアログ.
     * 
     */
    @SuppressLint("ValidFragment")
    public class LogoutDialog extends ThetaDialogFragment {
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.text_logout_confirm_dialog);

            builder.setPositiveButton(R.string.title_logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Calls the enclosing activity's logout; this works because LogoutDialog is a
                    // non-static inner fragment, which is why the ValidFragment lint check is
                    // suppressed.
                    logout();
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing.
                }
            });

            AlertDialog dialog = builder.create();
            return dialog;
        }
    }
    
    /**
     * Reads the camera's sleep delay off the UI thread, then stores it and redraws on the UI
     * thread.
     */
    private class GetSleepTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            Integer sleepValue = null;
            try {
                // A new initiator is built per call from the app's socket factory and the camera
                // address held in a string resource.
                PtpipInitiator ptpipInitiator = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                sleepValue = ptpipInitiator.getSleepDelay();
            }
            catch (IOException e) {
                Log.e("GetSleepTask", "error occurred when get sleepValue", e);
            }
            catch (ThetaException e) {
                Log.e("GetSleepTask", "error occurred when get sleepValue", e);
            }
            return sleepValue;
        }

        @Override
        protected void onPostExecute(Integer sleepValue) {
            // On failure, null comes back: the previous static value is kept, a toast is shown,
            // and the list is still redrawn.
            if (sleepValue != null) {
                currentSleepSecond = sleepValue;
            }
            else {
                failedToConnectToast.show();
            }
            drawView();
        }
        
    }

    /**
     * Counterpart of GetSleepTask for the shutter volume, storing into currentShutterVolume with
     * the same failure handling.
     */
    private class GetVolumeTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            Integer volumeValue = null;
            try {
                PtpipInitiator ptpipInitiator = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                volumeValue = ptpipInitiator.getShutterVolume();
            }
            catch (IOException e) {
                Log.e("GetVolumeTask", "error occurred when get sleepValue", e);
            }
            catch (ThetaException e) {
                Log.e("GetVolumeTask", "error occurred when get sleepValue", e);
            }
            return volumeValue;
        }

        @Override
        protected void onPostExecute(Integer volumeValue) {
            // A null result means the read failed; the old volume stays and drawView still runs.
            if (volumeValue != null) {
                currentShutterVolume = volumeValue;
            }
            else {
                failedToConnectToast.show();
            }
            drawView();
        }

    }

    /**
     * Turns the sleep delay in seconds into an auto power off delay in minutes,
     * AUTO_POWER_OFF_DELAY later than sleep: 300 s gives 5 + 5 = 10, 420 s gives 12, and 0 (no
     * sleep) stays 0.
     */
    private int calcAutoPoweroff(int autoPoweroff) {
        int minute = (int) TimeUnit.SECONDS.toMinutes(autoPoweroff);
        // スリープが有効な場合はextende-off-delayをセットする.
        return (minute == 0 ? minute : minute + AUTO_POWER_OFF_DELAY);
    }

    /**
     * Writes a chosen sleep delay and the derived auto power off delay to the camera, showing a
     * progress dialog while it runs.
     */
    private class SetSleepTask extends AsyncTask<Void, Void, PtpipCommandResult> {

        /**
         * Kept as short because it comes straight from the SleepDialog table; it is copied into
         * the static field only on success.
         */
        private short sleepSecond;
        
        SimpleProgressDialogFragment dialog;

        public SetSleepTask(short sleepSecond) {
            super();
            this.sleepSecond = sleepSecond;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown on the UI thread before the background work starts and
            // dismissed in onPostExecute.
            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), DIALOG_TAG_SIMPLE_PROGRESS);
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {
            PtpipCommandResult result;
            try {
                PtpipInitiator ptpipInitiator = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                // Sleep is written first; if this throws, the auto power off write is not
                // attempted.
                ptpipInitiator.setSleepDelay(sleepSecond);
                
                // The same seconds value drives both settings, e.g. choosing 180 s sets sleep to
                // 180 and auto power off to 8 minutes.
                int autoPoweroff = calcAutoPoweroff(sleepSecond);
                
                ptpipInitiator.setAutoPowerOffDelay(autoPoweroff);
                
                result = PtpipCommandResult.SUCCESS;
            }
            catch (IOException e) {
                Log.e("SetSleepTask", "error occurred when set sleepValue", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            catch (ThetaException e) {
                Log.e("GetSleepTask", "error occurred when get sleepValue", e);
                // A ThetaException whose status equals 0x2019 becomes FAIL_DEVICE_BUSY; any other
                // status, and any IOException, counts as a lost camera.
                result = (e.getStatus() == 0x2019 ? PtpipCommandResult.FAIL_DEVICE_BUSY
                        : PtpipCommandResult.FAIL_CAMERA_DISCONNECTED);
            }
            return result;
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            // The dialog is dismissed only if it exists and still has a dialog, and without
            // requiring saved state so it can close after the activity has saved its state.
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }

            // Success updates the static value and rewrites only the sleep row's status text with
            // the same rules drawView uses; busy only shows a toast; any other result shows the
            // connection toast and redraws, which refetches or hides the camera rows.
            switch (result) {
            case SUCCESS:
                // Stored first so that a later SleepDialog preselects the new value.
                currentSleepSecond = sleepSecond;
                LinearLayout layout = (LinearLayout) findViewById(R.id.setting_row_sleep);
                TextView value = (TextView) layout.findViewById(R.id.setting_list_status);
                if(sleepSecond == 0) {
                    value.setText(R.string.text_choice_off);
                }
                else {
                    value.setText(TimeUnit.SECONDS.toMinutes(sleepSecond) + getString(R.string.text_sleep_minute));
                }
                break;
            case FAIL_DEVICE_BUSY:
                deviceBusyToast.show();
                break;
            default:
                failedToConnectToast.show();
                // drawList checks the connection again, so the rows reflect whether the camera is
                // still reachable.
                drawList();
                break;
            }
        }
    }
    
    /**
     * Writes the chosen shutter volume to the camera, with the same progress dialog and result
     * handling as SetSleepTask.
     */
    private class SetShutterVolumeTask extends AsyncTask<Void, Void, PtpipCommandResult> {

        private int volume;
        
        SimpleProgressDialogFragment dialog;

        public SetShutterVolumeTask(int volume) {
            super();
            this.volume = volume;
        }

        @Override
        protected void onPreExecute() {
            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), DIALOG_TAG_SIMPLE_PROGRESS);
        }

        @Override
        protected PtpipCommandResult doInBackground(Void... params) {
            PtpipCommandResult result;
            try {
                PtpipInitiator ptpipInitiator = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                        getString(R.string.theta_ip_address));
                // A single camera write; on success the value is trusted without reading it back.
                ptpipInitiator.setShutterVolume(volume);

                result = PtpipCommandResult.SUCCESS;
            }
            catch (IOException e) {
                Log.e("SetShutterVolumeTask", "error occurred when set sleepValue", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            catch (ThetaException e) {
                Log.e("GetShutterVolumeTask", "error occurred when get sleepValue", e);
                // Same mapping as SetSleepTask: status 0x2019 gives FAIL_DEVICE_BUSY and every
                // other failure gives FAIL_CAMERA_DISCONNECTED.
                result = (e.getStatus() == 0x2019 ? PtpipCommandResult.FAIL_DEVICE_BUSY
                        : PtpipCommandResult.FAIL_CAMERA_DISCONNECTED);
            }
            return result;
        }

        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }

            // Success patches the volume row's text and the static value; busy shows a toast;
            // other failures show the connection toast and redraw the list.
            switch (result) {
            case SUCCESS:
                currentShutterVolume = volume;
                LinearLayout layout = (LinearLayout) findViewById(R.id.setting_row_volume);
                TextView value = (TextView) layout.findViewById(R.id.setting_list_status);
                // The display text is derived through AppShutterVolume exactly as drawView does,
                // so the row reads the same as after a full redraw.
                AppShutterVolume appShutterVolume = AppShutterVolume.getFromValue(volume);
                value.setText(appShutterVolume.toString(getApplicationContext()));
                break;
            case FAIL_DEVICE_BUSY:
                deviceBusyToast.show();
                break;
            default:
                failedToConnectToast.show();
                drawList();
                break;
            }
        }
    }

    /**
     * シャッター音量をセットするダイアログ.
     * 
     */
    public static class ShutterVolumeDialog extends ThetaDialogFragment {

        private static final String TITLE = "TITLE";
        
        private static final String VOLUME = "VOLUME";

        /** text of shutter volume selection choice */
        private static final String[] text = new String[AppShutterVolume.values().length];

        /**
         * Stores title and raw volume in the arguments and fills the static label array, indexed
         * by enum ordinal, from the context.
         */
        public static ShutterVolumeDialog newInstance(int title, int volume, Context context) {
            ShutterVolumeDialog frag = new ShutterVolumeDialog();
            Bundle args = new Bundle();
            args.putInt(TITLE, title);
            args.putInt(VOLUME, volume);
            frag.setArguments(args);
            
            // Labels are placed at each constant's ordinal, so list position and enum order always
            // match.
            for(AppShutterVolume key : AppShutterVolume.values()) {
                text[key.ordinal()] = key.toString(context);
            }
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt(TITLE);
            int volume = getArguments().getInt(VOLUME);
            // The raw volume is mapped to its enum constant and that constant's ordinal becomes
            // the preselected position.
            int cursor = AppShutterVolume.getFromValue(volume).ordinal();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(title);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The clicked position is the enum ordinal, which gives back the raw volume
                    // value sent to the camera.
                    int volume = AppShutterVolume.values()[which].getShutterVolume();
                    SettingTopActivity activity = (SettingTopActivity) getActivity();
                    activity.new SetShutterVolumeTask(volume).execute();
                    dismissAllowingStateLoss();
                }
            };
            builder.setSingleChoiceItems(text, cursor, listener);
            AlertDialog dialog = builder.create();
            return dialog;
        }
        
    }

    /**
     * The URL is the concatenation of three string resources, protocol, host and manual path,
     * opened with ACTION_VIEW by whatever app handles it.
     */
    private void showOnlineManal() {
        Intent intent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.server_protocol)
                        + getString(R.string.server_webhost) + getString(R.string.uri_theta_manual)));
        startActivity(intent);
    }

    /**
     * 画像転送設定ダイアログ.
     * 
     */
    public static class TransferSettingDialog extends ThetaDialogFragment {
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The editor is created once here and used by the click listener when the choice is
            // made.
            SharedPreferences preference = getActivity().getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            final Editor editor = preference.edit();
            
            final boolean currentDeleteCameraPhoto = preference.getBoolean(
            		SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO, false);
            // Index 0 is copy (delete flag false) and index 1 is move (delete flag true), matching
            // the order of selectArray.
            int chosenRadioIndex = currentDeleteCameraPhoto ? 1 : 0;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            String[] selectArray = { getString(R.string.text_copy), getString(R.string.text_move), };
            
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both valid choices commit synchronously before closing, so the redraw in
                    // closeDialog reads the new value.
                    switch(which) {
                    case 0:
                        // コピーを選択
                        editor.putBoolean(SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO, false);
                        editor.commit();
                        closeDialog();
                        break;
                    case 1:
                        // 移動を選択
                        editor.putBoolean(SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO, true);
                        editor.commit();
                        closeDialog();
                        break;
                    default:
                        break;
                    }
                }
            };
            
            builder.setIcon(R.drawable.ic_launcher).setTitle(R.string.text_transfer_setting)
                .setSingleChoiceItems(selectArray, chosenRadioIndex, onClickListener);
            
            AlertDialog alertDialog = builder.create();
            return alertDialog;
        }
        
        /**
         * Dismisses first and then asks the host to redraw so the transfer row shows the choice
         * just saved.
         */
        private void closeDialog() {
            dismissAllowingStateLoss();
            SettingTopActivity settingTopActivity = (SettingTopActivity) getActivity();
            settingTopActivity.drawList();
        }
    }

    /**
     * Checks in the background whether the connected camera's firmware allows changing the Wi-Fi
     * password, then opens the change screen or shows the firmware update toast.
     */
    private class StartChangeWifiPasswordTask extends AsyncTask<Void, Void, PtpipCommandResult> {

        /**
         * Set in doInBackground and read in onPostExecute; it stays false on any failure.
         */
        private boolean canChangeWifiPassword = false;
        
        @Override
        protected PtpipCommandResult doInBackground(Void... params) {
            PtpipCommandResult result;
            try {
                // Any of the three exceptions, from the camera read or from FirmVersion, is
                // reported as a disconnected camera.
                canChangeWifiPassword = canChangeWifiPassword();
                result = PtpipCommandResult.SUCCESS;
            }
            catch (IOException e) {
                Log.e("SettingTopActivity", "failed to check firm version", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            catch (ThetaException e) {
                Log.e("SettingTopActivity", "failed to check firm version", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            catch (ThetaApplicationException e) {
                Log.e("SettingTopActivity", "failed to check firm version", e);
                result = PtpipCommandResult.FAIL_CAMERA_DISCONNECTED;
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(PtpipCommandResult result) {
            // Only SUCCESS and FAIL_CAMERA_DISCONNECTED are produced by doInBackground here, and
            // each has its own case.
            switch(result) {
            case SUCCESS:
                if(canChangeWifiPassword) {
                    ChangeWifiPasswordActivity.startView(SettingTopActivity.this);
                }
                else {
                    needToFirmUpdateToChangeWifiPasswordToast.show();
                }
                break;
            case FAIL_CAMERA_DISCONNECTED:
                failedToConnectToast.show();
                break;
            // No action for other results.
            default:
                break;
            }
        }
    }

    /**
     * Reads the device info from the camera and lets FirmVersion decide from the model and
     * firmware version strings; it performs network I/O, and in this class it is called only from
     * StartChangeWifiPasswordTask.doInBackground.
     */
    protected boolean canChangeWifiPassword() throws IOException, ThetaException, ThetaApplicationException {
        PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(),
                getString(R.string.theta_ip_address));
        DeviceInfo deviceInfo = ptp.getDeviceInfo();
        String model = deviceInfo.getModel();
        String firmVersion = deviceInfo.getDeviceVersion();
        FirmVersion version = new FirmVersion(model, firmVersion);
        return version.canChangeWifiPassword();
    }

    /**
     * Re-registers the scroll view's layout listeners on itself and its child after the rows have
     * been rebuilt.
     */
    private void updateOnScrollStoppedListener() {
        OverScrollableScrollView scrollView = (OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview);
        scrollView.setGlobalLayoutListener();
        scrollView.setChildGlobalLayoutListener();
    }
}
