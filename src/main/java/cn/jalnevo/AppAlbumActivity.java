/*
 * Shows the photos stored inside the app as a grid of thumbnails, three to a row, by filling in
 * the callbacks of the thumbnail-list base class (getThumbnailKey, makeThumbRow, makeThumbFrame,
 * getThumb). When the photo viewer returns, onActivityResult records the last opened file name and
 * onWindowFocusChanged then scrolls that thumbnail to the middle and flashes it. Deleting a photo
 * updates its database row and removes the app's private files. Export runs an AsyncTask that
 * waits on a shared latch for the write-storage permission answer, then passes each checked photo
 * in turn through an OpenGL renderer in a GLSurfaceView, advancing from a renderer callback.
 */
package cn.jalnevo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.jalnevo.db.DBAdapter;
import cn.jalnevo.db.entity.PhotoInfo;
import cn.jalnevo.entity.Photo;
import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.eventlistener.OnTiltedImageListener;
import cn.jalnevo.opengl.ExportRenderer;
import cn.jalnevo.util.GoogleAnalyticsTracking;
import cn.jalnevo.util.ImageUtility;
import cn.jalnevo.view.CircleProgressBar;
import cn.jalnevo.view.CircleProgressDialogFragment;
import cn.jalnevo.view.OverScrollableScrollView;
import cn.jalnevo.view.ThumbnailFrameLayout;

import com.theta.lib.ThetaException;
import com.theta.lib.rexif.ExifReadException;
import com.theta.lib.rexif.ExifReader;
import com.theta.lib.rexif.entity.JpegImageData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.DataFormatException;

public class AppAlbumActivity extends ThumbListBaseActivity {

    private static final int MAX_THUMBS_IN_ROW = 3;
    private static final int ANIMATION_TIME = 1000;
    private static final float FROM_ALPHA = 0.9f;
    private static final float TO_ALPHA = 0.0f;
    /**
     * Filled from the photo viewer's result and cleared on the next focus gain, so the
     * scroll-and-flash runs once per return.
     */
    private String lastOpenedImageFileName;
    private GLSurfaceView glView;
    private ExportRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab index and the layout are set before the base class's onCreate runs, and the
        // exportSurfaceView lookup below only works once this layout is in place.
        super.selectedTab = 1;

        super.setContentView(R.layout.activity_app_album);

