/*
 * Shows a scrolling, date-grouped grid of photo thumbnails for an album and lets the user select
 * photos to transfer, export or delete. onCreate wires the buttons and starts GetThumbTask, which
 * fetches thumbnail keys through subclass hooks, splits them into not-transferred and
 * already-transferred lists, preloads images for up to RECENT_PHOTOS entries per list, and hands a
 * date-keyed map to makeThumbListView. That method builds header and row views and registers
 * per-row scroll and layout listeners that call loadThumb, which loads or drops images as rows
 * enter or leave a band around the screen. Select mode, transfer state and the selected tab are
 * static flags shared by every instance, and checkedThumbList holds the selection that the
 * transfer, delete and export paths consume.
 */
package cn.jalnevo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.jalnevo.db.DBAdapter;
import cn.jalnevo.db.entity.PhotoInfo;
import cn.jalnevo.entity.Photo;
import cn.jalnevo.eventlistener.OnOverScrollRefreshListener;
import cn.jalnevo.util.GoogleAnalyticsTracking;
import cn.jalnevo.view.CircleProgressBar;
import cn.jalnevo.view.CircleProgressDialogFragment;
import cn.jalnevo.view.OverScrollableScrollView;
import cn.jalnevo.view.SquareImageView;
import cn.jalnevo.view.ThetaDialogFragment;
import cn.jalnevo.view.ThumbnailFrameLayout;

import com.theta.lib.PtpipInitiator;
import com.theta.lib.ThetaException;
import com.theta.lib.ptpip.entity.PtpObject;
import com.theta.lib.ptpip.eventlistener.DataReceivedListener;
import com.theta.lib.rexif.ExifReadException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

/**
 * Subclasses supply where thumbnails come from, how rows and frames are built and how each action
 * is carried out; this base class owns the photo lists, the selection and the background workflows
 * that tie them together.
 */
