/*
 * Builds the album menu screen: a list of rows for on-device images, the gallery and, when a
 * camera is connected in a qualifying capture mode, the camera's images, plus a connection status
 * picture. Drawing goes through drawList, which reads the still capture mode on a background task
 * and hands it to drawView on the UI thread. A camera event listener is registered in onResume and
 * cleared in onPause, and its interruption callback redraws the list. Pull-to-refresh either
 * prompts for the camera network or starts the connection task.
 */
package cn.jalnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.eventlistener.OnOverScrollRefreshListener;
import cn.jalnevo.util.WifiController;
import cn.jalnevo.view.AlbumListArrayAdapter;
import cn.jalnevo.view.AlbumListRow;
import cn.jalnevo.view.OverScrollableScrollView;
import cn.jalnevo.view.ThetaDialogFragment;

import com.theta.lib.PtpipInitiator;
import com.theta.lib.ptpip.eventlistener.PtpipEventListener;

import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends AlbumTabBaseActivity {

    private static final String MIME_TYPE_JPEG = "image/jpeg";
    private static final String MIME_TYPE_MP4 = "video/mp4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_album);
        super.onCreate(savedInstanceState);

        // Pull-to-refresh first requires the camera Wi-Fi. Without it the user is asked to switch
        // networks; otherwise the connection task runs with true, while the network-switch path
        // passes false.
        OverScrollableScrollView scrollView = (OverScrollableScrollView) this.findViewById(R.id.pull_refresh_scrollview);
        scrollView.setOnOverScrollRefreshListener(new OnOverScrollRefreshListener() {
            @Override
            public void onRefresh() {
                if (!WifiController.isConnectedToReceptor(AlbumActivity.this)) {
                    switchNetworkToCamera(R.string.text_choose_network_to_theta);
                } else {
                    callCameraConnectionTask(true);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set only while the activity is in the foreground, so camera
        // interruptions redraw the list only then; onPause clears it again.
        PtpipInitiator.setPtpipEventListener(new CameraConnectionListener());
    }

    @Override
    protected void onPause() {
        super.onPause();
        PtpipInitiator.setPtpipEventListener(null);
    }

    @Override
    protected void drawList() {
        // The capture mode is read off the UI thread; drawView then runs in onPostExecute because
        // it touches views.
        new CheckStillCaptureModeTask().execute();
    }

    /**
     * Rows are added in display order: storage, gallery, then the camera row only when the camera
     * is connected and the mode is 1 or 3. With a connection and mode 0, no camera row appears,
     * but the movie-mode status picture is shown.
     */
    private void drawView(int currentStillCaptureMode) {
        List<AlbumListRow> albumListRowList = new ArrayList<AlbumListRow>();

        // 本体内画像表示ボタン
        AlbumListRow albumListRowResidingInStorage = new AlbumListRow();
        albumListRowResidingInStorage.setIcon(this.getResources().getDrawable(R.drawable.img1));
        albumListRowResidingInStorage.setText(this.getString(R.string.title_in_storage));
        albumListRowList.add(albumListRowResidingInStorage);
        albumListRowResidingInStorage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppAlbumActivity.startView(AlbumActivity.this);
            }
        });

        // ギャラリー表示ボタン
        AlbumListRow albumListRowGallery = new AlbumListRow();
        albumListRowGallery.setIcon(this.getResources().getDrawable(R.drawable.gallery));
        albumListRowGallery.setText(this.getString(R.string.gallery));
        albumListRowList.add(albumListRowGallery);
        albumListRowGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThetaDialogFragment dialog = new SelectFileTypeDialog();
                dialog.showAllowingStateLoss(AlbumActivity.this.getFragmentManager());
            }
        });

        // カメラ内画像表示ボタン
        boolean isCameraSingleCaptureMode = false;
        if (currentStillCaptureMode == 1 ||
                currentStillCaptureMode == 3) {
            isCameraSingleCaptureMode = true;
        }

        boolean isCameraConnected = this.checkCameraIsConnected();
        if (isCameraConnected && isCameraSingleCaptureMode) {
            AlbumListRow albumListRowResidingInCamera = new AlbumListRow();
            albumListRowResidingInCamera.setIcon(this.getResources().getDrawable(R.drawable.img2));
            albumListRowResidingInCamera.setText(this.getString(R.string.title_cam_storage));
            albumListRowList.add(albumListRowResidingInCamera);
            albumListRowResidingInCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraAlbumActivity.startView(AlbumActivity.this);
                }
            });
        }


        // The how-to-connect message is hidden whenever a camera is connected. When no camera is
        // connected, it appears only if the saved preference records an earlier successful
        // connection, so first-time users do not see it.
        View howToConnect = this.findViewById(R.id.how_to_connct_message);
        ImageView connectionStatusPicture = (ImageView) this.findViewById(R.id.connection_status_picture);
        if (isCameraConnected && isCameraSingleCaptureMode) {
            // カメラが接続出来ている + カメラが静止画撮影モード
            connectionStatusPicture.setImageResource(R.drawable.img4);
            howToConnect.setVisibility(View.GONE);
        } else if (isCameraConnected && currentStillCaptureMode == 0) {
            // カメラが接続出来ている + カメラが動画撮影モード
            connectionStatusPicture.setImageResource(R.drawable.img6);
            howToConnect.setVisibility(View.GONE);
        } else {
            // カメラが接続出来ていない
            connectionStatusPicture.setImageResource(R.drawable.img3);
            SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
            boolean hasBeenConnectedToCameraOnce = sharedPreferences.getBoolean(SHARED_PREFERENCE_KEY_HAS_BEEN_CONNECTED_TO_CAMERA_ONCE, false);
            if (hasBeenConnectedToCameraOnce) {
                // 前回はカメラが接続出来たことがある
                howToConnect.setVisibility(View.VISIBLE);
            } else {
                // 今回がカメラに初めて接続する場合
                howToConnect.setVisibility(View.GONE);
            }
        }

        AlbumListArrayAdapter albumListArrayAdapter = new AlbumListArrayAdapter(this,
                R.layout.listlayout_album, albumListRowList);
        ListView albumList = (ListView) this.findViewById(R.id.album_list);
        albumList.setAdapter(albumListArrayAdapter);

        // Networks are re-enabled only when a wifiManager is available.
        if (wifiManager != null) {
            WifiController.enableAllNetworks(wifiManager);
        }
    }


    /**
     * Starts the screen now if the application is in the foreground. Otherwise the start is stored
     * in the shared static onActivityStartListener, and a later call to it launches the screen for
     * the same activity.
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startViewAlbum(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewAlbum(activity);
                }
            };
        }
    }

    private static void startViewAlbum(final Activity activity) {
        Intent intent = new Intent(activity, AlbumActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an existing album screen on the back stack and closes
        // the activities above it, rather than stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected void processAfterNetworkSwitching() {
        this.callCameraConnectionTask(false);
    }

    /**
     * Offers photo or movie. The tapped index maps to a MIME type in the same order as
     * selectArray, so 0 opens JPEG content and 1 opens MP4 content; any other index does nothing.
     */
    public static class SelectFileTypeDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final String[] selectArray = {getString(R.string.text_photo), getString(R.string.text_movie)};
            // The host activity is captured once here, so the click handler uses that reference
            // after the dialog is built.
            final Activity albumActivity = this.getActivity();
            builder.setIcon(R.drawable.ic_launcher).
                    setTitle(R.string.text_select_file_type_dialog_title).
                    setItems(selectArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    SelectGalleryContentActivity.startView(albumActivity, MIME_TYPE_JPEG);
                                    break;
                                case 1:
                                    SelectGalleryContentActivity.startView(albumActivity, MIME_TYPE_MP4);
                                    break;
                            }
                        }
                    });

            return builder.create();
        }
    }

    private class CheckStillCaptureModeTask extends AsyncTask<Void, Void, Short> {

        @Override
        protected Short doInBackground(Void... params) {
            return getStillCaptureMode();
        }

        @Override
        protected void onPostExecute(Short stillCaptureMode) {
            // The boxed Short is unboxed to the primitive mode value that drawView compares
            // against 0, 1 and 3.
            drawView(stillCaptureMode.shortValue());
        }
    }

    private class CameraConnectionListener extends PtpipEventListener {

        @Override
        public void onEventListenerInterrupted() {
            // The PTP/IP callback is not assumed to arrive on the UI thread, so the redraw is
            // posted there before drawList starts its task.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawList();
                }
            });
        }
    }
}