        super.onCreate(savedInstanceState);
        renderer = new ExportRenderer();
        glView = (GLSurfaceView) findViewById(R.id.exportSurfaceView);
        // GLSurfaceView needs the client version set before setRenderer; calling it afterwards
        // throws, so these two lines must stay in this order.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);
    }

    /**
     * Depth-first search of the view tree for the thumbnail whose photo has this file name;
     * returns the first match, or null when nothing matches.
     */
    private ThumbnailFrameLayout getThumbnailFrameLayouts(ViewGroup parent, String imageFileName) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            ThumbnailFrameLayout thumbnailFrameLayouts;
            if (child instanceof ThumbnailFrameLayout) {
                thumbnailFrameLayouts = (ThumbnailFrameLayout) child;
                boolean equals = thumbnailFrameLayouts.getImage()
                        .getImageFileName()
                        .equals(imageFileName);
                if (equals) {
                    return thumbnailFrameLayouts;
                }
            }

            // A ThumbnailFrameLayout that did not match is also a ViewGroup, so its children are
            // searched as well before the loop moves on.
            if (child instanceof ViewGroup) {
                thumbnailFrameLayouts = getThumbnailFrameLayouts((ViewGroup) child,
                        imageFileName);
                if (thumbnailFrameLayouts != null) {
                    return thumbnailFrameLayouts;
                }
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the album-photo request is handled, and only when the viewer sent data back. A
        // delete flag means the grid is out of date, so it is reloaded.
        if (requestCode == REQUEST_CODE_SELECT_ALBUM_PHOTO && data != null) {
            lastOpenedImageFileName = data.getStringExtra(
                    EXTRA_NAME_LAST_OPENED_IMAGE_FILE_NAME);
            boolean deletedPhoto = data.getBooleanExtra(EXTRA_NAME_PHOTO_DELETED, false);
            if (deletedPhoto) {
                new GetThumbTask().execute();
            }
        }
    }

    private void slideToCenter(ThumbnailFrameLayout frameLayout) {
        OverScrollableScrollView scrollView = (OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview);
        ViewGroup thumbRow = (ViewGroup) frameLayout.getParent();

        int thmRowTop = thumbRow.getTop();
        int thmRowHeight = thumbRow.getHeight();
        int scrollViewHeight = scrollView.getHeight();

        // Puts the row's centre at the middle of the visible area. Example: row top 900, row
        // height 200, scroll view height 1000 gives 900 - 500 + 100 = 500, and the row's centre
        // (1000) then sits 500 px below the new scroll position, at mid-screen.
        int moveAmount = (thmRowTop - (scrollViewHeight / 2) + (thmRowHeight / 2));

        scrollView.scrollTo(0, moveAmount);
    }

    private void fadeInThumbnail(ThumbnailFrameLayout frameLayout) {
        View dummyLayout = frameLayout.findViewById(R.id.dummy_for_animation);
        dummyLayout.setVisibility(View.VISIBLE);
        // An overlay inside the frame is made visible and faded from 0.9 to fully transparent over
        // 1000 ms. fillAfter keeps it transparent when the animation ends instead of snapping back
        // to opaque.
        AlphaAnimation animation = new AlphaAnimation(FROM_ALPHA, TO_ALPHA);
        animation.setDuration(ANIMATION_TIME);
        animation.setFillAfter(true);
        dummyLayout.startAnimation(animation);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The name is cleared after every focus gain, so later gains, for example after a dialog
        // closes, do not repeat the scroll and flash.
        if (hasFocus) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.thumb_linear_layout);
            ThumbnailFrameLayout thumbnailFrameLayouts = getThumbnailFrameLayouts(
                    linearLayout, lastOpenedImageFileName);
            if (thumbnailFrameLayouts != null) {
                //scroll to moving selected thumbnailView to center
                slideToCenter(thumbnailFrameLayouts);
                //ImageView animation
                fadeInThumbnail(thumbnailFrameLayouts);
            }
            lastOpenedImageFileName = null;
        }
    }

    /**
     * In the foreground the album opens at once. Otherwise the launch is kept in the static
     * onActivityStartListener, replacing any earlier pending one, and runs when that listener is
     * called.
     */
    public static void startView(final Activity activity) {
        if (isApplicationForeground(activity)) {
            startViewAppAlbum(activity);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewAppAlbum(activity);
                }
            };
        }
    }

    private static void startViewAppAlbum(Activity activity) {
        Intent intent = new Intent(activity, AppAlbumActivity.class);

        // 既に存在しているAcivityの再利用
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With SINGLE_TOP plus CLEAR_TOP, an existing album instance is brought to the front, the
        // activities above it are closed, and the intent goes to onNewIntent instead of a new
        // instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.startActivity(intent);
    }

    @Override
    protected void refresh() {
        new GetThumbTask().execute();
    }

    @Override
    protected void showSphereView(Photo thumb, View view, CircleProgressBar circleProgressBar) {
        // untouchable is set only for the duration of the startView call and is cleared straight
        // after it returns.
        untouchable = true;
        // 球面表示処理
        SphereViewActivity.startView(this, thumb.getImageFileName());
        untouchable = false;
    }

    @Override
    protected void deleteObject(Photo photo) throws IOException {
        GoogleAnalyticsTracking.track(this, GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                GoogleAnalyticsTracking.ACTION_DELETE,
                GoogleAnalyticsTracking.LABEL_DELETE_EXEC_FROM_APP_ALBUM_LIST);

        String imageFileName = photo.getImageFileName();
        String appThumbFileName = photo.getAppThumbFileName();
        String cameraThumbFileName = photo.getCameraThumbFileName();

        DBAdapter dbAdapter = new DBAdapter(this);
        if (cameraThumbFileName != null) {
            PhotoInfo photoOnlyInCamera = new PhotoInfo(photo);
            photoOnlyInCamera.setImageFileName(null);
            photoOnlyInCamera.setAppThumbFileName(null);
            dbAdapter.save(photoOnlyInCamera);

        } else {
            dbAdapter.delete(imageFileName, appThumbFileName, cameraThumbFileName);
            if (photo.getAppThumbFileName() != null) {
                deleteFile(photo.getAppThumbFileName());
            }
        }
        deleteFile(photo.getImageFileName());
    }

    @Override
    protected void transferObject(Photo thumb) {
        // AppAlbum上での転送は無し
    }

    @Override
    protected List<Photo> getThumbnailKey() throws IOException, ThetaException {
        DBAdapter dbAdapter = new DBAdapter(this);
        // Each database row for a photo held in the app becomes one Photo, in the order the query
        // returns them.
        List<PhotoInfo> photosInApp = dbAdapter.selectPhotosInApp();

        List<Photo> photos = new ArrayList<Photo>();
        for (PhotoInfo photoInfoEntity : photosInApp) {
            Photo photo = new Photo(photoInfoEntity);
            photos.add(photo);
        }
        return photos;
    }

    @Override
    protected int getMaxThumbsCountInRow() {
        return MAX_THUMBS_IN_ROW;
    }

    @Override
    protected LinearLayout makeThumbRow(boolean lastRowInDay) {
        LinearLayout thumbRow = new LinearLayout(this);

        // Every row except the last of a day gets bottom padding of app_thumb_margin. A weight sum
        // of 3 gives each weight-1 cell a third of the width.
        if (!lastRowInDay) {
            int appThumbMargin = (int) getResources().getDimension(R.dimen.app_thumb_margin);
            thumbRow.setPadding(0, 0, 0, appThumbMargin);
        }
        thumbRow.setWeightSum(MAX_THUMBS_IN_ROW);
        return thumbRow;
    }

    @Override
    protected ThumbnailFrameLayout makeThumbFrame(LinearLayout thumbRow, Photo thumb,
            boolean firstThumbInRow, boolean lastThumbInRow) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // サムネイル生成
        ThumbnailFrameLayout thumbFrame;
        String appThumbFileName = thumb.getAppThumbFileName();
        String cameraThumbFileName = thumb.getCameraThumbFileName();
        // A circle thumbnail is used when there is no app thumbnail, or when it is the same file
        // as the camera's. A separate app thumbnail gets the little-planet layout.
        if (appThumbFileName == null || appThumbFileName.equals(cameraThumbFileName)) {
            thumbFrame = (ThumbnailFrameLayout) inflater.inflate(R.layout.app_circle_thumb,
                    thumbRow, false);
        } else {
            // アプリ内サムネイルを使う
            thumbFrame = (ThumbnailFrameLayout) inflater.inflate(R.layout.little_planet_thumb,
                    thumbRow, false);
        }

        thumbFrame.setImage(thumb);

        // Only a cell that is neither first nor last gets new params here: zero width, weight 1
        // and side margins. With three per row, that is the middle one, which spaces it from its
        // neighbours. The end cells keep their inflated params.
        if (!firstThumbInRow && !lastThumbInRow) {
            int appThumbMargin = (int) getResources().getDimension(R.dimen.app_thumb_margin);
            LinearLayout.LayoutParams middleThumbMargin = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            middleThumbMargin.setMargins(appThumbMargin, 0, appThumbMargin, 0);
            thumbFrame.setLayoutParams(middleThumbMargin);
        }

        return thumbFrame;
    }

    @Override
    protected boolean saveThumb(Photo key) throws IOException, ExifReadException {
        // Nothing is written, and true is always returned, because getThumb reads thumbnails from
        // files that already exist.
        return true;
    }

    @Override
    protected Drawable getThumb(Photo photo) throws IOException, ExifReadException {
        Drawable drawable;

        // アプリ内サムネイルが存在する場合はそれを使う
        if (photo.getAppThumbFileName() != null) {
            File appThumbFile = getFileStreamPath(photo.getAppThumbFileName());
            // まだ存在しない場合はカメラ内サムネイルを使う
            if (!appThumbFile.exists()) {
                appThumbFile = getFileStreamPath(Photo.CAMERA_THUMB_PREFIX
                        + photo.getAppThumbFileName());
            }
            drawable = Drawable.createFromPath(appThumbFile.getAbsolutePath());
        } else {
            // アプリ内サムネイルが存在しない場合は、画像からサムネイルを作成する
            File tempOriginalFile = getFileStreamPath(photo.getImageFileName());
            ExifReader exif = new ExifReader(tempOriginalFile);
            JpegImageData thumbnail = exif.getThumbnail();
            if (thumbnail == null) {
                // サムネイルが存在しない場合
                drawable = null;
            } else {
                Bitmap circleThumb = ImageUtility.createCircleThumb(thumbnail.getData());
                drawable = new BitmapDrawable(getResources(), circleThumb);
            }
        }

        return drawable;
    }

    @Override
    protected int getGettingThumbMaxProgress(int allPhotoSize) {
        // Caps the progress maximum at 200. For example, 350 photos give 200 and 12 photos give
        // 12.
        return Math.min(allPhotoSize, 200);
    }

    @Override
    protected void initEditMenu() {
        // Uses the app album's menu background and select-all icons. The transfer button is
        // hidden, matching the empty transferObject on this screen.
        findViewById(R.id.layout_album_menu)
                .setBackgroundResource(R.drawable.app_bg_menu);
        ((ImageButton) findViewById(R.id.btn_all_on)).
                setImageResource(R.drawable.selector_app_album_select_all_on);
        ((ImageButton) findViewById(R.id.btn_all_off)).
                setImageResource(R.drawable.selector_app_album_select_all_off);
        findViewById(R.id.btn_trans_off)
                .setVisibility(View.GONE);
    }

    @Override
    protected void export(List<Photo> checkedThumbList) {
        new ExportImageTask(checkedThumbList).execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts down before anything else, whatever the request code or answer, so an export
        // thread waiting in doInBackground is always released.
        countDownLatch.countDown();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Shows an undismissable progress dialog and requests permission if needed, then loads the
     * first photo in the background. Later photos are driven from the renderer's callback.
     * doInBackground returns as soon as capture starts, so on success the dialog is closed from
     * the listener, not from onPostExecute.
     */
    protected class ExportImageTask extends AsyncTask<Void, Integer, Boolean> {

        private CircleProgressDialogFragment cpDialog = new CircleProgressDialogFragment();
        /**
         * Count of tilt bitmaps received so far; published as the dialog's progress.
         */
        private int progress = 0;
        private boolean error;
        /**
         * The photo currently loaded into the renderer. The listener replaces it as the export
         * moves to the next photo.
         */
        private File file = null;
        private List<Photo> thumbList;

        public ExportImageTask(List<Photo> checkedThumbList) {
            thumbList = checkedThumbList;
        }

        @Override
        protected void onPreExecute() {
            cpDialog = new CircleProgressDialogFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            cpDialog.show(ft, "ProgressDialog");
            cpDialog.setCancelable(false);

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Made before the request, so an answer that comes at once still finds it.
                countDownLatch = new CountDownLatch(1);
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        3);
            }
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        protected Boolean doInBackground(Void... params) {
            // thumbList must not be empty, since next() on an empty iterator throws
            // NoSuchElementException. The listener shares this iterator, so the first photo is
            // taken here and the rest there.
            final Iterator<Photo> photos = thumbList.iterator();
            file = getFileStreamPath(photos.next().getImageFileName());
            cpDialog.setMaxProgress(thumbList.size());

            try {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Android 6, API 23以上でパーミッシンの確認
                    // Blocks this background thread until onRequestPermissionsResult counts the
                    // latch down, whatever the user answered.
                    countDownLatch.await();
                }
                // Loads the first photo. A load failure is tracked as cannot-write, a wrong aspect
                // ratio under its own label, and an interrupted wait also as cannot-write. Each
                // case sets error and returns false.
                renderer.changeTexture(file);
            } catch (IOException e) {
                GoogleAnalyticsTracking.track(getApplicationContext(),
                        GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                        GoogleAnalyticsTracking.ACTION_EXPORT,
                        GoogleAnalyticsTracking.ERROR_WITH_CANT_WRITE);
                error = true;
                return false;
            } catch (DataFormatException e) {
                GoogleAnalyticsTracking.track(getApplicationContext(),
                        GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                        GoogleAnalyticsTracking.ACTION_EXPORT,
                        GoogleAnalyticsTracking.ERROR_WITH_WRONG_ASPECT);
                error = true;
                return false;
            } catch (InterruptedException e) {
                GoogleAnalyticsTracking.track(getApplicationContext(),
                        GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                        GoogleAnalyticsTracking.ACTION_EXPORT,
                        GoogleAnalyticsTracking.ERROR_WITH_CANT_WRITE);
                error = true;
                return false;
            } finally {
                // finally runs before the false is handed back, so a failed start closes the
                // dialog with the failure toast.
                if (error) {
                    dialogClose(error);
                }
            }

            // For each tilt bitmap, the listener counts progress, exports the current photo and,
            // if more remain, loads the next one. Its own error field hides the task's field.
            // Example with two photos: the first call publishes 1, exports, finds a next photo and
            // loads it. The second call publishes 2, exports, finds none and calls
            // dialogClose(false).
            OnTiltedImageListener onTiltedImageListener = new OnTiltedImageListener() {
                boolean hasNext;
                boolean error = false;

                @Override
                public void onCreate(Bitmap tiltBitmap) {
                    // tiltBitmap存在
                    publishProgress(++progress);
                    try {
                        if (renderer.export(getApplicationContext(), file, tiltBitmap) != null) {
                            // 傾き補正成功
                            hasNext = photos.hasNext();
                            if (hasNext) {
                                // 次画像有り
                                // 書き出し開始
                                file = getFileStreamPath(photos.next().getImageFileName());
                                renderer.changeTexture(file);
                            }
                        } else {
                            error = true;
                        }
                    } catch (IOException e) {
                        GoogleAnalyticsTracking.track(getApplicationContext(),
                                GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                                GoogleAnalyticsTracking.ACTION_EXPORT,
                                GoogleAnalyticsTracking.ERROR_WITH_CANT_WRITE);
                        error = true;
                    } catch (DataFormatException e) {
                        GoogleAnalyticsTracking.track(getApplicationContext(),
                                GoogleAnalyticsTracking.CATEGORY_UI_ACTION,
                                GoogleAnalyticsTracking.ACTION_EXPORT,
                                GoogleAnalyticsTracking.ERROR_WITH_WRONG_ASPECT);
                        error = true;
                    } finally {
                        // hasNext starts false, so an export that throws or returns null before
                        // the first successful step also closes the dialog, with the failure
                        // message.
                        if (!hasNext || error) {
                            dialogClose(error);
                        }
                    }
                }
            };

            // Only starts capture. The task reports true at once, and the rest of the export
            // happens in the listener callbacks.
            renderer.startCaptureTiltedImage(onTiltedImageListener);
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            cpDialog.setProgress(values[0]);
        }

        /**
         * Called from background threads, so the dialog and toast work is posted to the UI thread.
         * dismissAllowingStateLoss still dismisses after the activity state has been saved, and
         * the menu is closed on both success and failure.
         */
        private void dialogClose(final boolean isError) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (cpDialog != null && cpDialog.getDialog() != null) {
                        cpDialog.dismissAllowingStateLoss();
                    }
                    if (isError) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.text_export_failed),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.text_export_completed),
                                Toast.LENGTH_SHORT).show();
                    }
                    closeMenu();
                }
            });
        }
    }

}
