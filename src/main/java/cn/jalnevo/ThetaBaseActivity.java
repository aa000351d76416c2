/*
 * Serves as the shared base for the app's screens: it wires the three tab buttons, keeps
 * locale-dependent toasts, and on each resume checks the camera link over Wi-Fi and polls the news
 * feed at most hourly. Camera work runs through PtpipInitiator on background AsyncTasks:
 * CameraConnectionTask sets the camera clock and records a success flag in SharedPreferences,
 * which switchNetworkToCamera reads before offering saved camera networks. Network switching flows
 * from ShowConfiguredNetworkListTask to NetworkListDialog to SwitchNetworkTask, which calls back
 * into drawList and processAfterNetworkSwitching, empty hooks for subclasses. Static fields such
 * as onActivityStartListener and notification are shared by all instances, and the key constants
 * name entries in one preferences file.
 */
package cn.jalnevo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalnevo.api.ThetaApiConnector;
import cn.jalnevo.api.ThetaApiException;
import cn.jalnevo.api.entity.AccessToken;
import cn.jalnevo.entity.FirmVersion;
import cn.jalnevo.entity.News;
import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.service.LittlePlanet;
import cn.jalnevo.util.RSSUtil;
import cn.jalnevo.util.WifiController;
import cn.jalnevo.view.SimpleProgressDialogFragment;
import cn.jalnevo.view.ThetaDialogFragment;

import com.google.analytics.tracking.android.EasyTracker;
import com.theta.lib.PtpipInitiator;
import com.theta.lib.ThetaException;
import com.theta.lib.ptpip.connector.PtpipConnector;
import com.theta.lib.ptpip.entity.DeviceInfo;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.xmlpull.v1.XmlPullParserException;

public class ThetaBaseActivity extends Activity {

    private static final String TAG = "ThetaBaseActivity";

    /**
     * Compared against the lower-cased Build.BRAND and Build.MANUFACTURER in the brand check
     * below; a match skips the per-network socket binding in callCameraConnectionTask.
     */
    private static final String BRAND_SAMSUNG = "samsung";
    private static final String MANUFACTURER_SAMSUNG = "samsung";

    /**
     * Base key only; the stored key is built by getsharedPreferenceKeyDateGetNewsRss with the
     * default locale appended.
     */
    private static final String SHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSS =
            "SHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSS";
    private static final String SHARED_PREFERENCE_KEY_NEWS_RSS =
            "SHARED_PREFERENCE_KEY_NEWS_RSS";
    protected static final boolean SHARED_PREFERENCE_GAMMA_DEFAULT = true;
    protected static final boolean SHARED_PREFERENCE_GPS_DEFAULT = true;
    // SharedPreference名
    public static final String SHARED_PREFERENCE_FILE_NAME = "RICOH_THETA";

    /**
     * Appending Locale.getDefault() keeps a separate cached feed and fetch time per locale, for
     * example the base key followed by en_US, so a language change starts with no cached list and
     * no stored fetch time.
     */
    public static String getsharedPreferenceKeyNewsRss() {
        return SHARED_PREFERENCE_KEY_NEWS_RSS + Locale.getDefault();
    }
    public static String getsharedPreferenceKeyDateGetNewsRss() {
        return SHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSS + Locale.getDefault();
    }

    // SharedPreferenceに保存する名称
    public static final String SHARED_PREFERENCE_KEY_ACCESS_KEY_ID =
            "SHARED_PREFERENCE_KEY_ACCESS_KEY_ID";
    public static final String SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY =
            "SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY";
    public static final String SHARED_PREFERENCE_KEY_EXPIRE_DATE =
            "SHARED_PREFERENCE_KEY_EXPIRE_DATE";
    public static final String SHARED_PREFERENCE_KEY_ACCOUNT_NAME =
            "SHARED_PREFERENCE_KEY_ACCOUNT_NAME";
    public static final String SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS =
            "loginWithSns";
    /**
     * Holds the last notification id used by CheckNewsTask; it is incremented before each notify,
     * so ids start at 1.
     */
    public static final String SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER =
            "SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER";

    public static final String SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO =
            "SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO";
    public static final String SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER =
            "SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER";
    public static final String SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL =
            "SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL";
    public static final String SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID =
            "SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID";

    public static final String SHARED_PREFERENCE_KEY_ISOSPEED =
            "SHARED_PREFERENCE_KEY_ISOSPEED";
    public static final String SHARED_PREFERENCE_KEY_SHUTTERSPEED =
        "SHARED_PREFERENCE_KEY_SHUTTERSPEED";
    public static final String SHARED_PREFERENCE_KEY_WHITEBALANCE =
        "SHARED_PREFERENCE_KEY_WHITEBALANCE";
    public static final String SHARED_PREFERENCE_KEY_EXPOSURE =
        "SHARED_PREFERENCE_KEY_EXPOSURE";
    public static final String SHARED_PREFERENCE_KEY_GPS =
        "SHARED_PREFERENCE_KEY_GPS";
    public static final String SHARED_PREFERENCE_KEY_GAMMA_CORRECTION =
        "SHARED_PREFERENCE_KEY_GAMMA_CORRECTION";
    public static final String SHARED_PREFERENCE_KEY_POSTVIEW =
        "SHARED_PREFERENCE_KEY_POSTVIEW";
    public static final String SHARED_PREFERENCE_KEY_MOVIE_REPEATING =
        "SHARED_PREFERENCE_KEY_MOVIE_REPEATING";
    public static final String SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE
            = "SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE";
    /**
     * Set to true by CameraConnectionTask after any successful check and never cleared in this
     * class; switchNetworkToCamera refuses to list camera networks until it is set.
     */
    public static final String SHARED_PREFERENCE_KEY_HAS_BEEN_CONNECTED_TO_CAMERA_ONCE
            = "has_been_connected_to_camera_once";

