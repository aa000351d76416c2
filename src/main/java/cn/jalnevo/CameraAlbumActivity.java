/*
 * Shows thumbnails of the photos held on a camera reached over PTP/IP, grouped by capture date
 * under three tabs (not transferred, already transferred, all). The base activity drives loading:
 * getThumbnailKey turns the camera's object handles into Photo keys, saveThumb fetches each camera
 * thumbnail, stores it as a circular PNG in private app storage and records it through DBAdapter,
 * and getThumb reads that PNG back for display. Tapping a thumb either opens an image already
 * downloaded or runs GetImageTask, which downloads a resized image, records it and moves the photo
 * from thumbsNotTransferred to thumbsAlreadyTransferred before opening SphereViewActivity. The
 * chosen tab lives both in selectedTab and in the static selectedTabInCameraActivity, and onResume
 * finishes the activity depending on the camera's still capture mode.
 */
package cn.jalnevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalnevo.db.DBAdapter;
import cn.jalnevo.db.entity.PhotoInfo;
import cn.jalnevo.entity.Photo;
import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.util.GoogleAnalyticsTracking;
import cn.jalnevo.util.ImageUtility;
import cn.jalnevo.view.CircleProgressBar;
import cn.jalnevo.view.ThumbnailFrameLayout;

import com.theta.lib.PtpipInitiator;
import com.theta.lib.ThetaException;
import com.theta.lib.ptpip.entity.DeviceInfo;
import com.theta.lib.ptpip.entity.ObjectHandles;
import com.theta.lib.ptpip.entity.ObjectInfo;
import com.theta.lib.ptpip.entity.PtpObject;
import com.theta.lib.ptpip.eventlistener.DataReceivedListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CameraAlbumActivity extends ThumbListBaseActivity {
    /**
     * Reported to the base class as the row length and also used as each row's weight sum in
     * makeThumbRow.
     */
    private static final int MAX_THUMBS_IN_ROW = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken from the static field so that a recreated activity reopens on the tab last chosen
        // in this process.
        selectedTab = ThumbListBaseActivity.selectedTabInCameraActivity;

        // The layout is set before any findViewById call, and super.onCreate runs only at the end,
        // after the layout exists and selectedTab is restored.
        setContentView(R.layout.activity_camera_album);

        final TextView tabNotTransferred = (TextView) findViewById(R.id.camera_not_transfered_thumbs);
        final TextView tabAlreadyTransferred = (TextView) findViewById(R.id.camera_already_transfered_thumbs);
        final TextView tabAll = (TextView) findViewById(R.id.camera_all_thumbs);

        // Tab indices 0, 1 and 2 must match the branches in refreshTab, which highlights the tab
        // with the same index.
        tabNotTransferred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(0);
            }
        });

        tabAlreadyTransferred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(1);
            }
        });

        tabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(2);
            }
        });

        refreshTab();

        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the tab in both the instance and the static field, restyles the tabs, then rebuilds
     * the date-grouped list from getLoadedThumbList. A non-empty list enables Select and Select
     * All and disables Cancel All; an empty list disables only Select and leaves the other two
     * buttons as they were.
     */
    private void changeTab(int newTab) {
        selectedTab = newTab;
        ThumbListBaseActivity.selectedTabInCameraActivity = newTab;
        refreshTab();

        List<Photo> thumbs = getLoadedThumbList();

        Map<String, List<Photo>> thumbMap = groupThumbsByCaptureDate(thumbs);
        makeThumbListView(thumbMap);
        if (thumbs.size() > 0) {
            btnSelect.setEnabled(true);
            btnSelectAll.setEnabled(true);
            btnCancelAll.setEnabled(false);
        } else {
            btnSelect.setEnabled(false);
        }
    }

    /**
     * When the app is in the background the launch is deferred through the static
     * onActivityStartListener; a later call replaces an earlier pending one, so only the latest
     * request is kept.
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startViewCameraAlbum(activity);
        } else {

            // if the application is not in the foreground, set the
            // onActivityStartListener so that the camera album is launched
            // when the application is activated.
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewCameraAlbum(activity);
                }
            };
        }
    }

    private static void startViewCameraAlbum(final Activity activity) {
        Intent intent = new Intent(activity, CameraAlbumActivity.class);
        // With SINGLE_TOP and CLEAR_TOP, an instance already in the task has the activities above
        // it cleared and is reused instead of a second instance being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }


    /**
     * Resets all three tabs to green text on a transparent background, making them unclickable
     * while selectMode is on and greying the tab bar. It then highlights the selected tab and
     * makes it unclickable, so tapping the current tab again does nothing. selectedTab must be 0,
     * 1 or 2; any other value leaves tab null.
     */
    @Override
    protected void refreshTab() {
        final TextView tabNotTransferred = (TextView) findViewById(R.id.camera_not_transfered_thumbs);
        final TextView tabAlreadyTransferred = (TextView) findViewById(R.id.camera_already_transfered_thumbs);
        final TextView tabAll = (TextView) findViewById(R.id.camera_all_thumbs);


        List<TextView> tabList = new ArrayList<TextView>();
        tabList.add(tabNotTransferred);
        tabList.add(tabAlreadyTransferred);
        tabList.add(tabAll);

        LinearLayout linear = (LinearLayout) findViewById(R.id.camera_thumbs_tab);

        for (TextView tab : tabList) {
            if (selectMode) {
                tab.setClickable(false);
                linear.setBackgroundResource(R.drawable.disable);
            } else {
                tab.setClickable(true);
                linear.setBackgroundResource(R.drawable.enable);
            }
            tab.setTextColor(getResources().getColor(R.color.common_green));
            tab.setBackgroundColor(Color.TRANSPARENT);
        }

        TextView tab = null;
        if (selectedTab == 0) {
            tab = tabNotTransferred;
            tab.setBackgroundResource(R.drawable.current_left);
        } else if (selectedTab == 1) {
            tab = tabAlreadyTransferred;
            tab.setBackgroundResource(R.drawable.current_center);
        } else if (selectedTab == 2) {
            tab = tabAll;
            tab.setBackgroundResource(R.drawable.current_right);
        }
        tab.setClickable(false);
        tab.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void refresh() {
        // Loading is handed to GetThumbTask so that camera traffic does not run on the UI thread.
        new GetThumbTask().execute();

    }

    /**
     * Show the image at higher definition than thumb image as the spherical image.
     *
     * @param thumb thumb image to be high definition image
     */
    @Override
    protected void showSphereView(final Photo thumb, final View view, CircleProgressBar circleProgressBar) {
        DBAdapter dbAdapter = new DBAdapter(this);
        String imageFileName = thumb.getImageFileName();
        // A record found by the full image name means the image was already downloaded, so the
        // sphere view opens at once with no camera traffic.
        if (dbAdapter.check(imageFileName, null, null)) {
            SphereViewActivity.startView(this, imageFileName);
            return;
        }
        // Otherwise the resized image is downloaded first; the tapped view is dimmed and the
        // progress bar shows its progress.
        new GetImageTask(thumb, (ImageView) view, circleProgressBar).execute();

    }

    @Override
    protected void deleteObject(Photo photo) throws IOException, ThetaException {
        // The object is removed from the camera before any local change, so if the PTP call
        // throws, the database and files are left as they were.
        GoogleAnalyticsTracking.track(this, GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_DELETE, GoogleAnalyticsTracking.LABEL_DELETE_EXEC_FROM_CAMERA_ALBUM_LIST);
        String imageFileName = photo.getImageFileName();
        String appThumbFileName = photo.getAppThumbFileName();
        String cameraThumbFileName = photo.getCameraThumbFileName();
        DBAdapter dbAdapter = new DBAdapter(this);
        PhotoInfo deleteFileInfo = dbAdapter.select(imageFileName, appThumbFileName, cameraThumbFileName);
        final PtpipInitiator camera = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(), getResources().getString(R.string.theta_ip_address));
        camera.deleteObject(photo.getObjectHandle(), -1);

        try {
            // If the record also has a downloaded image, the record is kept and only its camera
            // thumb name is cleared, so the image stays viewable in the app. Otherwise the record
            // and the circular thumb file are both removed.
            if (deleteFileInfo != null && deleteFileInfo.getImageFileName() != null) {
                deleteFileInfo.setCameraThumbFileName(null);
                dbAdapter.save(deleteFileInfo);
            } else {
                dbAdapter.delete(imageFileName, appThumbFileName, cameraThumbFileName);
                // The file name is CAMERA_THUMB_PREFIX plus the camera thumb name, the same name
                // saveThumb writes.
                deleteFile(Photo.CAMERA_THUMB_PREFIX + photo.getCameraThumbFileName());
            }
        } catch (IOException e) {
            Log.d("CameraAlbumActivity", "Failed to delete the PhotoInfo@" + imageFileName);

        }
    }

    @Override
    protected void transferObject(Photo thumb) {
    }

    /**
     * Obtain the List of Camera Thumbnail Image Keys.
     *
     * @return thumbnailKeyList  the List of Camera Thumbnail Image Keys.
     * @throws IOException    if failed to communicate on the ptp/ip.
     * @throws ThetaException if camera returned the illegal response code on the ptp/ip.
     */
    @Override
    protected List<Photo> getThumbnailKey() throws IOException, ThetaException {
        // Opens one PTP/IP connection, reads the device's serial number and model, and lists all
        // object handles. Each handle becomes a Photo whose camera thumb name is the serial number
        // followed by the handle, e.g. serial "ABC" and handle 17 give "ABC17", so thumbs from
        // different cameras get different names. Errors are logged and rethrown for the caller to
        // handle.
        PtpipInitiator camera = null;
        try {
            camera = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(), getResources().getString(R.string.theta_ip_address));
            final int storageId = -1;
            final int parent = -1;
            DeviceInfo deviceInfo = camera.getDeviceInfo();
            String serialNumber = deviceInfo.getSerialNumber();
            String deviceModel = deviceInfo.getModel();
            final ObjectHandles objHandles = camera.getObjectHandles(storageId, -1, parent);
            List<Photo> allPhotos = new ArrayList<Photo>();
            for (int i = 0; i < objHandles.size(); i++) {
                final int objectHandle = objHandles.getObjectHandle(i);
                String cameraThumbFileName = serialNumber + objectHandle;
                Photo photo = new Photo();
                photo.setObjectHandle(objectHandle);
                photo.setCameraThumbFileName(cameraThumbFileName);
                photo.setDeviceModel(deviceModel);
                photo.setSerialNumber(serialNumber);
                allPhotos.add(photo);
            }
            return allPhotos;
        } catch (IOException e) {
            Log.d("CameraAlbumActivity", "Ptp connection error", e);
            throw e;
        } catch (ThetaException e) {
            Log.d("CameraAlbumActivity", "Ptp connection error", e);
            throw e;
        }
    }

    @Override
    protected int getMaxThumbsCountInRow() {
        return MAX_THUMBS_IN_ROW;
    }

    @Override
    protected LinearLayout makeThumbRow(boolean lastRowInDay) {
        LinearLayout thumbRow = new LinearLayout(this);
        // With a weight sum of four, a child of weight 1 takes a quarter of the row even when the
        // row holds fewer than four thumbs.
        thumbRow.setWeightSum(MAX_THUMBS_IN_ROW);
        return thumbRow;
    }

    @Override
    protected ThumbnailFrameLayout makeThumbFrame(LinearLayout thumbRow, Photo thumb, boolean firstThumbInRow, boolean lastThumbInRow) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with the row as parent but attachToRoot false applies the row's layout params
        // without adding the frame; the caller adds it.
        ThumbnailFrameLayout thumbFrame = (ThumbnailFrameLayout) inflater.inflate(R.layout.camera_circle_thumb, thumbRow, false);

        thumbFrame.setImage(thumb);
        return thumbFrame;
    }

    @Override
    protected boolean saveThumb(Photo key) throws IOException, ThetaException {
        boolean saved;
        String cameraThumbFileName = key.getCameraThumbFileName();
        DBAdapter dbAdapter = new DBAdapter(this);
        PhotoInfo photoInDb = dbAdapter.select(null, null, cameraThumbFileName);
        if (photoInDb != null) {
            photoInDb.setCameraThumbFileName(cameraThumbFileName);
            photoInDb.setObjectHandle(key.getObjectHandle());
            key.init(photoInDb);
            Log.d("loadThumb" ," thumb was saved in app");
            return true;
        }

        final int objectHandle = key.getObjectHandle();
        try {
            final PtpipInitiator camera = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(), getResources().getString(R.string.theta_ip_address));
            final ObjectInfo objectInfo = camera.getObjectInfo(objectHandle);
            int objectFormatCode = objectInfo.getObjectFormat();
            // Objects whose format code is not 14337 are skipped without any file or record being
            // written.
            if (objectFormatCode != 14337) {
                saved = false;
            } else {
                if (objectInfo.getThumbCompressedSize() == 0) {
                    // An object whose thumbnail size is zero is deleted from the camera itself,
                    // not just left out of the list.
                    camera.deleteObject(objectHandle, -1);
                    saved = false;
                } else {

                    // The key is filled from objectInfo here, before its capture date and file
                    // name are read below to build the image file name.
                    key.init(key.getImageFileName(), key.getAppThumbFileName(),
                            cameraThumbFileName, objectInfo, key.getObjectHandle());

                    final PtpObject ptpObject = camera.getThumb(objectHandle);

                    Bitmap circleThumb = ImageUtility.createCircleThumb(ptpObject.getDataObject());
                    // Encode the Bitmap as PNG and save it as a file.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so Android ignores the quality value of 100 for this
                    // format.
                    circleThumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] bytes = baos.toByteArray();
                    // MODE_PRIVATE replaces any existing file of the same name.
                    FileOutputStream thumbFile = openFileOutput(Photo.CAMERA_THUMB_PREFIX + cameraThumbFileName, Context.MODE_PRIVATE);
                    try {
                        thumbFile.write(bytes);
                        thumbFile.flush();
                    } finally {
                        thumbFile.close();
                    }

                    // The image name uses the same model + serial + capture date + file name
                    // formula as GetImageTask. If that image was already downloaded, its stored
                    // image and app thumb names are carried into the new record rather than
                    // replaced.
                    String imageFileName = key.getDeviceModel() + key.getSerialNumber() + key.getCaptureDate() + key.getFilename();
                    photoInDb = dbAdapter.select(imageFileName, null, null);
                    if (photoInDb != null) {
                        key.setImageFileName(photoInDb.getImageFileName());
                        key.setAppThumbFileName(photoInDb.getAppThumbFileName());
                    }
                    dbAdapter.save(new PhotoInfo(key));

                    saved = true;
                }
            }
        } catch (IOException e) {
            Log.d("CameraAlbumActivity", "Ptp connection error", e);
            // On an I/O error the possibly partial thumb file is removed so that getThumb does not
            // later load a truncated PNG. A ThetaException leaves the files alone.
            deleteFile(Photo.CAMERA_THUMB_PREFIX + cameraThumbFileName);
            throw e;
        } catch (ThetaException e) {
            Log.d("CameraAlbumActivity", "Ptp connection error", e);
            throw e;
        }
        return saved;
    }


    /**
     * Getting the thumb from the app's files directory.
     *
     * @param photo the photo instance of thumb of which to be acquired
     * @return the thumb Drawable
     */
    @Override
    protected Drawable getThumb(Photo photo) {
        // Reads the circular PNG written by saveThumb; Drawable.createFromPath gives null if the
        // file is missing or cannot be decoded.
        String cameraThumbFileName = photo.getCameraThumbFileName();
        File cameraThumbPath = getFileStreamPath(Photo.CAMERA_THUMB_PREFIX + cameraThumbFileName);
        return Drawable.createFromPath(cameraThumbPath.getAbsolutePath());
    }

    @Override
    protected int getGettingThumbMaxProgress(int allPhotoSize) {
        // Each transferred list contributes at most 200 steps on top of the full photo count, e.g.
        // 350 not transferred, 120 already transferred and 500 photos give 200 + 500 + 120 = 820.
        int getGettingThumbMaxProgress = Math.min( thumbsNotTransferred.size(), 200) + allPhotoSize +
                Math.min( thumbsAlreadyTransferred.size(), 200);
        return getGettingThumbMaxProgress;
    }

    /**
     * init the EditMenu (operation panel)
     */
    @Override
    protected void initEditMenu() {
        // Uses the camera album drawables for the menu and its select buttons, and hides Export,
        // since export does nothing here.
        findViewById(R.id.layout_album_menu).setBackgroundResource(R.drawable.bg_menu);
        ((ImageButton) findViewById(R.id.btn_all_on)).setImageResource(R.drawable.selector_camera_album_select_all_on);
        ((ImageButton) findViewById(R.id.btn_all_off)).setImageResource(R.drawable.selector_camera_album_select_all_off);
        findViewById(R.id.btn_export).setVisibility(View.GONE);
    }

    @Override
    protected void export(List<Photo> checkedThumbList) {

    }


    /**
     * Downloads a resized copy of one photo. onPreExecute dims the thumb and locks the screen,
     * doInBackground fetches the image while reporting progress, and onPostExecute, back on the UI
     * thread, saves the image, updates the lists and opens the sphere view.
     */
    private class GetImageTask extends AsyncTask<Void, Integer, PtpObject> {
        /**
         * Width and height requested from the camera for the resized image.
         */
        private static final int RESIZE_WIDTH = 2048;
        private static final int RESIZE_HEIGHT = 1024;
        private Photo thumb;
        private ImageView imageView;
        private CircleProgressBar circleProgressBar;
        private boolean isFailedByDeviceBusy = false;

        private GetImageTask(Photo thumb, ImageView imageView, CircleProgressBar circleProgressBar) {
            this.thumb = thumb;
            this.imageView = imageView;
            this.circleProgressBar = circleProgressBar;
        }

        @Override
        protected void onPreExecute() {
            // Both flags stay set until onPostExecute, so the user cannot leave the screen or
            // start another action during the download.
            rejectTransition = true;
            untouchable = true;
            // dim the thumb while the image is being loaded
            imageView.setAlpha(0.5f);
        }

        @Override
        protected PtpObject doInBackground(Void... params) {
            PtpipInitiator camera = null;
            PtpObject ptpObject = null;
            try {
                camera = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(), getResources().getString(R.string.theta_ip_address));

                // The listener is called from the download thread; publishProgress hands each
                // reported value to onProgressUpdate on the UI thread.
                DataReceivedListener dataReceivedListener = new DataReceivedListener() {
                    @Override
                    public void onDataPacketReceived(int dataPacketSize) {
                        publishProgress(dataPacketSize);
                    }
                };

                ptpObject = camera.getResizedImageObject(thumb.getObjectHandle(), RESIZE_WIDTH, RESIZE_HEIGHT, dataReceivedListener);
                return ptpObject;
            } catch (ThetaException e) {
                Log.e("GetImageTask", "failed to get resized image object", e);
                // device busy
                if (8217 == e.getStatus()) {
                    isFailedByDeviceBusy = true;
                    return ptpObject;
                }
            } catch (IOException e) {
                Log.e("GetImageTask", "failed to get resized image object", e);
            }
            closeIllegalPtpConnection();
            return ptpObject;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            circleProgressBar.setProgress(values[0]);
            circleProgressBar.invalidate();
        }


        @Override
        protected void onPostExecute(PtpObject ptpObject) {
            // Three outcomes: busy shows a toast and keeps the screen, a received object is saved
            // and opened, and null without busy means the connection failed, so a toast is shown
            // and the activity finishes.
            if (ptpObject != null || isFailedByDeviceBusy) {
                if (isFailedByDeviceBusy) {
                    deviceBusyToast.show();
                } else {
                    String imageFileName = thumb.getImageFileName();
                    FileOutputStream output = null;
                    try {
                        DBAdapter dbAdapter = new DBAdapter(CameraAlbumActivity.this);
                        byte[] dataObject = ptpObject.getDataObject();
                        // Rebuilt with the same formula as saveThumb so that both methods find the
                        // same record. The camera thumb name is reused as the app thumb name,
                        // pointing the record at the circular PNG already on disk.
                        imageFileName = thumb.getDeviceModel() + thumb.getSerialNumber()
                                + thumb.getCaptureDate() + thumb.getFilename();
                        thumb.setImageFileName(imageFileName);
                        thumb.setAppThumbFileName(thumb.getCameraThumbFileName());

                        // The full image is written to private storage before the record is saved,
                        // so a failed write leaves no record that points to a missing file.
                        output = openFileOutput(imageFileName, Context.MODE_PRIVATE);
                        output.write(dataObject);
                        output.flush();

                        PhotoInfo photo = new PhotoInfo(thumb);
                        dbAdapter.save(photo);

                        reStartLittlePlanetService();

                        // The photo moves from the not-transferred list to the sorted transferred
                        // list. Only tab 0 is rebuilt at once, because the photo must disappear
                        // from it.
                        thumbsNotTransferred.remove(thumb);
                        thumbsAlreadyTransferred.add(thumb);
                        Collections.sort(thumbsAlreadyTransferred);
                        if (selectedTab == 0) {
                            Log.d("showSphereView", "view was remaked");
                            Map<String, List<Photo>> thumbMap = groupThumbsByCaptureDate(thumbsNotTransferred);
                            makeThumbListView(thumbMap);
                        }
                        SphereViewActivity.startView(CameraAlbumActivity.this, imageFileName);
                    } catch (FileNotFoundException e) {
                        // Either exception removes the image file so that no partial file is left
                        // under the name the records use.
                        deleteFile(imageFileName);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save_thumb), Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        deleteFile(imageFileName);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save_thumb), Toast.LENGTH_LONG).show();
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
                // Runs on both the busy and the success path, restoring the progress bar, the
                // thumb's opacity and touch handling.
                circleProgressBar.setProgress(0);
                circleProgressBar.invalidate();
                imageView.setAlpha(1f);
                untouchable = false;
                rejectTransition = false;
            } else {
                failedToConnectToast.show();
                // untouchable is not cleared here, as the activity is closing.
                finish();
                rejectTransition = false;
            }

        }
    }

    /**
     * Reads the camera's still capture mode off the UI thread and finishes this activity when the
     * mode is 0x0000 or -1.
     */
    private class CheckNeedCloseCameraActivityTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            short stillCaptureMode = getStillCaptureMode();
            return stillCaptureMode == 0x0000 || stillCaptureMode == -1;
        }

        @Override
         protected void onPostExecute(Boolean needReturnAlbumActiviy) {
            if(needReturnAlbumActiviy)  finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the capture mode check is repeated each time the user comes
        // back to this screen.
        new CheckNeedCloseCameraActivityTask().execute();
    }
}