public abstract class ThumbListBaseActivity extends
        AlbumTabBaseActivity {

    /**
     * Tag put on views whose image was preloaded by GetThumbTask; loadThumb compares a view's tag
     * with this exact constant by reference, and tagged views keep their image when they scroll
     * out of the loading band.
     */
    private static final String DONT_REMOVE_THUMBNAIL_IMAGE = "DONT_REMOVE_THUMBNAIL_IMAGE";

    /**
     * Opacity of an unchecked thumbnail, and below it of a checked one; the click handler, the
     * long-press handler and setVisibilityAllCheckMark switch between the two.
     */
    protected static final float THUMB_ALPHA_OFF = 1.0f;
    protected static final float THUMB_ALPHA_ON = 0.5f;

    /**
     * Static, so shared by every instance of every subclass. onCreate resets selectMode, but
     * isTransfer and isTransferCancel keep their values across instances; isTransfer is set for
     * the whole life of TransferImageTask and blocks opening photos, refreshing and finishing by
     * the back key.
     */
    protected static boolean selectMode = false;
    protected static boolean isTransfer = false;
    /**
     * Set by CancelTransferDialog and read by the transfer loop only after a photo has been fully
     * saved, which then resets it and stops.
     */
    protected static boolean isTransferCancel = false;

    /**
     * Cap on thumbnails preloaded per list by GetThumbTask. With 350 photos not transferred and 50
     * transferred, 200 + 50 are preloaded and the other 150 load lazily as their rows scroll near
     * the screen.
     */
    protected static final int RECENT_PHOTOS = 200;

    /**
     * Tab bar hidden while in select mode; its height is also the amount openMenu adds to, and
     * closeMenu removes from, the list's bottom padding.
     */
    private LinearLayout tab;
    protected OverScrollableScrollView overScrollableView;
    protected ToggleButton btnSelect;
    protected ToggleButton btnCancel;
    private LinearLayout album_menu;
    protected ImageButton btnSelectAll;
    protected ImageButton btnCancelAll;
    protected Button btnTransfer;
    protected Button btnDelete;
    protected Button btnExport;

    /**
     * Tab indices compared with selectedTab by getLoadedThumbList and updateSelectModeView; any
     * other value makes getLoadedThumbList return an empty list.
     */
    protected static final int TAB_NOT_TRANSFERRED = 0;
    protected static final int TAB_ALREADY_TRANSFERRED = 1;
    protected static final int TAB_ALL = 2;

    /**
     * Static, so the chosen tab stays the same when another instance is created.
     */
    protected static int selectedTab = TAB_NOT_TRANSFERRED;
    protected static int selectedTabInCameraActivity = 0;

    /**
     * Filled by categorizeThumbList according to whether a photo already has an image file name;
     * GetThumbTask gives both fresh instances, and the transfer and delete tasks move or remove
     * photos in them from background threads.
     */
    protected List<Photo> thumbsNotTransferred;
    protected List<Photo> thumbsAlreadyTransferred;

    /**
     * Every listener makeThumbListView registers on the container's ViewTreeObserver is kept here,
     * so the next rebuild can unregister them; without that, listeners of rows from an earlier
     * build would keep calling loadThumb.
     */
    private List<OnScrollChangedListener> scrollListeners = new ArrayList<OnScrollChangedListener>();
    private List<OnGlobalLayoutListener> globalLayoutListeners = new ArrayList<OnGlobalLayoutListener>();

    /**
     * Current selection, in the order items were checked. Filled by tap, long press or select-all;
     * cleared by closeMenu, right after a transfer starts and at the end of a deletion.
     */
    protected List<Photo> checkedThumbList = new ArrayList<Photo>();

    /**
     * Static band one screen height above and below the visible screen, set by makeThumbListView;
     * loadThumb treats a row whose head view lies in it as on screen.
     */
    private static Rect thumbnailLoadingArea;

    /**
     * Columns per row, used as the modulus that decides where rows start and end in
     * makeThumbListView.
     */
    protected abstract int getMaxThumbsCountInRow();

    /**
     * Called on background threads by both GetThumbTask and LoadThumbTask; a thrown exception
     * leaves the photo without an image instead of failing the task.
     */
    protected abstract Drawable getThumb(Photo thumb) throws IOException,
            ExifReadException;

    /**
     * Called once per key before categorizing; returning false or throwing ExifReadException drops
     * the photo from the list, and an IOException is handled according to whether the photo is
     * saved in the app.
     */
    protected abstract boolean saveThumb(Photo thumbKey) throws IOException, ThetaException, ExifReadException;

    /**
     * Full list of photos to show; an exception from it makes GetThumbTask return null, which
     * shows the failure toast and finishes the activity.
     */
    protected abstract List<Photo> getThumbnailKey() throws IOException, ThetaException;

    /**
     * Upper bound for the loading dialog. GetThumbTask advances one step per key in the camera
     * album, plus one per preloaded thumbnail in every subclass.
     */
    protected abstract int getGettingThumbMaxProgress(int allThumbCount);

    protected abstract void transferObject(Photo thumb);

    protected abstract LinearLayout makeThumbRow(boolean lastRow);

    /**
     * The frame returned must contain a SquareImageView with id circle_thumb, a CircleProgressBar
     * with id circle_progress_bar and an ImageView with id check_mark; makeThumbListView looks up
     * all three.
     */
    protected abstract ThumbnailFrameLayout makeThumbFrame(LinearLayout thumbRow, Photo photo, boolean isHead, boolean isTail);

    protected abstract void showSphereView(Photo thumb, View v, CircleProgressBar circleProgressBar);

    /**
     * Used by both the delete task and, when the matching setting is on, the transfer task; an
     * exception there aborts the transfer and, for the camera album, the deletion.
     */
    protected abstract void deleteObject(Photo thumb) throws IOException, ThetaException;

    protected abstract void export(List<Photo> checkedThumbList);

    protected abstract void initEditMenu();

    protected abstract void refresh();

    /**
     * initEditMenu runs before the edit buttons are looked up. The thumbnail task is started
     * before overScrollableView is assigned; its onPostExecute is posted to the UI thread, so it
     * runs only after onCreate returns and the field is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A leftover true from an earlier instance is cleared, since the flag is static.
        selectMode = false;

        initEditMenu();

        tab = (LinearLayout) findViewById(R.id.tab_bar);

        btnSelectAll = (ImageButton) findViewById(R.id.btn_all_on);
        // Both bulk buttons start disabled; GetThumbTask.onPostExecute enables select-all once at
        // least one photo is loaded, and updateSelectModeView manages them afterwards.
        btnSelectAll.setEnabled(false);
        btnSelectAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is replaced rather than extended, so photos checked earlier are
                // not added twice.
                checkedThumbList.clear();
                checkedThumbList.addAll(getLoadedThumbList());
                setAllCheckMark();
            }
        });

        btnCancelAll = (ImageButton) findViewById(R.id.btn_all_off);
        btnCancelAll.setEnabled(false);
        btnCancelAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkedThumbList.clear();
                clearAllCheckMark();
            }
        });

        btnTransfer = (Button) findViewById(R.id.btn_trans_off);
        btnTransfer.setClickable(false);
        btnTransfer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sorting puts the selection back in list order regardless of tap order. The array
                // is copied before the list is cleared, so the task keeps its photos.
                Collections.sort(checkedThumbList);
                new TransferImageTask().execute(checkedThumbList.toArray(new Photo[checkedThumbList.size()]));
                checkedThumbList.clear();
            }
        });

        btnExport = (Button) findViewById(R.id.btn_export);

        btnExport.setClickable(false);
        btnExport.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ExportDialog confirmDialog = new ExportDialog();
                confirmDialog.show(getFragmentManager(), null);
            }
        });

        btnDelete = (Button) findViewById(R.id.btn_del_off);

        btnDelete.setClickable(false);
        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteDialog confirmDialog = new DeleteDialog();
                confirmDialog.show(getFragmentManager(), null);
            }
        });

        album_menu = (LinearLayout) findViewById(R.id.layout_album_menu);
        // Clickable with an empty handler so taps on the menu bar are consumed and do not reach
        // views below it.
        album_menu.setClickable(true);
        album_menu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        new GetThumbTask().execute();

        overScrollableView = (OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview);
        // Pull-to-refresh is ignored while selecting or transferring; what a refresh does is up to
        // the subclass.
        overScrollableView.setOnOverScrollRefreshListener(new OnOverScrollRefreshListener() {
            @Override
            public void onRefresh() {
                if (!selectMode && !isTransfer) {
                    refresh();
                }
            }
        });
    }

    /**
     * Loads the whole album off the UI thread; a null result means the connection failed, and
     * onPostExecute then shows a toast and finishes the activity.
     */
    protected class GetThumbTask extends
            AsyncTask<Void, Integer, Map<String, List<Photo>>> {

        CircleProgressDialogFragment cpDialog = new CircleProgressDialogFragment();

        @Override
        protected void onPreExecute() {

            cpDialog = new CircleProgressDialogFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            cpDialog.show(ft, "ProgressDialog");
            cpDialog.setCancelable(false);
            // Views and lists from an earlier load are discarded here, on the UI thread, before
            // the background step fills new lists.
            LinearLayout thumb_list = (LinearLayout) findViewById(R.id.thumb_linear_layout);
            thumb_list.removeAllViews();

            thumbsNotTransferred = new ArrayList<Photo>();
            thumbsAlreadyTransferred = new ArrayList<Photo>();

        }

        @Override
        protected Map<String, List<Photo>> doInBackground(Void... params) {

            Map<String, List<Photo>> thumbsMapGroupedByDay = null;

            try {
                List<Photo> allThumbList = getThumbnailKey();
                cpDialog.setMaxProgress(getGettingThumbMaxProgress(allThumbList.size()));
                int progress = 0;
                List<Photo> ignoredThumbList = new ArrayList<>();
                for (Photo thumbKey : allThumbList) {
                    // Only the camera album counts each key as a progress step; other subclasses
                    // advance the dialog only while preloading thumbnails.
                    if (ThumbListBaseActivity.this instanceof CameraAlbumActivity)
                        publishProgress(++progress);
                    try {
                        boolean success = saveThumb(thumbKey);
                        if (!success) {
                            ignoredThumbList.add(thumbKey);
                        }
                    } catch (IOException e) {
                        // An IOException for a photo already saved in the app only drops that
                        // photo; otherwise the connection is closed and the whole load returns
                        // null.
                        if (!thumbKey.isSavedInApp(ThumbListBaseActivity.this)) {
                            closeIllegalPtpConnection();
                            return thumbsMapGroupedByDay;
                        } else {
                            ignoredThumbList.add(thumbKey);
                        }
                    } catch (ExifReadException e) {
                        ignoredThumbList.add(thumbKey);
                    }
                }
                // Dropped photos are removed after the loop, since removing them while iterating
                // allList would throw ConcurrentModificationException.
                allThumbList.removeAll(ignoredThumbList);

                // Sorting by the natural order of Photo here fixes the order of both lists and
                // therefore of the date groups built later.
                Collections.sort(allThumbList);

                categorizeThumbList(allThumbList);

                // only allocate thumbnail to recent photos
                progress = setThumbToRecentPhotos(thumbsNotTransferred, progress);
                // Progress carries on from the first list. Camera album with 300 keys, 250 not
                // transferred and 50 transferred: keys take steps 1 to 300, preloading the first
                // list 301 to 500, the second 501 to 550.
                setThumbToRecentPhotos(thumbsAlreadyTransferred, progress);

            } catch (IOException | ThetaException e) {
                closeIllegalPtpConnection();
                return thumbsMapGroupedByDay;
            }

            // Both lists are filled, but only the photos of the selected tab are grouped and
            // shown.
            thumbsMapGroupedByDay = groupThumbsByCaptureDate(getLoadedThumbList());
            return thumbsMapGroupedByDay;
        }

        /**
         * Walks at most RECENT_PHOTOS entries from the head of the list, taking one progress step
         * per photo even when loading fails; a failure leaves the photo without an image for
         * loadThumb to retry. Returns the updated progress count.
         */
        private int setThumbToRecentPhotos(List<Photo> thumbsSource, int progress) {
            int loadedThumbCount = 0;
            for (Photo photo : thumbsSource) {
                if (loadedThumbCount >= RECENT_PHOTOS) {
                    break;
                }
                try {
                    publishProgress(++progress);
                    photo.setThumb(getThumb(photo));
                } catch (ExifReadException | IOException e) {
                }
                loadedThumbCount++;
            }
            return progress;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread with the running step count.
            cpDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Map<String, List<Photo>> thumbsMapGroupedByDay) {
            // Any non-null map, even an empty one, counts as a successful load.
            if (thumbsMapGroupedByDay != null) {

                makeThumbListView(thumbsMapGroupedByDay);

                // Re-running onCreateOptionsMenu lets the select toggle be enabled now that the
                // list size is known.
                invalidateOptionsMenu();
                if (getLoadedThumbList().size() < 1) {
                    btnSelectAll.setEnabled(false);
                } else {
                    btnSelectAll.setEnabled(true);
                }
                // With nothing checked yet, every action that works on the selection stays
                // disabled.
                btnCancelAll.setEnabled(false);
                btnTransfer.setEnabled(false);
                btnExport.setEnabled(false);
                btnDelete.setEnabled(false);
            }
            else {
                failedToConnectToast.show();
                finish();

            }
            // Dismissed on both paths, allowing state loss because the activity may already be
            // finishing.
            cpDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * In select mode a tap toggles the photo, using whether its check mark is shown as the current
     * state; outside select mode it opens the photo unless a transfer is running.
     */
    protected void setOnThumbClickListener(View view,
                                           final Photo thumb, final CircleProgressBar circleProgressBar, final ImageView check) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectMode) {
                    if (check.isShown()) {
                        check.setVisibility(View.INVISIBLE);
                        view.setAlpha(THUMB_ALPHA_OFF);
                        checkedThumbList.remove(thumb);
                        // Unchecking the last photo leaves select mode through closeMenu instead
                        // of staying there with nothing selected.
                        if (checkedThumbList.size() > 0) {
                            updateSelectModeView();
                        } else {
                            closeMenu();
                        }
                    } else {
                        view.setAlpha(THUMB_ALPHA_ON);
                        checkedThumbList.add(thumb);
                        check.setVisibility(View.VISIBLE);
                        updateSelectModeView();
                    }
                } else if (!isTransfer) {
                    showSphereView(thumb, v, circleProgressBar);
                }
            }
        });
    }

    /**
     * Title shows the count of checked photos, and the action buttons follow it; transfer is only
     * managed for the camera album outside the already-transferred tab. Select-all stays enabled
     * while fewer photos are checked than loaded: with 5 loaded and 5 checked it is disabled.
     */
    private void updateSelectModeView() {
        if (checkedThumbList.size() > 0) {
            setTitle(String.format(getString(R.string.select_count), checkedThumbList.size()));
            btnCancelAll.setEnabled(true);
            btnExport.setEnabled(true);
            btnDelete.setEnabled(true);
            if (this instanceof CameraAlbumActivity
                    && selectedTab != TAB_ALREADY_TRANSFERRED) {
                btnTransfer.setEnabled(true);
            }
        } else {
            setTitle(R.string.select_item);
            btnCancelAll.setEnabled(false);
            btnExport.setEnabled(false);
            btnDelete.setEnabled(false);

            if (this instanceof CameraAlbumActivity
                    && selectedTab != TAB_ALREADY_TRANSFERRED) {
                btnTransfer.setEnabled(false);
            }
        }
        if (checkedThumbList.size() < getLoadedThumbList().size()) {
            btnSelectAll.setEnabled(true);
        } else {
            btnSelectAll.setEnabled(false);
        }
    }

    /**
     * A photo with an image file name counts as already transferred. Photos are appended, never
     * cleared, so callers must start from fresh lists as GetThumbTask does.
     */
    protected void categorizeThumbList(List<Photo> allThumbList) {
        for (Photo photo : allThumbList) {
            if (photo.getImageFileName() != null) {
                thumbsAlreadyTransferred.add(photo);
            } else {
                thumbsNotTransferred.add(photo);
            }
        }
    }

    /**
     * For the first two tabs the live field is returned, so changes to the result change the
     * field; TAB_ALL builds a new merged and sorted list, and an unknown tab gives an empty one.
     */
    protected List<Photo> getLoadedThumbList() {

        List<Photo> loadedThumbList;

        if (selectedTab == TAB_NOT_TRANSFERRED) {
            loadedThumbList = thumbsNotTransferred;
        } else if (selectedTab == TAB_ALREADY_TRANSFERRED) {
            loadedThumbList = thumbsAlreadyTransferred;
        } else if (selectedTab == TAB_ALL) {
            loadedThumbList = new ArrayList<Photo>();
            loadedThumbList.addAll(thumbsNotTransferred);
            loadedThumbList.addAll(thumbsAlreadyTransferred);
            Collections.sort(loadedThumbList);
        } else {
            loadedThumbList = new ArrayList<Photo>();
        }
        return loadedThumbList;
    }

    /**
     * LinkedHashMap keeps keys in the order each date first appears, so sorted input gives dates
     * in sorted order and photos in input order within a day. Photos whose dates format to the
     * same string under the localized pattern share one group.
     */
    protected Map<String, List<Photo>> groupThumbsByCaptureDate(List<Photo> allThumbList) {
        SimpleDateFormat displayFormat = new SimpleDateFormat(getResources()
                .getString(R.string.locarized_date_pattern), Locale.getDefault());

        Map<String, List<Photo>> thumbsMapGroupedByDay = new LinkedHashMap<String, List<Photo>>();
        for (Photo photo : allThumbList) {
            String displayCaptureDate = photo.getLocarizedCaptureDate(displayFormat);
            if (thumbsMapGroupedByDay.get(displayCaptureDate) == null) {
                List<Photo> dailyThumbList = new ArrayList<Photo>();
                dailyThumbList.add(photo);
                thumbsMapGroupedByDay.put(displayCaptureDate, dailyThumbList);
            } else {
                List<Photo> dailyThumbList = thumbsMapGroupedByDay.get(displayCaptureDate);
                dailyThumbList.add(photo);
            }
        }
        return thumbsMapGroupedByDay;
    }

    @SuppressLint("NewApi")
    protected void makeThumbListView(Map<String, List<Photo>> thumbsMapGroupedByDay) {
        final OverScrollableScrollView scrollView = (OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview);
        scrollView.setGlobalLayoutListener();
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.thumb_linear_layout);
        final ViewTreeObserver viewTreeObserver = linearLayout.getViewTreeObserver();
        for (OnScrollChangedListener scrollListener : scrollListeners) {
            viewTreeObserver.removeOnScrollChangedListener(scrollListener);
        }
        // removeGlobalOnLayoutListener is the name before Jelly Bean; removeOnGlobalLayoutListener
        // exists from that level on, which is why NewApi lint is suppressed on this method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            for (OnGlobalLayoutListener globalLayoutListener : globalLayoutListeners) {
                viewTreeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
            }
        } else {
            for (OnGlobalLayoutListener globalLayoutListener : globalLayoutListeners) {
                viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
            }
        }
        scrollListeners.clear();
        globalLayoutListeners.clear();

        linearLayout.removeAllViews();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenBuffer = dm.heightPixels;
        // On a screen 1920 pixels tall the band runs from -1920 to 3840, so rows up to one screen
        // above or below the view start loading before they scroll in.
        thumbnailLoadingArea = new Rect(0, -screenBuffer, dm.widthPixels, dm.heightPixels + screenBuffer);

        for (String captureDate : thumbsMapGroupedByDay.keySet()) {
            List<Photo> dailyThumbList = thumbsMapGroupedByDay.get(captureDate);
            TextView tv = new TextView(this);
            tv.setBackgroundResource(R.color.capture_date_bg);
            tv.setTextColor(getResources().getColor(R.color.capture_date_text));
            tv.setText(captureDate);
            int paddingHorizontal = (int) getResources().getDimension(R.dimen.capture_date_padding_horizontal);
            int paddingVertical = (int) getResources().getDimension(R.dimen.capture_date_padding_vertical);
            tv.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            linearLayout.addView(tv);

            LinearLayout thumbRow = null;
            int thumbCount = dailyThumbList.size();
            int maxThumbsInRow = getMaxThumbsCountInRow();
            final List<PhotoAndView> thumbsInRow = new ArrayList<PhotoAndView>();
            // Counting from 1 makes i % maxThumbsInRow place heads and tails: with 3 per row, i =
            // 1 and 4 are heads (place 1), i = 3 and 6 tails (place 0).
            for (int i = 1; i <= thumbCount; i++) {
                final Photo photo = dailyThumbList.get(i - 1);
                int place = i % maxThumbsInRow;
                boolean head = place == 1;
                boolean tail = place == 0;
                if (head) {
                    // A row is the last one when fewer than a full row of photos remain after its
                    // head. With 7 photos and 3 per row, i = 1 and 4 pass 1 <= 4 and 4 <= 4, while
                    // i = 7 fails and gets a last row.
                    if (i <= thumbCount - maxThumbsInRow) {
                        thumbRow = makeThumbRow(false);
                    } else {
                        thumbRow = makeThumbRow(true);
                    }
                }
                ThumbnailFrameLayout thumbFrame = makeThumbFrame(thumbRow, photo, head, tail);
                final SquareImageView view = (SquareImageView) thumbFrame.findViewById(R.id.circle_thumb);
                Drawable thumb = photo.getThumb();
                // Preloaded images are shown at once and tagged so loadThumb never clears them.
                if (thumb != null) {
                    view.setImageDrawable(thumb);
                    view.setThumbStatus(SquareImageView.ThumbStatus.LOADED);
                    // To not remove the thumbnail image of recent photos.
                    view.setTag(DONT_REMOVE_THUMBNAIL_IMAGE);
                }
                CircleProgressBar circleProgressBar = (CircleProgressBar) thumbFrame.findViewById(R.id.circle_progress_bar);
                // Stored on the photo so TransferImageTask can drive the bar of this frame while
                // the photo is copied.
                photo.setCircleProgressBar(circleProgressBar);
                final ImageView check = (ImageView) thumbFrame.findViewById(R.id.check_mark);

                view.setClickable(true);
                setOnThumbClickListener(view, photo, circleProgressBar, check);

                view.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press enters select mode with this photo checked. During select
                        // mode or a transfer it does nothing. It always returns true, so the press
                        // is consumed.
                        if (!selectMode && !isTransfer) {
                            checkedThumbList.add(photo);
                            btnSelect.setChecked(true);
                            view.setAlpha(THUMB_ALPHA_ON);
                            check.setVisibility(View.VISIBLE);
                            openMenu();
                            updateSelectModeView();
                        }
                        return true;
                    }
                });

                thumbRow.addView(thumbFrame);
                thumbsInRow.add(new PhotoAndView(photo, view));
                // A row is closed on its tail or on the day's last photo. The array copy gives
                // each listener its own row before the shared buffer is cleared for the next one.
                if (tail || i == thumbCount) {
                    final PhotoAndView[] row = thumbsInRow.toArray(new PhotoAndView[0]);
                    thumbsInRow.clear();

                    // Each row registers one scroll and one layout listener on the same observer,
                    // so every scroll or layout pass checks every row.
                    OnScrollChangedListener scrollListener = new OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            loadThumb(row);
                        }

                    };
                    viewTreeObserver.addOnScrollChangedListener(scrollListener);
                    scrollListeners.add(scrollListener);

                    OnGlobalLayoutListener globalLayoutListener = new OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            loadThumb(row);
                            // Every layout pass also passes the container's current height to the
                            // scroll view.
                            scrollView.setChildViewHeight(linearLayout.getHeight());
                        }
                    };
                    viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
                    globalLayoutListeners.add(globalLayoutListener);

                    linearLayout.addView(thumbRow);
                }
            }
        }
    }

    /**
     * The first view's screen position stands for the whole row. A y of 0 is taken as not laid out
     * yet, and the row is left untouched; otherwise rows in the band start loading and rows
     * outside it drop their images.
     */
    private void loadThumb(PhotoAndView[] row) {
        final SquareImageView rowHeadView = row[0].getView();
        final int[] location = new int[2];
        rowHeadView.getLocationOnScreen(location);
        int rowY = location[1];
        boolean onScreen = false;

        if (rowY != 0) {
            onScreen = rowHeadView.isOnScreen(thumbnailLoadingArea);
            if (onScreen) {
                final List<PhotoAndView> loadingPhotos = new ArrayList<PhotoAndView>();
                for (PhotoAndView photoAndView : row) {
                    SquareImageView view = photoAndView.getView();
                    if (view.getThumbStatus() == SquareImageView.ThumbStatus.NOT_LOADED) {
                        loadingPhotos.add(photoAndView);
                        // Marking views LOADING before the task runs stops later scroll events
                        // from queuing them again.
                        view.setThumbStatus(SquareImageView.ThumbStatus.LOADING);
                    }
                }
                try {
                    // The thread pool lets several rows load in parallel; it throws
                    // RejectedExecutionException when it cannot accept another task.
                    new LoadThumbTask(loadingPhotos.toArray(new PhotoAndView[0]))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (RejectedExecutionException e1) {
                    // thread pool is full: retry once after a delay
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // One retry only, so the timer's thread ends with it.
                            timer.cancel();
                            if (rowHeadView.isOnScreen(thumbnailLoadingArea)) {
                                try {
                                    new LoadThumbTask(loadingPhotos.toArray(new PhotoAndView[0]))
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (RejectedExecutionException e2) {
                                    // If the retry is refused as well, the views go back to
                                    // NOT_LOADED so a later scroll or layout can try again.
                                    for (PhotoAndView photoAndView : loadingPhotos) {
                                        photoAndView.getView().setThumbStatus(SquareImageView.ThumbStatus.NOT_LOADED);
                                    }
                                }
                            } else {
                                // A row that left the band during the delay is reset rather than
                                // loaded.
                                for (PhotoAndView photoAndView : loadingPhotos) {
                                    photoAndView.getView().setThumbStatus(SquareImageView.ThumbStatus.NOT_LOADED);
                                }
                            }
                        }
                    }, 1000);
                }
            }

            // Off-band rows lose their images and return to NOT_LOADED so they reload when they
            // come back. LOADING views are reset too, but a task already running still sets its
            // drawable when it finishes.
            if (!onScreen) {
                for (PhotoAndView photoAndView : row) {
                    SquareImageView view = photoAndView.getView();
                    SquareImageView.ThumbStatus thumbStatus = view.getThumbStatus();
                    if ((thumbStatus == SquareImageView.ThumbStatus.LOADED || thumbStatus == SquareImageView.ThumbStatus.LOADING)
                            && view.getTag() != DONT_REMOVE_THUMBNAIL_IMAGE) {
                        view.clearImageDrawable();
                        view.setThumbStatus(SquareImageView.ThumbStatus.NOT_LOADED);
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (selectMode) {
                    closeMenu();
                } else if (!isTransfer) {
                    finish();
                }
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_mode, menu);
        View selectButton = menu.findItem(R.id.menu_select_btn).getActionView();
        btnSelect = (ToggleButton) selectButton.findViewById(R.id.btn_select_mode);
        btnSelect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnSelect.isChecked()) {
                    openMenu();
                } else {
                    closeMenu();
                }
            }
        });
        btnCancel = (ToggleButton) selectButton.findViewById(R.id.btn_cancel_mode);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In transfer, show dialog instead of closeMenu
                CancelTransferDialog cancelTransferDialog = new CancelTransferDialog();
                cancelTransferDialog.show(getFragmentManager(), null);
            }
        });
        List<Photo> loadedThumbList = getLoadedThumbList();
        if (null != loadedThumbList && loadedThumbList.size() > 0) {
            btnSelect.setEnabled(true);
        } else {
            btnSelect.setEnabled(false);
        }
        return true;
    }

    /**
     * The title is saved for closeMenu to restore. The tab bar's height is added to the list's
     * bottom padding; getHeight still returns the last laid-out height right after the bar is set
     * to GONE. Each closeMenu subtracts the same amount, so padding stays balanced only while the
     * two calls alternate.
     */
    private void openMenu() {
        selectMode = true;
        activityTitle = getTitle();
        refreshTab();
        album_menu.setVisibility(View.VISIBLE);
        tab.setVisibility(View.GONE);
        setTitle(R.string.select_item);
        overScrollableView.setRefreshEnable(false);
        LinearLayout thumb_list = (LinearLayout) findViewById(R.id.thumb_linear_layout);
        thumb_list.setPadding(thumb_list.getPaddingLeft(), thumb_list.getPaddingTop(),
                thumb_list.getPaddingRight(), thumb_list.getPaddingBottom()
                        + tab.getHeight());

    }

    /**
     * Leaves select mode: restores the tab bar, refresh and title, empties the selection, clears
     * every check mark and removes the padding openMenu added.
     */
    protected void closeMenu() {
        album_menu.setVisibility(View.GONE);
        tab.setVisibility(View.VISIBLE);
        selectMode = false;
        overScrollableView.setRefreshEnable(true);
        refreshTab();
        checkedThumbList.clear();
        clearAllCheckMark();
        setTitle(activityTitle);
        btnSelect.setChecked(false);
        LinearLayout thumb_list = (LinearLayout) findViewById(R.id.thumb_linear_layout);
        thumb_list.setPadding(thumb_list.getPaddingLeft(), thumb_list.getPaddingTop(),
                thumb_list.getPaddingRight(), thumb_list.getPaddingBottom()
                        - tab.getHeight());

    }

    /**
     * Empty hook called when entering and leaving select mode.
     */
    protected void refreshTab() {
    }

    /**
     * Only changes views and buttons; the caller has to fill checkedThumbList first, as the
     * select-all button does.
     */
    protected void setAllCheckMark() {
        View rootView = findViewById(R.id.thumb_linear_layout);
        setVisibilityAllCheckMark(rootView, true);
        updateSelectModeView();
    }

    protected void clearAllCheckMark() {
        View rootView = findViewById(R.id.thumb_linear_layout);

        setVisibilityAllCheckMark(rootView, false);

        updateSelectModeView();
    }

    /**
     * Walks the view tree depth first and sets check marks and thumbnail opacity by view id. A
     * leaf view makes the cast to ViewGroup throw ClassCastException inside its own recursive
     * call, which is caught there and ends only that branch.
     */
    private static void setVisibilityAllCheckMark(View rootView, boolean isSelectMode) {
        try {
            for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); ++i) {
                View nextChild = ((ViewGroup) rootView).getChildAt(i);

                if (nextChild instanceof ImageView) {
                    if (nextChild.getId() == R.id.check_mark) {
                        if (isSelectMode) {
                            nextChild.setVisibility(View.VISIBLE);
                        } else {
                            nextChild.setVisibility(View.INVISIBLE);
                        }
                    } else if (nextChild.getId() == R.id.circle_thumb) {
                        if (isSelectMode) {
                            nextChild.setAlpha(THUMB_ALPHA_ON);
                        } else {
                            nextChild.setAlpha(THUMB_ALPHA_OFF);
                        }
                    }
                }
                ThumbListBaseActivity.setVisibilityAllCheckMark(nextChild, isSelectMode);
            }
        } catch (ClassCastException e) {
        }
    }

    /**
     * Loads one row's images on a pool thread and applies them on the UI thread, returning views
     * whose image failed to NOT_LOADED so they can be tried again.
     */
    private class LoadThumbTask extends
            AsyncTask<Void, Void, List<Drawable>> {

        private final PhotoAndView[] thumbsInRow;

        public LoadThumbTask(PhotoAndView[] thumbsInRow) {
            this.thumbsInRow = thumbsInRow;
        }

        @Override
        protected List<Drawable> doInBackground(Void... params) {
            ArrayList<Drawable> thumbs = new ArrayList<Drawable>();
            for (PhotoAndView photoAndView : thumbsInRow) {
                Drawable thumb = null;
                try {
                    thumb = getThumb(photoAndView.getPhoto());
                } catch (IOException | ExifReadException e) {
                }
                // A null is added on failure too, keeping the result list index-aligned with
                // thumbsInRow for onPostExecute.
                thumbs.add(thumb);
            }
            return thumbs;
        }

        @Override
        protected void onPostExecute(List<Drawable> thumbs) {
            int max = thumbsInRow.length;
            for (int i = 0; i < max; i++) {
                SquareImageView view = thumbsInRow[i].getView();
                Drawable thumb = thumbs.get(i);
                if (thumb != null) {
                    view.setImageDrawable(thumb);
                    view.setThumbStatus(SquareImageView.ThumbStatus.LOADED);
                } else {
                    view.setThumbStatus(SquareImageView.ThumbStatus.NOT_LOADED);
                }
            }
        }

    }

    /**
     * Pairs a photo with the image view showing it, so loadThumb and LoadThumbTask can work from
     * one row array.
     */
    private class PhotoAndView {
        private Photo photo;
        private SquareImageView view;

        PhotoAndView(Photo photo, SquareImageView view) {
            this.photo = photo;
            this.view = view;
        }

        public Photo getPhoto() {
            return photo;
        }

        public SquareImageView getView() {
            return view;
        }
    }

    /**
     * Copies each selected photo from the camera as a resized image into the app's private files,
     * records it in the database and, if the setting is on, deletes it from the camera. A null
     * result means the connection failed.
     */
    private class TransferImageTask extends
            AsyncTask<Photo, Integer, Map<String, List<Photo>>> {

        private CircleProgressBar[] circleProgressBar;

        /**
         * Requested size of the copied image, passed to getResizedImageObject.
         */
        private static final int RESIZE_WIDTH = 2048;
        private static final int RESIZE_HEIGHT = 1024;

        /**
         * Set when a ThetaException carries the status tested below; that photo is skipped, the
         * loop goes on and onPostExecute shows the device-busy toast.
         */
        private boolean isFailedByDeviceBusy = false;

        @Override
        protected void onPreExecute() {
            // Held for the whole task and cleared at the end of onPostExecute on both success and
            // failure.
            ThetaBaseActivity.rejectTransition = true;

            // The edit menu gives way to the cancel toggle. selectMode is cleared without calling
            // closeMenu, so the padding added by openMenu stays until onPostExecute calls
            // closeMenu.
            album_menu.setVisibility(View.GONE);
            tab.setVisibility(View.VISIBLE);
            btnSelect.setVisibility(View.GONE);
            btnCancel.setVisibility(View.VISIBLE);

            btnSelect.setChecked(false);
            changeTabsButtonEnable(false);
            isTransfer = true;
            selectMode = false;
            overScrollableView.setRefreshEnable(false);
        }

        @Override
        protected Map<String, List<Photo>> doInBackground(final Photo... thumbs) {
            // The title counts down the photos left; changeTitleTransferCount posts to the UI
            // thread because this runs in the background.
            int transfer_count = thumbs.length;
            changeTitleTransferCount(transfer_count);

            Map<String, List<Photo>> thumbsMapGroupedByDay = null;
            // One bar per selected photo, filled as each photo is reached; onProgressUpdate picks
            // the bar by the photo's position.
            circleProgressBar = new CircleProgressBar[transfer_count];

            DBAdapter dbAdapter = new DBAdapter(ThumbListBaseActivity.this);

            PtpipInitiator ptp;
            try {
                // A new PTP/IP connection is opened for each transfer, with the address read from
                // a string resource; every failure to create it aborts with null.
                ptp = new PtpipInitiator(ThetaApplication.getInstance().getSocketFactory(), getResources()
                        .getString(R.string.theta_ip_address));
            } catch (Resources.NotFoundException e) {
                Log.e("TransferImageTask", "failed to create instance of ptpipinitiator", e);
                closeIllegalPtpConnection();
                return thumbsMapGroupedByDay;
            } catch (IOException e) {
                Log.e("TransferImageTask", "failed to create instance of ptpipinitiator", e);
                closeIllegalPtpConnection();
                return thumbsMapGroupedByDay;
            } catch (ThetaException e) {
                Log.e("TransferImageTask", "failed to create instance of ptpipinitiator", e);
                closeIllegalPtpConnection();
                return thumbsMapGroupedByDay;
            }
            SharedPreferences sharedPreferences = getSharedPreferences(
                    SHARED_PREFERENCE_FILE_NAME,
                    MODE_PRIVATE);
            // Read once per transfer, defaulting to false.
            boolean deleteCameraPhoto = sharedPreferences.getBoolean(
                    SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO, false);

            int index = 0;
            for (Photo thumb : thumbs) {

                circleProgressBar[index] = thumb.getCircleProgressBar();
                String imageFileName = thumb.getImageFileName();
                // A photo that already has an image file is counted as done: its bar jumps to 100
                // and, if the setting is on, it is only deleted from the camera. This continue
                // sits outside the try, so the finally block does not increment index a second
                // time.
                if (null != imageFileName) {
                    publishProgress(index, 100);
                    index++;
                    changeTitleTransferCount(--transfer_count);
                    if (deleteCameraPhoto) {
                        try {
                            deleteObject(thumb);
                            thumbsAlreadyTransferred.remove(thumb);
                        } catch (IOException e) {
                            Log.e("TransferImageTask", "failed to delete thumbnail", e);
                            closeIllegalPtpConnection();
                            return thumbsMapGroupedByDay;
                        } catch (ThetaException e) {
                            Log.e("TransferImageTask", "failed to delete thumbnail", e);
                            closeIllegalPtpConnection();
                            return thumbsMapGroupedByDay;
                        }
                    }
                    continue;
                }

                FileOutputStream fos = null;
                try {
                    // Captured copy of index for the listener, since index changes on every pass.
                    final int circleIndex = index;
                    DataReceivedListener dataReceivedListener = new DataReceivedListener() {

                        @Override
                        public void onDataPacketReceived(int progress) {
                            publishProgress(circleIndex, progress);
                        }
                    };
                    int handelPtpObject = thumb.getObjectHandle();
                    PtpObject ptpObject = ptp.getResizedImageObject(handelPtpObject, RESIZE_WIDTH,
                            RESIZE_HEIGHT, dataReceivedListener);

                    // Name joins model, serial number, capture date and camera file name, so the
                    // same photo from the same camera always maps to the same file.
                    imageFileName = thumb.getDeviceModel() + thumb.getSerialNumber()
                            + thumb.getCaptureDate() + thumb.getFilename();
                    // MODE_PRIVATE replaces any existing file of that name.
                    fos = getApplicationContext().openFileOutput(imageFileName,
                            MODE_PRIVATE);

                    byte[] data = ptpObject.getDataObject();

                    fos.write(data);
                    fos.flush();
                    // The file name is set only after the data is written, and from then on
                    // categorizeThumbList treats the photo as transferred.
                    thumb.setImageFileName(imageFileName);
                    thumb.setAppThumbFileName(thumb.getCameraThumbFileName());

                    PhotoInfo photo = new PhotoInfo(thumb);
                    dbAdapter.save(photo);
                    // The database row is saved before any deletion. With deletion on, the photo
                    // is not added to the transferred list; either way it leaves the
                    // not-transferred list.
                    if (deleteCameraPhoto) {
                        deleteObject(thumb);
                    } else {
                        thumbsAlreadyTransferred.add(thumb);
                    }
                    reStartLittlePlanetService();
                    thumbsNotTransferred.remove(thumb);
                    changeTitleTransferCount(--transfer_count);
                    // Cancellation is checked only after a photo is fully saved, so the photo in
                    // progress completes; the flag is reset for the next transfer.
                    if (isTransferCancel) {
                        isTransferCancel = false;
                        break;
                    }
                } catch (ThetaException e) {
                    Log.e("TransferImageTask", "failed to get info from camera", e);
                    // camera is busy: skip this photo
                    if (8217 == e.getStatus()) {
                        isFailedByDeviceBusy = true;
                    } else {
                        // Any other camera error aborts the whole transfer with a null result.
                        closeIllegalPtpConnection();
                        return thumbsMapGroupedByDay;
                    }
                } catch (IOException e) {
                    Log.e("TransferImageTask", "failed to get info from camera", e);
                    // imageFileName is only non-null here once the name was built, so a failure
                    // while writing removes the partial file, while a failure during the camera
                    // download has nothing to remove.
                    if (imageFileName != null) {
                        deleteFile(imageFileName);
                    }
                    closeIllegalPtpConnection();
                    return thumbsMapGroupedByDay;
                } finally {
                    // Runs for every photo that reached the try, including those that break or
                    // return, so index always points at the next photo's bar.
                    index++;
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Log.e("TransferImageTask", "failed to close stream", e);
                        }
                    }
                }

            }

            // The result is grouped from the selected tab after the lists have been changed above.
            List<Photo> loadedThumbList = getLoadedThumbList();
            thumbsMapGroupedByDay = groupThumbsByCaptureDate(loadedThumbList);
            return thumbsMapGroupedByDay;
        }

        @Override
        protected void onProgressUpdate(Integer... index_progress) {
            // index_progress holds the photo's position and its percent.
            circleProgressBar[index_progress[0]].setProgress(index_progress[1]);
            circleProgressBar[index_progress[0]].invalidate();
        }

        @Override
        protected void onPostExecute(Map<String, List<Photo>> thumbsMapGroupedByDay) {

            // isTransfer is cleared first; closeMenu then empties the selection and removes the
            // padding that openMenu added.
            isTransfer = false;
            closeMenu();

            if (thumbsMapGroupedByDay != null) {

                if (isFailedByDeviceBusy) {
                    deviceBusyToast.show();
                }

                makeThumbListView(thumbsMapGroupedByDay);

                btnCancel.setVisibility(View.GONE);
                btnSelect.setVisibility(View.VISIBLE);
                changeTabsButtonEnable(true);

                // The select toggle is enabled only when at least one date group remains.
                if (thumbsMapGroupedByDay.size() > 0) {
                    btnSelect.setEnabled(true);
                } else {
                    btnSelect.setEnabled(false);
                }
                overScrollableView.setRefreshEnable(true);
            } else {
                // Failure shows the toast and a dialog whose close button finishes the activity.
                failedToConnectToast.show();
                FailedToTransferDialog alertDialog = new FailedToTransferDialog();
                alertDialog.showAllowingStateLoss(getFragmentManager());
            }
            ThetaBaseActivity.rejectTransition = false;
        }

    }

    /**
     * Safe to call from any thread; the count is captured and the title is set on the UI thread.
     */
    public void changeTitleTransferCount(final int transfer_count) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setTitle(String.format(getString(R.string.transfer_count), transfer_count));

            }
        });
    }

    /**
     * Static, so the framework can re-create it; it reaches the activity through getActivity and
     * starts a DeleteImageTask on it. The cancel button calls dialog.cancel, which like an outside
     * tap reaches onCancel and records a tracking event.
     */
    public static class DeleteDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.delete_confirm);
            builder.setPositiveButton(R.string.text_delete, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((ThumbListBaseActivity) getActivity()).new DeleteImageTask().execute();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            GoogleAnalyticsTracking.track(getActivity(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_DELETE, "cancel from album_list");
        }
    }

    /**
     * Deletes every checked photo on a background thread, taking one dialog step per photo. In the
     * camera album any failure closes the connection and returns null; in the app album an
     * IOException marks dbError and a ThetaException just skips the photo.
     */
    private class DeleteImageTask extends
            AsyncTask<Void, Integer, Map<String, List<Photo>>> {

        CircleProgressDialogFragment cpDialog = new CircleProgressDialogFragment();
        private boolean dbError = false;

        @Override
        protected void onPreExecute() {
            cpDialog = new CircleProgressDialogFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            cpDialog.show(ft, "ProgressDialog");
            cpDialog.setCancelable(false);
        }

        @Override
        protected Map<String, List<Photo>> doInBackground(Void... params) {
            Map<String, List<Photo>> thumbsMapGroupedByDay = null;
            int progress = 0;
            // Max progress is the selection size, so each deleted or skipped photo moves the
            // dialog one step.
            cpDialog.setMaxProgress(checkedThumbList.size());

            for (Photo thumb : checkedThumbList) {
                publishProgress(++progress);
                try {
                    deleteObject(thumb);
                } catch (IOException e) {
                    Log.d("DeleteImageTask", "failed to delete thumb(thumb.getObjectHandle():" + thumb.getObjectHandle() + ")", e);
                    if (ThumbListBaseActivity.this instanceof CameraAlbumActivity) {
                        closeIllegalPtpConnection();
                        return thumbsMapGroupedByDay;
                    } else if (ThumbListBaseActivity.this instanceof AppAlbumActivity) {
                        // The photo stays in the lists and the loop continues; onPostExecute then
                        // shows the failure dialog instead of rebuilding the grid.
                        dbError = true;
                    }
                    continue;
                } catch (ThetaException e) {
                    Log.d("DeleteImageTask", "failed to delete thumb(thumb.getObjectHandle():" + thumb.getObjectHandle() + ")", e);
                    if (ThumbListBaseActivity.this instanceof CameraAlbumActivity) {
                        closeIllegalPtpConnection();
                        return thumbsMapGroupedByDay;
                    } else {
                        continue;
                    }
                }
                // Removed from both lists, since a photo can be in either.
                thumbsNotTransferred.remove(thumb);
                thumbsAlreadyTransferred.remove(thumb);
            }
            checkedThumbList.clear();

            List<Photo> loadedThumbList = getLoadedThumbList();
            thumbsMapGroupedByDay = groupThumbsByCaptureDate(loadedThumbList);

            return thumbsMapGroupedByDay;

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            cpDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Map<String, List<Photo>> thumbsMapGroupedByDay) {

            // closeMenu runs on every outcome, so select mode always ends after a delete.
            closeMenu();
            if (thumbsMapGroupedByDay != null && !dbError) {
                makeThumbListView(thumbsMapGroupedByDay);
                if (thumbsMapGroupedByDay.size() > 0) {
                    btnSelect.setEnabled(true);
                } else {
                    btnSelect.setEnabled(false);
                }
                cpDialog.dismissAllowingStateLoss();
            } else {
                cpDialog.dismissAllowingStateLoss();
                if (thumbsMapGroupedByDay == null) {
                    failedToConnectToast.show();
                }
                // The argument is true only when the map is null, that is when the connection was
                // lost, and only then does closing the dialog finish the activity. An app-album
                // database error gives false, so the activity stays open.
                FailedToDeleteDialog alertDialog = FailedToDeleteDialog.newInstance(thumbsMapGroupedByDay != null ? false : true);
                alertDialog.showAllowingStateLoss(getFragmentManager());
            }
        }
    }

    /**
     * Inner, non-static class because it reads the activity's checkedThumbList; this is why
     * ValidFragment lint is suppressed. Saving hands the live selection to export, and cancel does
     * nothing.
     */
    @SuppressLint("ValidFragment")
    public class ExportDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.export_confirm);

            builder.setPositiveButton(R.string.text_save, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    export(checkedThumbList);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    /**
     * Shown from the cancel toggle during a transfer. Confirming sets the cancel flag only while a
     * transfer is still running, and every choice unchecks the toggle with id btn_select_mode.
     */
    public static class CancelTransferDialog extends ThetaDialogFragment {

        private ToggleButton btnSelect;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            btnSelect = (ToggleButton) getActivity().findViewById(R.id.btn_select_mode);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.confirm_cancel_transfer);

            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("CancelTransferDialog", "cancel transfer");
                    if (isTransfer) {
                        isTransferCancel = true;
                    }
                    btnSelect.setChecked(false);
                }
            });
            builder.setNegativeButton(R.string.not_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    continueTransfer();
                }
            });
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // when tap outside the dialog, continue to transfer
            continueTransfer();
            // Tapping outside or pressing back counts as choosing to continue.
            super.onCancel(dialog);
        }

        private void continueTransfer() {
            Log.d("CancelTransferDialog", "continue transfer");
            btnSelect.setChecked(false);
        }
    }

    /**
     * Error dialog for a failed delete; newInstance keeps the disconnect flag in the arguments so
     * it survives re-creation of the fragment.
     */
    public static class FailedToDeleteDialog extends ThetaDialogFragment {

        private static final String CAMERA_IS_DISCONNECTED = "CAMERA_IS_DISCONNECTED";

        public static FailedToDeleteDialog newInstance(boolean cameraIsDisconnected) {
            FailedToDeleteDialog frag = new FailedToDeleteDialog();
            Bundle args = new Bundle();
            args.putBoolean(CAMERA_IS_DISCONNECTED, cameraIsDisconnected);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final boolean cameraIsDisconnected = getArguments().getBoolean(CAMERA_IS_DISCONNECTED);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.error_delete_object);

            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cameraIsDisconnected) {
                        getActivity().finish();
                    }
                }
            });

            AlertDialog dialog = builder.create();
            // Not cancelable and not closed by an outside tap, so the close button is the only way
            // out.
            dialog.setCanceledOnTouchOutside(false);
            setCancelable(false);
            return dialog;
        }

    }

    /**
     * Error dialog for a failed transfer; it cannot be cancelled or closed by an outside tap, and
     * its close button always finishes the activity.
     */
    public static class FailedToTransferDialog extends ThetaDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.failed_to_save_thumb);

            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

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