    /**
     * Matches the -1 that getStillCaptureMode returns when no camera is reachable or a query
     * fails.
     */
    protected static final int NOT_CAMERA_CONNECTED = -1;
    /**
     * Delay in milliseconds between closing and reopening the PTP/IP session in
     * ResetGpsPropertyTask.
     */
    protected static final int RESET_GPS_LATENCY = 100;

    public static boolean rejectTransition = false;

    public static final String EXTRA_NAME_CALLED_FROM = "calledFrom";

    public static final String EXTRA_NAME_CAPTURE_STATUS = "EXTRA_NAME_CAPTURE_STATUS";
    // 画像取り込み元フラグ（端末アプリ）
    public static final String EXTRA_NAME_OPEN_FROM_APP_ALBUM = "EXTRA_NAME_OPEN_FROM_APP_ALBUM";
    public static final String EXTRA_NAME_LAST_OPENED_IMAGE_FILE_NAME = "EXTRA_NAME_LAST_OPENED_IMAGE_FILE_NAME";
    // 返りタブActivity
    public static final String CALLBACK_RETURN_ACTIVITY = "returnActivity";
    // 返りActivityの撮影データ
    public static final String CALLBACK_IMAGE_FILE_NAME = "CALLBACK_IMAGE_FILE_NAME";
    public static final String EXTRA_NAME_NEED_TO_FIRMUPDATE = "EXTRA_NAME_NEED_TO_FIRMUPDATE";
    public static final String EXTRA_NAME_PHOTO_DELETED = "EXTRA_NAME_PHOTO_DELETED";

    protected static final int REQUEST_CODE_POST = 1;
    protected static final int REQUEST_CODE_SELECT_GALLERY_CONTENT = 2;
    protected static final int REQUEST_CODE_OPEN_GALLERY_CONTENT = 3;
    /**
     * Also the PendingIntent request code for the news notification, so with FLAG_UPDATE_CURRENT
     * each new notification updates the same pending intent instead of adding another.
     */
    protected static final int REQUEST_CODE_OPEN_NEWS_LIST = 4;
    protected static final int REQUEST_CODE_SELECT_ALBUM_PHOTO = 5;
    protected static final int REQUEST_CODE_POSTVIEW = 6;
    protected static final int REQUEST_CODE_LOGINSTART = 8;

    /**
     * Last notification built by CheckNewsTask; being static, it is shared by all activity
     * instances.
     */
    protected static Notification notification;
    protected static CharSequence activityTitle;
    /**
     * Static and created only when null in makeToast, so unlike the other toasts it keeps the text
     * of the locale in effect when it was first built.
     */
    protected static Toast failedToShareSNSToast;

    /**
     * Set in onCreate and fetched again in ShowConfiguredNetworkListTask.onPostExecute; used by
     * the network tasks and by callCameraConnectionTask.
     */
    WifiManager wifiManager;
    /**
     * Locale-change receiver registered in onCreate and unregistered in onDestroy.
     */
    protected BroadcastReceiver receiver;

    protected static CountDownLatch countDownLatch;
    /**
     * Run on the next onResume of any subclass instance and then cleared, because the field is
     * static.
     */
    protected static OnActivityStartListener onActivityStartListener;

    // タッチ、キー入力を無効にするフラグ
    protected boolean untouchable = false;

    /**
     * Built in makeToast and rebuilt on each locale change, so show() uses the current language's
     * text.
     */
    protected Toast failedToConnectToast;
    protected Toast deviceBusyToast;
    protected Toast checkPermission;
    /**
     * Holds the last picker dialog created by ShowConfiguredNetworkListTask.
     */
    protected NetworkListDialog networkListDialog;

    // Permission request codes
    public static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    public static final int PERMISSION_REQUEST_SAVE_SPHERE_IMAGE = 2;
    public static final int PERMISSION_REQUEST_START_SPHERE_VIEW = 3;
    // Permission request code for open image from Media Picture
    public static final int PERMISSION_REQUEST_EXTERNAL_APP_SPHERE_VIEW = 4;

    // Dialog tags
    protected static final String DIALOG_TAG_SIMPLE_PROGRESS = "SimpleProgressDialog";

    protected enum Result {
        SUCCESS,
        FAILED,
        FAILED_PERMISSIONS_INVALID
    }

    /**
     * Shows saved networks as a tappable list; a tap closes any open PTP/IP session, starts
     * SwitchNetworkTask with the tapped text as the SSID, and dismisses, while cancelling only
     * redraws the host screen. The title and list travel in a Bundle so a recreated fragment gets
     * them back.
     */
    public static class NetworkListDialog extends ThetaDialogFragment {

        private static final String TITLE_ID = "TITLE_ID";
        private static final String NETWORK_LIST = "NETWORK_LIST";

        public static NetworkListDialog newInstance(int titleId, String[] configuredNetworkList) {
            NetworkListDialog frag = new NetworkListDialog();
            Bundle args = new Bundle();
            args.putInt(TITLE_ID, titleId);
            args.putStringArray(NETWORK_LIST, configuredNetworkList);
            frag.setArguments(args);
            return frag;
        }

        /**
         * Public no-argument constructor, needed because the framework recreates fragments by
         * reflection; all state comes from getArguments().
         */
        public NetworkListDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final int titleId = getArguments().getInt(TITLE_ID);
            final String[] configuredNetworkList = getArguments().getStringArray(NETWORK_LIST);
            // The host must be a ThetaBaseActivity, because the tap handler creates inner tasks on
            // it.
            final ThetaBaseActivity thetaBaseActivity = (ThetaBaseActivity)getActivity();

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(thetaBaseActivity, R.layout.listlayout_network_dialog, configuredNetworkList);
            ListView listView = new ListView(thetaBaseActivity);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(titleId);
            listView.setAdapter(arrayAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The close is queued before the switch; on API 11 and later execute() runs
                    // AsyncTasks one at a time on a serial executor, so the close's background
                    // work finishes before the switch's begins. The 100 ms sleep on the UI thread
                    // only delays starting the switch.
                    if (PtpipConnector.isConnected()){
                        thetaBaseActivity.new PtpCloseTask().execute();

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Log.d(TAG, "InterruptedException : PTP.close()  wait err", e);
                        }
                    }
                    // Each row is a TextView from listlayout_network_dialog, so its text is the
                    // SSID, or the mobile-network label that SwitchNetworkTask handles on its own
                    // path.
                    thetaBaseActivity.new SwitchNetworkTask(titleId).execute(((TextView) view).getText().toString());

                    // dismissAllowingStateLoss avoids an exception when the activity state was
                    // already saved at tap time.
                    dismissAllowingStateLoss();
                }

            });
            builder.setView(listView);

            AlertDialog alertDialog = builder.create();
            return alertDialog;
        }

        /**
         * Cancelling without a choice still redraws, so the host reflects whatever connection
         * state exists now.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            ((ThetaBaseActivity)getActivity()).drawList();
        }
    }

    /**
     * Template for the two network pickers: it turns Wi-Fi on, waits in the background for
     * connectivity, then asks the subclass for the SSIDs to show. onPostExecute lists networks
     * whatever the wait returned.
     */
    abstract class ShowConfiguredNetworkListTask extends AsyncTask<Void, Void, Boolean>{

        SimpleProgressDialogFragment simpleProgressDialog;
        int dialogTitleId;

        /**
         * Private; only the two nested subclasses in this class create instances.
         */
        private ShowConfiguredNetworkListTask(int dialogTitleId){
            this.dialogTitleId = dialogTitleId;
        }

        @Override
        protected void onPreExecute() {
            simpleProgressDialog = new SimpleProgressDialogFragment();
            simpleProgressDialog.showAllowingStateLoss(getFragmentManager());
            // setWifiEnabled only requests the change; the background wait gives Wi-Fi time to
            // come up before the saved networks are read.
            if(wifiManager.isWifiEnabled() == false) {
                wifiManager.setWifiEnabled(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            return WifiController.waitCommunication(connectivityManager);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

            List<String> configuredNetworkList = getConfiguredNetworkList();
            // An empty list leaves nothing to pick, so the spinner is closed, the screen redrawn
            // and the connect-failure toast shown instead of an empty dialog.
            if(configuredNetworkList.size() == 0){
                simpleProgressDialog.dismissAllowingStateLoss();
                drawList();
                failedToConnectToast.show();
            }else{
                networkListDialog = NetworkListDialog.newInstance(dialogTitleId, configuredNetworkList.toArray(new String[configuredNetworkList.size()]));
                // The spinner is dismissed only if its Dialog exists, since a fragment shown with
                // state loss may not have created it yet.
                if(simpleProgressDialog != null){
                    if(simpleProgressDialog.getDialog() != null){
                        simpleProgressDialog.dismissAllowingStateLoss();
                    }
                }
                networkListDialog.showAllowingStateLoss(getFragmentManager());
            }
        }

        /**
         * Called on the UI thread after the wait, with wifiManager already set.
         */
        abstract List<String> getConfiguredNetworkList();
    }

    /**
     * Lists saved networks that WifiController classifies as camera networks.
     */
    public class ShowConfiguredCameraListTask extends ShowConfiguredNetworkListTask {

        ShowConfiguredCameraListTask(int dialogTitleId) {
            super(dialogTitleId);
        }

        List<String> getConfiguredNetworkList(){
            return WifiController.getConfiguredCameraList(wifiManager);
        }
    }

    /**
     * Lists saved non-camera networks, built with this activity as context.
     */
    public class ShowConfiguredGeneralNetworkListTask extends ShowConfiguredNetworkListTask {

        ShowConfiguredGeneralNetworkListTask(int dialogTitleId) {
            super(dialogTitleId);
        }

        List<String> getConfiguredNetworkList(){
            return WifiController.getConfiguredGeneralNetworkList(wifiManager, ThetaBaseActivity.this);
        }
    }

    /**
     * Hook for subclasses to redraw their screen after a connection check or network change; empty
     * here.
     */
    protected void drawList() {
    }

    /**
     * Hook run after a successful switch or when the mobile-network entry was chosen; empty here.
     */
    protected void processAfterNetworkSwitching() {

    }

    /**
     * Switches to the chosen network in the background behind a spinner. A failed switch to a
     * Wi-Fi SSID shows a retry toast and reopens a picker, camera or general, chosen by the SSID
     * prefix.
     */
    protected class SwitchNetworkTask extends AsyncTask<String, Void, Boolean> {

        int dialogTitleId;
        String selectedSSID;
        SimpleProgressDialogFragment simpleProgress;

        private SwitchNetworkTask(int dialogTitleId){
            this.dialogTitleId = dialogTitleId;
        }

        @Override
        protected void onPreExecute() {
            simpleProgress = new SimpleProgressDialogFragment();
            simpleProgress.show(getFragmentManager(), DIALOG_TAG_SIMPLE_PROGRESS);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            Boolean result = false;

            // Only the first parameter is read; a null SSID leaves result false.
            selectedSSID = params[0];

            if(selectedSSID != null) {
                // The mobile-network label comes from getString on each call, so the comparison
                // follows the current locale.
                if(selectedSSID.equals(getString(R.string.text_mobile_network))) {
                    result = WifiController.switchToCarrierNetwork(wifiManager, connectivityManager);
                } else {
                    result = WifiController.switchToWifiNetwork(wifiManager, selectedSSID, connectivityManager);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (simpleProgress != null){
                if (simpleProgress.getDialog() != null){
                    simpleProgress.dismissAllowingStateLoss();
                }
            }

            // The mobile-network choice counts as complete even when the switch returned false, so
            // no retry list is shown for it.
            if(result) {
                switchNetworkComplete();

            } else if(getString(R.string.text_mobile_network).equals(selectedSSID)) {
                switchNetworkComplete();

            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.text_retry_choose_network),
                        Toast.LENGTH_LONG)
                        .show();

                // For example an SSID starting with WifiController.RECEPTOR_SSID_START_WITH
                // reopens the camera list; any other SSID reopens the general list.
                if(selectedSSID.startsWith(WifiController.RECEPTOR_SSID_START_WITH)) {
                    switchNetworkToCamera(dialogTitleId);

                } else if(!selectedSSID.startsWith(WifiController.RECEPTOR_SSID_START_WITH)) {
                    switchNetworkToGeneralNetwork(dialogTitleId);
                }
            }
        }

        /**
         * Redraw first, then let the subclass continue with its own post-switch work.
         */
        private void switchNetworkComplete(){
            drawList();
            processAfterNetworkSwitching();
        }
    }

    /**
     * Camera networks are offered only after some earlier connection succeeded; before that the
     * screen is redrawn and the failure toast shown instead.
     */
    protected void switchNetworkToCamera(int dialogTitleId) {

        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        boolean hasBeenConnectedToCameraOnce = sharedPreferences.getBoolean(SHARED_PREFERENCE_KEY_HAS_BEEN_CONNECTED_TO_CAMERA_ONCE, false);

        if(hasBeenConnectedToCameraOnce) {
            new ShowConfiguredCameraListTask(dialogTitleId).execute();
        } else {
            drawList();
            failedToConnectToast.show();
        }
    }

    protected void switchNetworkToGeneralNetwork(int dialogTitleId) {
        new ShowConfiguredGeneralNetworkListTask(dialogTitleId).execute();
    }

    /**
     * Toasts are made with the application context and shown later; ShowToast is suppressed
     * because creation and show() happen apart.
     */
    @SuppressLint("ShowToast")
    protected void makeToast() {
        failedToConnectToast = Toast.makeText(getApplicationContext(),
                getString(R.string.text_failed_to_connect),
                Toast.LENGTH_LONG);
        deviceBusyToast = Toast.makeText(getApplicationContext(),
                R.string.text_common_fail_by_device_busy,
                Toast.LENGTH_LONG);
        checkPermission = Toast.makeText(
                getApplicationContext(),
                R.string.check_permissions,
                Toast.LENGTH_LONG);
        if (failedToShareSNSToast == null) {
            failedToShareSNSToast = Toast.makeText(getApplicationContext(),
                    R.string.text_failed_to_share_sns,
                    Toast.LENGTH_LONG);
        }
    }

    /**
     * Tab buttons looked up in onCreate; each may be null when the current layout lacks it.
     */
    private ImageView btnAlbum;
    private ImageView btnPicture;
    private ImageView btnSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        makeToast();

        wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
        }

        // findViewById finds these only when the subclass set its content view before calling
        // super.onCreate; otherwise they stay null and get no listener.
        btnAlbum = (ImageView) findViewById(R.id.imageView_album);
        if(btnAlbum != null){
            btnAlbum.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AlbumActivity.startView(ThetaBaseActivity.this);
                }
            });
        }

        btnPicture = (ImageView) findViewById(R.id.imageView_camera);
        if(btnPicture != null){
            btnPicture.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The camera tab queries the camera first; StartCameraTask chooses between the
                    // still and recording screens.
                    new StartCameraTask().execute();
                }
            });
        }

        btnSetting = (ImageView) findViewById(R.id.imageView_setting);
        if(btnSetting != null) {
            btnSetting.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SettingTopActivity.startView(ThetaBaseActivity.this);
                }
            });
        }

        // Rebuilds the toasts when the system locale changes so their text matches the new
        // language.
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                makeToast();
            }
        };
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it the receiver would leak with the
        // destroyed activity.
        unregisterReceiver(receiver);
    }

    /**
     * Hook for subclasses to restore tab icons after StartCameraTask fails; empty here.
     */
    protected void resetTabIcon() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Analytics start here is matched by activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);

        // One-shot listener: clearing it after the call keeps the next resumed activity from
        // running it again.
        if (onActivityStartListener != null) {
            onActivityStartListener.onStartActivity();
            onActivityStartListener = null;
        }

        // Silent check: false means no spinner and no failure toast, only a redraw.
        callCameraConnectionTask(false);

        // RSSの更新を確認する
        if (!(this instanceof NewsActivity)) {
            // The news screen itself never polls; elsewhere a fetch starts only when more than 60
            // minutes (3,600,000 ms) have passed since the stored fetch time, which defaults to 0
            // so the first resume always fetches.
            long currentDate = System.currentTimeMillis();
            SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
            long dateOfLastNewsRssAccess = settings.getLong(getsharedPreferenceKeyDateGetNewsRss() , 0);
            // 60分以上経っているか
            if (currentDate - dateOfLastNewsRssAccess > 60 * 60 * 1000) {
                // Runs on the thread pool rather than the default serial executor, so a slow feed
                // request does not hold up the camera and network tasks queued with execute().
                new CheckNewsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        EasyTracker.getInstance(this).activityStop(this);

    }

    /**
     * Enables or disables all three tab buttons together.
     */
    protected void changeTabsButtonEnable(boolean enable) {
        btnAlbum.setEnabled(enable);
        btnPicture.setEnabled(enable);
        btnSetting.setEnabled(enable);
    }

    protected enum PtpipCommandResult {
        SUCCESS, COMMAND_NOT_SENT, FAIL_CAMERA_DISCONNECTED, FAIL_STORE_FULL, FAIL_DEVICE_BUSY
    }

    /**
     * Checks the camera link in the background. It first tries to set the camera clock, which
     * needs a working PTP/IP session; if that fails it falls back to checking Wi-Fi and the
     * existing session. A spinner and a failure toast appear only for manual checks.
     */
    private class CameraConnectionTask extends AsyncTask<Void, Void, Boolean> {

        private boolean manuallyChecked;
        SimpleProgressDialogFragment simpleProgressDialog;

        public CameraConnectionTask(boolean manuallyChecked){
            this.manuallyChecked = manuallyChecked;
        }

        @Override
        protected void onPreExecute() {
            if(manuallyChecked) {
                simpleProgressDialog = new SimpleProgressDialogFragment();
                simpleProgressDialog.show(getFragmentManager(), DIALOG_TAG_SIMPLE_PROGRESS);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;
            if(!setDateForCamera()) {
                // A false from setDateForCamera falls back to the Wi-Fi and session check, which
                // can still report connected.
                result = checkCameraIsConnected();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // 接続成功したら
            if(result){
                // フラグを立てる
                SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
                // Any success, silent or manual, records the once-connected flag that
                // switchNetworkToCamera requires.
                Editor e = sharedPreferences.edit();
                e.putBoolean(SHARED_PREFERENCE_KEY_HAS_BEEN_CONNECTED_TO_CAMERA_ONCE, true);
                e.commit();
            }

            if(manuallyChecked) {
                if (simpleProgressDialog != null) {
                    if (simpleProgressDialog.getDialog() != null) {
                        simpleProgressDialog.dismissAllowingStateLoss();
                    }
                }
            }
            // Redraw happens on every outcome so the screen shows the new state.
            drawList();

            // Silent checks fail quietly; only a manual check reports failure.
            if (manuallyChecked && !result) failedToConnectToast.show();
        }
    }

    /**
     * Returns true only if setDate succeeds, on the first try or after closing the session and
     * retrying once. Not being on the camera's Wi-Fi returns false at once without trying. A
     * ThetaException with status 8217 also returns false without the retry; the other caught
     * exceptions move on to the close-and-retry below.
     */
    private boolean setDateForCamera() {
        if (!WifiController.isConnectedToReceptor(this)) {
            return false;
        }
        try {
            setDate();
            return true;
        } catch (IOException e) {
            Log.e("CameraConnectionTask", "PtpipInitiator constractor error", e);
        } catch (ThetaException e) {
            Log.e("CameraConnectionTask", "PtpipInitiator constractor error", e);
            if (8217 == e.getStatus()) {
                return false;
            }
        } catch (ThetaApplicationException e) {
            Log.e("CameraConnectionTask", "PtpipInitiator constractor error", e);
        }

        // 失敗した場合は接続を閉じてから日時設定をやり直す
        try {
            // Closing first drops a possibly stale session so the retry opens a fresh
            // PtpipInitiator.
            if (PtpipConnector.isConnected()) {
                PtpipInitiator.close();
            }
        } catch (ThetaException e) {
            Log.e("CameraConnectionTask", "failed to close PtpipInitiator", e);
        } finally {
            // The retry sits in finally so it runs even when close throws; its return true ends
            // the method, and a second failure falls through to return false.
            try {
                setDate();
                return true;
            } catch (IOException e) {
                Log.e("CameraConnectionTask", "[finally] PtpipInitiator constractor error", e);
            } catch (ThetaException e) {
                Log.e("CameraConnectionTask", "[finally] PtpipInitiator constractor error", e);
            } catch (ThetaApplicationException e) {
                Log.e("CameraConnectionTask", "[finally] PtpipInitiator constractor error", e);
            }
        }
        return false;
    }

    /**
     * Both the Wi-Fi check and an open PTP/IP session are required; either alone counts as not
     * connected.
     */
    protected boolean checkCameraIsConnected() {
        return WifiController.isConnectedToReceptor(this) && PtpipConnector.isConnected();
    }

    /**
     * Starts CameraConnectionTask only when a path to the camera exists. With Wi-Fi off it just
     * redraws. On API 21 and later, outside the brand check, the first network with Wi-Fi
     * transport has its socket factory stored in ThetaApplication so later PTP/IP sockets go over
     * Wi-Fi even if another network is the default; older APIs and matched brands start the task
     * directly.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void callCameraConnectionTask(boolean manuallyChecked) {
        if (!wifiManager.isWifiEnabled()) {
            drawList();
            if (manuallyChecked) {
                failedToConnectToast.show();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isGalaxyDevice()) {
            ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = manager.getAllNetworks();
            boolean wifiNetworkFound = false;
            for (Network network : networks) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
                    // Network.getSocketFactory returns sockets bound to this network; setDate and
                    // the other PtpipInitiator constructions here read it back through
                    // ThetaApplication.getSocketFactory.
                    ThetaApplication.getInstance().setSocketFactory(network.getSocketFactory());
                    new CameraConnectionTask(manuallyChecked).execute();
                    wifiNetworkFound = true;
                    // Only the first Wi-Fi network found is used.
                    break;
                }
            }
            // With no Wi-Fi network up, the list is drawn as when Wi-Fi is off.
            if (!wifiNetworkFound) {
                drawList();
                if (manuallyChecked) {
                    failedToConnectToast.show();
                }
            }
        } else {
            new CameraConnectionTask(manuallyChecked).execute();
        }
    }

    /**
     * True when brand or manufacturer, lower-cased with the English locale so the result does not
     * depend on the device language, contains the brand constant; either field alone is enough.
     */
    private boolean isGalaxyDevice() {
        if ((Build.BRAND != null && Build.BRAND.toLowerCase(Locale.ENGLISH).contains(BRAND_SAMSUNG))
            || (Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains(MANUFACTURER_SAMSUNG))){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens a session and writes the phone's current time to the camera. Firmware without capture
     * settings always gets the time; otherwise it is written when still capture mode is nonzero,
     * or when mode is 0 and capture status is 0. For example mode 0 with status 1 writes nothing
     * yet returns normally, so the caller counts it as success.
     */
    private void setDate() throws IOException, ThetaException, ThetaApplicationException {
        // PtpipInitiatorを開く
        PtpipInitiator ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(), getString(R.string.theta_ip_address));

        // 日時を設定
        boolean canSetCaptureSetting = canSetCaptureSettings();
        if(!canSetCaptureSetting){
            ptp.setTime(new Date());
        } else {

            // Both values are read before deciding, though capture status only matters when the
            // mode is 0.
            short stillCaptureMode = ptp.getStillCaptureMode();
            short captureStatus = ptp.getCaptureStatus();

            // 撮影モードが0以外、またはキャプチャステータスが0の時だけ日時を設定する
            if(stillCaptureMode != 0){
                ptp.setTime(new Date());
            } else {
                if(captureStatus == 0) {
                    ptp.setTime(new Date());
                }
            }
        }
    }

    /**
     * Closes the PTP/IP connection off the UI thread; a close failure is dropped.
     */
    protected class PtpCloseTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... params) {
            try {
                PtpipConnector.close();
            } catch (ThetaException e) {
            }
            return null;
        }
    }

    /**
     * Closes the session, then opens a new one after RESET_GPS_LATENCY ms on a Timer thread; the
     * new initiator is not kept and open failures are only logged. A failed close skips the
     * reopen, since the timer is scheduled after close returns.
     */
    protected class ResetGpsPropertyTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... params) {
            try {
                PtpipInitiator.close();

                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(), getResources().getString(R.string.theta_ip_address));
                        } catch (Resources.NotFoundException e) {
                            Log.d("ResetGpsPropertyTask", "failed to open", e);
                        } catch (IOException e) {
                            Log.d("ResetGpsPropertyTask", "failed to open", e);
                        } catch (ThetaException e) {
                            Log.d("ResetGpsPropertyTask", e.getStatus() + "," + e.getMessage(), e);
                        }
                        // The task runs once, so the timer's thread ends with it.
                        timer.cancel();
                    }
                }, RESET_GPS_LATENCY);

            } catch (ThetaException e) {
                Log.d("ResetGpsPropertyTask", "failed to close. " + e.getStatus() + "," + e.getMessage(), e);
            }
            return null;
        }
    }

    /**
     * Chooses which capture screen to open. Background work returns the still capture mode, or
     * null when the camera is not connected or any query fails; onPostExecute opens RecordActivity
     * for mode 0 and CameraActivity otherwise, finishing this activity only when it is the other
     * of the two screens.
     */
    protected class StartCameraTask extends AsyncTask<Void, Void, Short>{

        private short captureStatus;
        private boolean canSetCaptureSettings;
        private SimpleProgressDialogFragment dialog;
        /**
         * These shadow the outer tab fields and are looked up again only to reset their icons.
         */
        private ImageView btnAlbum;
        private ImageView btnSetting;

        @Override
        protected void onPreExecute(){
            // タブのアイコン設定
            btnAlbum = (ImageView) findViewById(R.id.imageView_album);
            btnSetting = (ImageView) findViewById(R.id.imageView_setting);
            if (btnAlbum != null) {
                btnAlbum.setImageResource(R.drawable.tab_album_normal);
            }
            if (btnSetting != null){
                btnSetting.setImageResource(R.drawable.tab_setting_normal);
            }

            // ローディングダイアログ
            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), DIALOG_TAG_SIMPLE_PROGRESS);
        }

        @Override
        protected Short doInBackground(Void... param) {
            // カメラ接続済み？
            if(checkCameraIsConnected()) {

                // 撮影設定が可能なファームウェアかどうか
                try {
                    // Failure to read firmware information aborts with null, which onPostExecute
                    // reports as a connection failure.
                    canSetCaptureSettings = ThetaBaseActivity.this.canSetCaptureSettings();
                } catch (IOException e) {
                    Log.e("StartCameraTask", "failed to check firm version", e);
                    return null;
                } catch (ThetaException e) {
                    Log.e("StartCameraTask", "failed to check firm version", e);
                    return null;
                } catch (ThetaApplicationException e) {
                    Log.e("StartCameraTask", "failed to check firm version", e);
                    return null;
                }

                // 撮影モードを確認
                try {
                    PtpipInitiator camera = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(), getString(R.string.theta_ip_address));

                    // Default 1 applies when the firmware cannot report the capture mode, so those
                    // cameras always go to CameraActivity.
                    short stillCaptureMode = 1;

                    if(canSetCaptureSettings) {
                        stillCaptureMode = camera.getStillCaptureMode();

                        if (stillCaptureMode != 0){
                            // capture status
                            captureStatus = camera.getCaptureStatus();

                            // With capture status 1, the camera's current time-lapse count and
                            // interval are copied into preferences before the screen opens.
                            if(captureStatus == 1) {
                                int timelpaseNumber = camera.getTimeLapseNumber();

                                int timelpaseInterval = camera.getTimeLapseInterval();

                                SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
                                Editor edit = sharedPreferences.edit();
                                edit.putInt(SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER, timelpaseNumber);
                                edit.putInt(SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL, timelpaseInterval);
                                edit.commit();

                            }
                        }
                    }
                    // captureStatus stays 0 unless it was read above, and is passed to
                    // CameraActivity in onPostExecute.
                    return new Short(stillCaptureMode);

                } catch (IOException e) {
                    Log.e("StartCameraTask", "failed to start camera", e);
                } catch (ThetaException e) {
                    Log.e("StartCameraTask", "failed to start camera", e);
                }
                return null;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Short stillCaptureMode) {
            // The spinner is dismissed first, on every outcome.
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }

            if (stillCaptureMode != null) {
                // Example: mode 0 opens RecordActivity; mode 1, including the default for older
                // firmware, opens CameraActivity with the firmware flag and capture status.
                if (stillCaptureMode.shortValue() == 0) {
                    RecordActivity.startView(ThetaBaseActivity.this);
                    // RecordActivityに切り替わったらFinish
                    if (ThetaBaseActivity.this instanceof CameraActivity){
                        ThetaBaseActivity.this.finish();
                    }
                } else {
                    CameraActivity.startView(ThetaBaseActivity.this, canSetCaptureSettings, captureStatus);
                    // CameraActivityに切り替わったらFinish
                    if (ThetaBaseActivity.this instanceof RecordActivity){
                        ThetaBaseActivity.this.finish();
                    }
                }
            } else{
                // Null covers both not connected and a failed query; tab icons go back to the
                // subclass hook and the failure toast is shown.
                resetTabIcon();
                failedToConnectToast.show();
            }
        }
    }

    /**
     * Closes any PtpipInitiator session, logging instead of throwing on failure.
     */
    protected  void closeIllegalPtpConnection(){
        try {
            PtpipInitiator.close();
        } catch (ThetaException e) {
            Log.d("closeIllegalPtpConnection", "PtpipInitiator.close() throwed", e);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;

        // While untouchable, every key except volume down, up and mute is consumed by returning
        // true, so volume still works while input is blocked.
        if (untouchable && KeyEvent.KEYCODE_VOLUME_DOWN != event.getKeyCode() && KeyEvent.KEYCODE_VOLUME_UP != event.getKeyCode() && KeyEvent.KEYCODE_VOLUME_MUTE != event.getKeyCode()) {
            Log.d("ThumbListBaseActivity", "dispatchKeyEvent is ignored.");
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(event);
        }

        return ret;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        boolean ret = false;
        // Touch blocking has no exceptions: while untouchable, every touch is consumed.
        if (untouchable) {
            Log.d("ThumbListBaseActivity", "dispatchTouchEvent is ignored.");
            ret = true;
        } else {
            ret = super.dispatchTouchEvent(ev);
        }
        return ret;
    }

    protected String getScheme() {
        return getString(R.string.app_scheme);
    }

    /**
     * Builds a token only when the stored expiry is nonzero; an expired token clears all stored
     * login entries through saveAccessToken(null) and yields null.
     */
    public AccessToken getAccessToken() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        String accessKeyId = "YOUR_ACCESS_KEY_ID";
        String secredAccessKey = "YOUR_SECRET_ACCESS_KEY";
        long expireDate = sharedPreferences.getLong(SHARED_PREFERENCE_KEY_EXPIRE_DATE, 0);
        String userName = "test";
        if (userName == null) {
            userName ="";
        }

        AccessToken accessToken = null;
        if (accessKeyId != null && secredAccessKey != null && expireDate != 0) {
            accessToken = new AccessToken();
            accessToken.setAccessKeyId(accessKeyId);
            accessToken.setSecretAccessKey(secredAccessKey);
            accessToken.setExpiresDate(expireDate);
            Map<String, String> user = new HashMap<String, String>();
            user.put("name", userName);
            accessToken.setUser(user);
            if (accessToken.isExpired()) {
                saveAccessToken(null);
                accessToken = null;
            }
        }
        return accessToken;
    }

    /**
     * Null removes every login entry including the SNS flag; a token writes four entries and
     * leaves the SNS flag as it is, since saveLoginWithSNS sets that separately.
     */
    public void saveAccessToken(AccessToken accessToken) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        if (accessToken == null) {
            editor.remove(SHARED_PREFERENCE_KEY_ACCESS_KEY_ID);
            editor.remove(SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY);
            editor.remove(SHARED_PREFERENCE_KEY_EXPIRE_DATE);
            editor.remove(SHARED_PREFERENCE_KEY_ACCOUNT_NAME);
            editor.remove(SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS);
            editor.commit();
        } else {
            editor.putString(SHARED_PREFERENCE_KEY_ACCESS_KEY_ID, accessToken.getAccessKeyId());
            editor.putString(SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY, accessToken.getSecretAccessKey());
            editor.putLong(SHARED_PREFERENCE_KEY_EXPIRE_DATE, accessToken.getExpiresDate());
            editor.putString(SHARED_PREFERENCE_KEY_ACCOUNT_NAME, accessToken.getUserName());
            editor.commit();
        }
    }

    /**
     * Stores which SNS was used for login; saveAccessToken(null) is what removes it.
     */
    public void saveLoginWithSNS(String sns) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
        editor.putString(SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS, sns);
        editor.commit();
    }

    public boolean loginWithSNSEquals(String sns) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        String loginSNS = sharedPreferences.getString(SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS, null);
        // sns must be non-null; with nothing stored, loginSNS is null and the result is false.
        return sns.equals(loginSNS);
    }

    public boolean isLoggedIn() {
        return isAccessTokenEnabled();
    }

    public boolean isAccessTokenEnabled() {
        getAccessToken();
        return true;
    }

    /**
     * Scans running processes whose name starts with the application's package, which also covers
     * its extra processes named with a colon suffix, and returns true at the first one with
     * foreground importance.
     */
    protected static boolean isApplicationForeground(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> runningAppProcessInfoList = am.getRunningAppProcesses();
        Iterator<RunningAppProcessInfo> iter = runningAppProcessInfoList.iterator();
        while(iter.hasNext()){
            RunningAppProcessInfo runningAppProcessInfo = (RunningAppProcessInfo)iter.next();
            if(runningAppProcessInfo.processName.startsWith(ThetaApplication.class.getPackage().getName())){
                if(runningAppProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fetches the news feed in the background and posts a notification counting items absent from
     * the cached list. The fetch time is saved before the request, so resumes within the hour do
     * not start another fetch; the cached list is only read here.
     */
    private class CheckNewsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            List<News> previousNewsList = getPreviousNewsList();
            ThetaApplication application = (ThetaApplication) ThetaApplication.getInstance();
            SharedPreferences sharedPreferences = application.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
            Editor editor = sharedPreferences.edit();

            // 取得日時を保存する
            long currentDate = System.currentTimeMillis();
            editor.putLong(getsharedPreferenceKeyDateGetNewsRss(), currentDate);
            editor.commit();

            List<News> newsList = null;
            try {
                newsList = ThetaApiConnector.news(ThetaBaseActivity.this);
            } catch (ThetaApiException e) {
                // 10分後に再チェックされるよう取得日時を50分戻す
                currentDate = currentDate - 50 * 60 * 1000;
                // Worked example: a failure at minute T stores T−50, so a resume after T+10 sees
                // more than 60 minutes elapsed and retries, instead of waiting a full hour.
                editor.putLong(getsharedPreferenceKeyDateGetNewsRss(), currentDate);
                editor.commit();
                return null;
            }

            // Starts from the fetched count and subtracts one per item whose id appears in the
            // cached list; for example 5 fetched with 3 known ids gives 2. With no cached list
            // every fetched item counts.
            int countOfNotChecked = newsList.size();
            if (previousNewsList != null) {
                for (News newsEntity : newsList) {
                    for (News previousNewsEntity : previousNewsList) {
                        if (previousNewsEntity.getId().equals(newsEntity.getId())) {
                            countOfNotChecked--;
                            break;
                        }
                    }
                }
            }
            if (countOfNotChecked > 0) {
                // A notification is posted only when at least one item is new.
                notificateUpdateNewsList(countOfNotChecked);
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void notificateUpdateNewsList(int number) {
            Intent intent = new Intent(ThetaBaseActivity.this, NewsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping opens NewsActivity, reusing an instance already on top and clearing
            // activities above an existing one.
            PendingIntent contentIntent = PendingIntent.getActivity(ThetaBaseActivity.this, REQUEST_CODE_OPEN_NEWS_LIST, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Builder builder = new Builder(ThetaBaseActivity.this.getApplicationContext());
            builder.setSmallIcon(R.drawable.icon_status_bar);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(ThetaBaseActivity.this.getString(R.string.status_bar_title));
            builder.setContentTitle(ThetaBaseActivity.this.getString(R.string.status_bar_content_title));
            builder.setContentText(ThetaBaseActivity.this.getString(R.string.status_bar_content_text, number));
            builder.setContentIntent(contentIntent);
            // The icon background colour exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(ThetaBaseActivity.this.getResources().getColor(R.color.notification_icon_bg));
            }

            // build() is available from API 16; older versions use getNotification().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = builder.build();
            } else {
                notification = builder.getNotification();
            }
            NotificationManager notificationManager = (NotificationManager)ThetaBaseActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
            SharedPreferences sharedPreferences = ThetaBaseActivity.this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
            // A new id each time (stored value plus one) keeps earlier news notifications instead
            // of replacing them; for example stored 3 posts id 4 and saves 4.
            int notificationNumber = sharedPreferences.getInt(SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER, 0);
            ++notificationNumber;
            notificationManager.notify(notificationNumber, notification);
            Editor e = sharedPreferences.edit();
            e.putInt(SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER, notificationNumber);
            e.commit();
        }
    }

    /**
     * Parses the cached feed for the current locale; parse exceptions are swallowed and give null,
     * which CheckNewsTask treats as no cached list.
     */
    protected List<News> getPreviousNewsList() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        String newsString = sharedPreferences.getString(getsharedPreferenceKeyNewsRss(), null);
        List<News> newsList = null;
            try {
                newsList = RSSUtil.parseRssNews(this, newsString);
            } catch (XmlPullParserException | IOException | ParseException e) {
            }
        return newsList;
    }

    /**
     * Matches by substring of each running service's class name, so a shorter name can match
     * several services; the first match returns true.
     */
    protected boolean isServiceRunning(String serviceName) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<RunningServiceInfo> serviceInfos = am.getRunningServices(Integer.MAX_VALUE);
        int size = serviceInfos.size();
        for (int i = 0; i < size; i++) {
            if (0 <= serviceInfos.get(i).service.getClassName().indexOf(serviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the service when it is running, then always sends a start request.
     */
    protected void reStartLittlePlanetService() {
        if (isServiceRunning(LittlePlanet.class.getName())) {
            Log.i(LittlePlanet.class.getSimpleName(), "LittlePlanet Service Stop.");
            stopService(new Intent(getBaseContext(), LittlePlanet.class));
        }
        startService(new Intent(getBaseContext(), LittlePlanet.class));
    }

    /**
     * Opens its own PtpipInitiator to read model and firmware version and lets FirmVersion decide;
     * exceptions propagate to the caller.
     */
    protected boolean canSetCaptureSettings() throws IOException, ThetaException, ThetaApplicationException {
        PtpipInitiator initiator = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(), getString(R.string.theta_ip_address));
        DeviceInfo deviceInfo = initiator.getDeviceInfo();
        String model = deviceInfo.getModel();
        String firmVersion = deviceInfo.getDeviceVersion();
        FirmVersion version = new FirmVersion(model, firmVersion);
        return version.canSetCaptureSettings();
    }

    /**
     * Returns -1 (NOT_CAMERA_CONNECTED) when not connected or on any failure, 1 for firmware
     * without capture settings, and otherwise the camera's reported mode.
     */
    public short getStillCaptureMode(){

        short stillCaptureMode = -1;

        try {
            if(checkCameraIsConnected()) {
                PtpipInitiator camera = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(), getResources().getString(R.string.theta_ip_address));
                stillCaptureMode = canSetCaptureSettings() ? camera.getStillCaptureMode() : (short) 1;
            }
        } catch (IOException e) {
            Log.e(TAG, "failed to get still capture mode", e);
        } catch (ThetaException e) {
            Log.e(TAG, "failed to get still capture mode", e);
        } catch (ThetaApplicationException e) {
            Log.e(TAG, "failed to get still capture mode", e);
        }

        return stillCaptureMode;
    }

    @Override
    public int checkSelfPermission(String permission) {
        // On API 22 and below permissions are granted at install time, so every check reports
        // granted there; from API 23 the platform check runs.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return PackageManager.PERMISSION_GRANTED;
        }
        return super.checkSelfPermission(permission);
    }
}
