/*
 * Shows a 360-degree equirectangular photo in an OpenGL ES 2 surface and turns drags, flings and
 * pinches into camera moves on OpenGLRenderer. It also offers older/newer navigation through the
 * album database, export, hand-off to an external editing app, deletion, and posting to a web API
 * followed by a share sheet. onCreate checks the image and loads it into the renderer before any
 * view is wired. Most later actions read the shared `file` field, which navigation and deletion
 * reassign. Posting runs as a chain: share button, ShareSettingDialog, switchNetwork,
 * processAfterNetworkSwitching, checkLogin, StartPostActivityTask, PostActivity; a RESULT_OK for
 * REQUEST_CODE_POST then starts AsyncPostTask. Four post flags, shared by the menu, back key,
 * dialogs and bar animations, decide which action is allowed.
 */
package cn.jalnevo;

import android.Manifest;
import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.jalnevo.api.ThetaApiConnector;
import cn.jalnevo.api.ThetaApiException;
import cn.jalnevo.api.entity.CreatePostResult;
import cn.jalnevo.api.entity.Credentials;
import cn.jalnevo.api.entity.InitiateSphericalphotoUploadResult;
import cn.jalnevo.db.DBAdapter;
import cn.jalnevo.db.entity.PhotoInfo;
import cn.jalnevo.entity.Xmp;
import cn.jalnevo.eventlistener.OnActivityStartListener;
import cn.jalnevo.eventlistener.OnCreateThumbBitmapListener;
import cn.jalnevo.eventlistener.OnTiltedImageListener;
import cn.jalnevo.opengl.OpenGLRenderer;
import cn.jalnevo.util.GoogleAnalyticsTracking;
import cn.jalnevo.util.WifiController;
import cn.jalnevo.util.XMPUtil;
import cn.jalnevo.view.CircleProgressDialogFragment;
import cn.jalnevo.view.SimpleProgressDialogFragment;
import cn.jalnevo.view.ThetaDialogFragment;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.theta.lib.rexif.ExifReadException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.DataFormatException;

/**
 * The SphereViewActivity is an Activity displaying a 360 spherical content shot
 * by THETA. Users can drag a screen to change an orientation of face.
 * Additionally, users can zoom-in and zoom-out using pinch operation.
 */
public class SphereViewActivity extends AlbumTabBaseActivity {

    /**
     * Path segment of the custom-scheme URI that checkLogin assembles from getScheme(), this path
     * and the image path as a query parameter.
     */
    public static final String ACTIVITY_PATH = "sphere/view";

    /**
     * Encoding used by createPrivateFile when it writes the metadata text before upload.
     */
    private static final String CHARSET_UTF8 = "UTF-8";
    /**
     * Private file that createPrivateFile writes on every post attempt. openFileOutput with
     * MODE_PRIVATE replaces the file's earlier content.
     */
    private static final String METADATA_FILENAME = "metadata.txt";

    private static final String ERROR_NO_AUTHENTICATION = "b2b52c28-1206f231 4ef6906d-2ed74fb5";

    /**
     * Package and explicit activity class that ThetaPlusLauncherTask sends the exported image to.
     * isInstalledApp checks this package name before the edit flow starts.
     */
    private static final String THETAPLUS_PACKAGE_NAME = "com.thetaplus";
    private static final String THETAPLUS_CLASS_NAME = "com.thetaplus.activity.EditMainActivity";
    /**
     * Store URIs used by installApp. The market scheme is tried first, and the http form is the
     * fallback when no activity handles the market URI.
     */
    private static final String THETAPLUS_STORE_URI = "market://details?id=com.thetaplus";
    private static final String THETAPLUS_STORE_HTTP_URI = "http://market.android.com/details?id=com.thetaplus";
    /**
     * The edit menu item is added only on KitKat or newer and only when the photo came from the
     * app album.
     */
    private static final int THETAPLUS_MIN_SDKVERSION = Build.VERSION_CODES.KITKAT;

    /**
     * The VR view menu item is added only on Jelly Bean or newer and only for app-album photos.
     */
    private static final int CARDBOARD_SDK_MIN_SDKVERSION = Build.VERSION_CODES.JELLY_BEAN;

    /**
     * Matches the whole path ending in .jpg or .jpeg, all lower case or all upper case. "a.jpeg"
     * and "a.JPG" match, but "a.Jpg" does not. Only the name is tested here; the renderer checks
     * the content later.
     */
    private static final String JPEG = ".*\\.(jpe?g|JPE?G)$";
    /**
     * Intent extra holding the image path. A relative name is looked up in the app's private files
     * directory; an absolute path is treated as a file opened from outside the app.
     */
    public static final String SPHERE_IMAGE_FILENAME = "SPHERE_IMAGE_FILENAME";
    /**
     * Bundle key that carries isDesignatedComposition across activity recreation in
     * onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String BUNDLE_KEY_IS_DESIGNATED_COMPOSITION = "BUNDLE_KEY_IS_DESIGNATED_COMPOSITION";
    /**
     * Private copy of the image whose XMP gets the current view direction. It is overwritten on
     * each designated post and removed in onDestroy.
     */
    private static final String DESIGNATED_COMPOSITION_FILE_NAME = "designatedCompositionfile.jpg";
    /**
     * Private JPEG thumbnail written for PostActivity when the designated composition is posted.
     * It is removed in onDestroy.
     */
    private static final String TEMP_THUMB_FOR_POST_FILE_NAME = "tempThumbFile.jpg";
    private static final String DIALOG_TAG_INTERRUPT_DIALOG = "interruptDialog";

    /**
     * Values placed in the redirect parameter map in checkLogin when the user is not logged in.
     */
    protected static final String REDIRECT_TO_POST = "post";
    public static final String EXTRA_NAME_REDIRECT_TO = "redirectTo";

    /**
     * Duration of the bottom-bar and status-area slide animations, in milliseconds.
     */
    private static final int DURATION_TAP = 200; // 200ms
    /**
     * Divisor that turns a change in pinch span, in pixels, into a change of the renderer's angle.
     * A span growing by 50 px lowers the angle by 10.
     */
    private static final int PINCH_ADJUST = 5;
    /**
     * Divisor for the post progress bar. With 1, the maximum is 5 and each of the five upload
     * steps adds 1.
     */
    private static final int PROGRESS_RATIO = 1;

    private GestureDetector simpleGesDetector;
    private ScaleGestureDetector scaleGesDetector;
    /**
     * Owns the sphere texture and camera. It is created in onCreate and used by the gestures,
     * export, navigation, deletion and designated composition.
     */
    private OpenGLRenderer renderer;

    private ImageButton postInterruptButton;
    private ImageButton postRetryButton;
    private ImageButton browseButton;

    /**
     * Diagonal of the display in pixels, computed once in onCreate and passed to
     * renderer.setupForView.
     */
    private float screenSize;

    /**
     * Found and wired only when isOpenedFromAppAlbum is true and left null otherwise.
     * changeToNewPhoto, changeToOldPhoto and DeleteImageTask use them without checks, so those
     * paths belong to the album case.
     */
    private ImageButton oldButton;
    private ImageButton newButton;

    private GLSurfaceView glView;

    /**
     * Read from the intent. It gates the old/new buttons, the bottom bar slide-in, the VR, edit
     * and delete menu items, and the result that finish returns.
     */
    private boolean isOpenedFromAppAlbum = false;
    /**
     * Chosen in ShareSettingDialog. When true, checkLogin posts a copy whose XMP holds the current
     * view, and StartPostActivityTask also renders a thumbnail.
     */
    private boolean isDesignatedComposition = false;
    protected LinearLayout bottomBar;

    /**
     * Slid together with the action bar by setLightsOutMode and shown by onResume only while
     * isPostStatusEnabled is true.
     */
    protected LinearLayout postStatusArea;
    private LinearLayout postStatusProcessing;
    private LinearLayout postStatusSucceeded;
    private LinearLayout postStatusFailed;
    private ProgressBar postProgressBar;
    /**
     * Whether the post status area belongs on screen. It is set by onActivityResult and cleared by
     * the dialogs, deletion, cancellation and navigation after a success.
     */
    protected boolean isPostStatusEnabled = false;
    /**
     * True from AsyncPostTask.onPreExecute until onPostExecute or onCancelled. While it is set,
     * the back key is swallowed, taps do not toggle the bars, and the options menu is emptied.
     */
    private boolean isPostProcessing = false;
    /**
     * Outcome of the last post. When it is true, leaving the current photo, going back, deleting
     * or sharing again first asks for confirmation through a LosePostContentDialog subclass.
     */
    protected boolean isPostFailed = false;
    /**
     * Set only after a successful post. It makes the share button reopen the share sheet with the
     * saved URIs and keeps the bottom bar from sliding back in.
     */
    protected boolean isPostSuccessed = false;
    /**
     * Status bar height in pixels, used to offset the GL view and the bottom bar's resting
     * position whenever the window is not fullscreen.
     */
    protected int statusBarHeight;

    /**
     * Set when the path is absolute. It hides the VR, edit, export and delete items and picks the
     * gallery analytics label when posting.
     */
    private boolean isOpenedFromGallery = false;

    /**
     * Built in makeToast and reused by the error paths, so repeated errors show the same Toast
     * object.
     */
    private Toast selectPanoramaPhotoToast = null;
    private Toast selectSavedPhotoToast = null;
    /**
     * Image currently shown. changeToNewPhoto, changeToOldPhoto and DeleteImageTask reassign it,
     * and finish reports its name back to the album.
     */
    protected File file;
    /**
     * URIs and final note of the last successful post. The share button reuses them without
     * posting again.
     */
    private String sphereUri = null;
    private String thumbnailUri = null;
    private String note = null;
    /**
     * Most recent AsyncPostTask. It registers itself here from its constructor so
     * InterruptDialogFragment can cancel it.
     */
    private AsyncPostTask postTask;

    /**
     * Action that processAfterNetworkSwitching runs once any needed network switch is done:
     * checkLogin for TO_POST, installApp for TO_INSTALL_APP.
     */
    protected enum ProcessAfterNetworkSwitching {
        TO_POST, TO_INSTALL_APP
    }

    /**
     * Set by switchNetwork and cleared after processAfterNetworkSwitching has run the action.
     */
    protected ProcessAfterNetworkSwitching processAfterNetworkSwitching;

    /**
     * Album database, queried by file name for the next newer and next older photo.
     */
    final DBAdapter dbAdapter = new DBAdapter(this);

    /**
     * Used by the static dialog classes, which reach the activity through getActivity().
     */
    private void setIsPostStatusEnabled(boolean isPostStatusEnabled) {
        this.isPostStatusEnabled = isPostStatusEnabled;
    }

    private void setIsPostFailed(boolean isPostFailed) {
        this.isPostFailed = isPostFailed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sphereview);

        // Read first because later steps, such as which buttons to wire, depend on it.
        this.isOpenedFromAppAlbum = getIntent().getBooleanExtra(EXTRA_NAME_OPEN_FROM_APP_ALBUM, false);

        ActionBar actionBar = this.getActionBar();
        actionBar.setCustomView(R.layout.sphereview_logo);
        actionBar.setDisplayShowCustomEnabled(true);

        // Null when the caller set no extra. That case is rejected right below.
        String imageFilePath = getIntent().getStringExtra(SPHERE_IMAGE_FILENAME);

        // get the diagonal size of the screen
        DisplayMetrics display = this.getResources().getDisplayMetrics();
        float widthPx = display.widthPixels;
        float heightPx = display.heightPixels;
        // Pythagorean diagonal. A 1080 x 1920 display gives sqrt(1166400 + 3686400) =
        // sqrt(4852800) ≈ 2202.9 px.
        this.screenSize = (float) Math.sqrt((heightPx * heightPx) + (widthPx * widthPx));

        // check the sphere file
        try {
            // Each rejection shows a toast, logs two analytics events (import error and
            // sphere-view open error), then finishes. The return is needed because finish() does
            // not stop the rest of onCreate from running.
            if (imageFilePath == null) {
                Log.d("SphereViewActivity", "failed to load " + imageFilePath + ". This file is not saved in device.");
                this.selectSavedPhotoToast.show();
                GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_IMPORT, GoogleAnalyticsTracking.ERROR_WITH_NOT_SAVED_IN_DEVICE);
                GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_SPHEREVIEW, GoogleAnalyticsTracking.ERROR_SPHEREVIEW_OPEN);
                finish();
                return;
            }
            // A relative name is resolved against the app's private files directory with
            // getFileStreamPath. Only absolute paths go through the existence and extension
            // checks.
            this.file = new File(imageFilePath);
            if (!file.isAbsolute()) {
                this.file = this.getFileStreamPath(imageFilePath);
            } else {
                // if open from other app, need to log error.
                this.isOpenedFromGallery = true;
                if (!file.exists()) {
                    Log.d("SphereViewActivity", "failed to load " + imageFilePath + ". This file is not saved in device.");
                    this.selectSavedPhotoToast.show();
                    GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_IMPORT, GoogleAnalyticsTracking.ERROR_WITH_FILE_IS_NOT_EXIST);
                    GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_SPHEREVIEW, GoogleAnalyticsTracking.ERROR_SPHEREVIEW_OPEN);
                    finish();
                    return;
                }

                // Name check only. Content that is not equirectangular is caught later when
                // setupForView throws DataFormatException.
                if (!imageFilePath.matches(JPEG)) {
                    Log.d("SphereViewActivity", "failed to load " + imageFilePath + ". This file is not JPEG.");
                    this.selectPanoramaPhotoToast.show();
                    GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_IMPORT, GoogleAnalyticsTracking.ERROR_WITH_FILE_IS_NOT_JPEG);
                    GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_SPHEREVIEW, GoogleAnalyticsTracking.ERROR_SPHEREVIEW_OPEN);
                    finish();
                    return;
                }
                // Import success is tracked only for files from outside the app.
                GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_IMPORT, GoogleAnalyticsTracking.LABEL_SUCCESS);
            }

            this.renderer = new OpenGLRenderer();
            // Reads and checks the image. IOException means it could not be read;
            // DataFormatException is reported as the wrong-aspect case, with the panorama toast.
            renderer.setupForView(file, screenSize);
        } catch (IOException e) {
            Log.e("SphereViewActivity", "failed to open sphere view", e);
            Toast.makeText(getApplicationContext(), getString(R.string.err_data_corrupt), Toast.LENGTH_LONG).show();
            GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_IMPORT, GoogleAnalyticsTracking.ERROR_WITH_CANT_READ);
            GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_SPHEREVIEW, GoogleAnalyticsTracking.ERROR_SPHEREVIEW_OPEN);
            finish();
            return;
        } catch (DataFormatException e) {
            Log.e("SphereViewActivity", "failed to open sphere view", e);
            this.selectPanoramaPhotoToast.show();
            GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_IMPORT, GoogleAnalyticsTracking.ERROR_WITH_WRONG_ASPECT);
            GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_SPHEREVIEW, GoogleAnalyticsTracking.ERROR_SPHEREVIEW_OPEN);
            finish();
            return;
        }

        this.glView = ((GLSurfaceView) findViewById(R.id.glSurfaceView));
        // Asks for an OpenGL ES 2 context. GLSurfaceView needs this set before setRenderer, which
        // starts the render thread.
        this.glView.setEGLContextClientVersion(2);
        this.glView.setRenderer(this.renderer);

        this.bottomBar = (LinearLayout) this.findViewById(R.id.layout_bottom_bar);
        // An empty click listener makes the bar clickable, so touches on it are consumed and do
        // not reach onTouchEvent to rotate or zoom the sphere.
        this.bottomBar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // do not process
            }
        });

        // Both detectors are fed from onTouchEvent and forward their results to the renderer.
        this.simpleGesDetector = new GestureDetector(getApplicationContext(), this.onSimpleGestureListener);
        this.scaleGesDetector = new ScaleGestureDetector(getApplicationContext(), this.onScaleGestureListener);

        // Asks the system resources for the status bar height. getIdentifier returns 0 when the
        // resource is missing, and then 25 dp is used instead: at density 3.0 that is 75 px, at
        // 2.625 it is ceil(65.625) = 66 px.
        int id = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (id == 0) {
            this.statusBarHeight = (int) Math.ceil(25 * display.density);
        } else {
            this.statusBarHeight = getResources().getDimensionPixelSize(id);
        }

        this.postStatusArea = (LinearLayout) this.findViewById(R.id.layout_post_status_area);
        // Consumes touches on the status area for the same reason as the bottom bar.
        this.postStatusArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });
        this.postStatusProcessing = (LinearLayout) this.findViewById(R.id.post_status_processing);
        this.postStatusSucceeded = (LinearLayout) this.findViewById(R.id.post_status_succeeded);
        this.postStatusFailed = (LinearLayout) this.findViewById(R.id.post_status_failed);
        this.postProgressBar = (ProgressBar) findViewById(R.id.progress_bar_post);
        this.postInterruptButton = (ImageButton) findViewById(R.id.btn_post_interrupt);
        this.postRetryButton = (ImageButton) findViewById(R.id.btn_post_retry);
        this.browseButton = (ImageButton) findViewById(R.id.btn_browse);

        // Old/new navigation exists only for app-album photos, because it depends on neighbour
        // rows in the album database.
        if (this.isOpenedFromAppAlbum) {
            oldButton = (ImageButton) findViewById(R.id.btn_old);
            newButton = (ImageButton) findViewById(R.id.btn_new);

            // After a failed post, switching photos would discard it, so OldPhotoDialog asks
            // first. After a success, the status area is hidden and disabled before switching.
            oldButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isPostFailed) {
                        OldPhotoDialog oldPhotoDialog = new OldPhotoDialog();
                        oldPhotoDialog.show(getFragmentManager(), null);
                    } else if (isPostSuccessed) {
                        postStatusArea.setVisibility(View.INVISIBLE);
                        isPostStatusEnabled = false;
                        changeToOldPhoto();
                    } else {
                        changeToOldPhoto();
                    }
                }
            });

            // The initial button state reflects whether the database has an older photo for this
            // file name.
            PhotoInfo photo = dbAdapter.selectOldPhoto(this.file.getName());
            if (photo == null) {
                oldButton.setEnabled(false);
            } else {
                oldButton.setEnabled(true);
            }

            newButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isPostFailed) {
                        NewPhotoDialog newPhotoDialog = new NewPhotoDialog();
                        newPhotoDialog.show(getFragmentManager(), null);
                    } else if (isPostSuccessed) {
                        postStatusArea.setVisibility(View.INVISIBLE);
                        isPostStatusEnabled = false;
                        changeToNewPhoto();
                    } else {
                        changeToNewPhoto();
                    }
                }
            });

            // Same check for a newer photo.
            photo = dbAdapter.selectNewPhoto(this.file.getName());
            if (photo == null) {
                newButton.setEnabled(false);
            } else {
                newButton.setEnabled(true);
            }

        }
        
        // Reached only when the image loaded, so the open event is logged once per successful
        // view.
        GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_SPHEREVIEW, GoogleAnalyticsTracking.LABEL_SPHEREVIEW_OPEN);

    }


    /**
     * Shows the next newer photo. Both buttons are set first, so if no newer row exists the method
     * returns with the new button left disabled. After switching, the new button is enabled again
     * only if yet another newer photo exists. With A, B, C from old to new, viewing A shows B and
     * keeps new enabled; from B it shows C and disables new.
     */
    public void changeToNewPhoto() {

        newButton.setEnabled(false);
        oldButton.setEnabled(true);

        PhotoInfo photo = dbAdapter.selectNewPhoto(this.file.getName());
        String fileName;
        if (photo != null) {
            fileName = photo.getImageFileName();
        } else
            return;

        // `file` is reassigned before the texture loads, so even a load failure that ends in
        // finish() reports the newer name as the last opened file.
        this.file = this.getFileStreamPath(fileName);

        try {
            // A load failure finishes the whole activity rather than staying on the previous
            // photo.
            this.renderer.changeTexture(file);
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.err_data_corrupt), Toast.LENGTH_LONG).show();
            GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_MOVE_NEW, GoogleAnalyticsTracking.ERROR_WITH_CANT_READ);
            finish();
        } catch (DataFormatException e) {
            this.selectPanoramaPhotoToast.show();
            GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_MOVE_NEW, GoogleAnalyticsTracking.ERROR_WITH_WRONG_ASPECT);
            finish();
        }

        // Lookup by the name just loaded, to decide whether another step forward is possible.
        photo = dbAdapter.selectNewPhoto(fileName);
        if (photo != null) {
            newButton.setEnabled(true);
        }

    }


    /**
     * Mirror of changeToNewPhoto for the next older photo. The old button is re-enabled only if a
     * photo older than the one now shown exists.
     */
    public void changeToOldPhoto() {
        
        oldButton.setEnabled(false);
        newButton.setEnabled(true);
        
        PhotoInfo photo = dbAdapter.selectOldPhoto(this.file.getName());
        String fileName;
        if (photo != null) {
            fileName = photo.getImageFileName();
        } else
            return;

        // Updated before loading, for the same reason as in changeToNewPhoto.
        this.file = this.getFileStreamPath(fileName);

        try {
            this.renderer.changeTexture(file);
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.err_data_corrupt), Toast.LENGTH_LONG).show();
            GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_MOVE_OLD, GoogleAnalyticsTracking.ERROR_WITH_CANT_READ);
            finish();
        } catch (DataFormatException e) {
            this.selectPanoramaPhotoToast.show();
            GoogleAnalyticsTracking.track(getApplicationContext(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_MOVE_OLD, GoogleAnalyticsTracking.ERROR_WITH_WRONG_ASPECT);
            finish();
        }

        // Decides whether another step back is possible from the photo now shown.
        photo = dbAdapter.selectOldPhoto(fileName);
        if (photo != null) {
            oldButton.setEnabled(true);
        }

    }

    @Override
    public void finish() {
        // Album callers get the name of the last image shown. After navigation or deletion this
        // can differ from the name they opened.
        if (this.isOpenedFromAppAlbum) {
            setResult(RESULT_OK, getIntent().putExtra(EXTRA_NAME_LAST_OPENED_IMAGE_FILE_NAME, file.getName()));
        }
        super.finish();
    }

    @SuppressLint("ShowToast")
    @Override
    protected void makeToast() {
        // The base class builds its own toasts first; this adds the two that this activity reuses.
        super.makeToast();

        this.selectPanoramaPhotoToast = Toast.makeText(getApplicationContext(), getString(R.string.select_panorama_photo), Toast.LENGTH_LONG);
        this.selectSavedPhotoToast = Toast.makeText(getApplicationContext(), getString(R.string.select_saved_photo), Toast.LENGTH_LONG);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restores the bar layout after returning. Passing false to setLightsOutMode shows the
        // bars, which happens only while the post status area is active; otherwise the view goes
        // fullscreen.
        if (this.isPostStatusEnabled) {
            setLightsOutMode(false);
            this.postStatusArea.setVisibility(View.VISIBLE);
        } else {
            setLightsOutMode(true);
            this.postStatusArea.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The GL view is sized from the display metrics, so it is resized on rotation.
        boolean isShow = getActionBar().isShowing();
        resizeGlView(isShow);
        if (isShow) {
            // The animations set an absolute y, so after rotation the bar is placed again at the
            // new screen height minus its height and the status bar.
            this.bottomBar.setY(this.getResources().getDisplayMetrics().heightPixels - this.bottomBar.getHeight()
                    - this.statusBarHeight);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Every event goes to both detectors, so a pinch can also produce scroll callbacks.
        this.simpleGesDetector.onTouchEvent(event);
        this.scaleGesDetector.onTouchEvent(event);

        return false;

    }

    /**
     * The GestrureListener for normal screen operation. For details, refer to
     * the API reference of Android SDK.
     */
    private GestureDetector.OnGestureListener onSimpleGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Touching the screen stops a running fling, so a new drag starts from a still sphere.
            renderer.stopFling();
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // onScroll distances are old minus new, while fling velocities are new minus old. X is
            // negated here and Y in onScroll, so a fling keeps turning the sphere the way the drag
            // did.
            renderer.setFlingX(-velocityX);
            renderer.setFlingY(velocityY);

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // do nothing

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Passes the raw pixel distance of this scroll step to the renderer's camera.
            renderer.setCameraX(distanceX);
            renderer.setCameraY(-distanceY);

            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // do nothing

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Toggles the bars: passing whether the action bar is showing hides visible bars and
            // shows hidden ones. Taps are ignored while a post runs.
            if (!isPostProcessing) {
                setLightsOutMode(getActionBar().isShowing());
            }
            return false;
        }

    };

    /**
     * The GestrureListener for screen operation of zoom-in and zoom-out. For
     * details, refer to the API reference of Android SDK.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        // Span at the previous onScale call, so each call applies only the change since the last
        // one.
        float comparePos = 0.0F;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float currentPos = detector.getCurrentSpan();
            float angle = renderer.getAngle();
            if (comparePos < currentPos) {
                // 拡大
                angle = angle - (currentPos - comparePos) / PINCH_ADJUST;
            } else if (comparePos > currentPos) {
                // 縮小
                angle = angle + (comparePos - currentPos) / PINCH_ADJUST;
            }
            renderer.setAngle(angle);
            comparePos = currentPos;
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            // Seeded with the starting span so the first onScale does not see a jump from 0.
            comparePos = detector.getCurrentSpan();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Reset so the next gesture starts only from the span set in onScaleBegin.
            comparePos = 0.0F;
            super.onScaleEnd(detector);

        }
    };

    /**
     * The Animation method to slide in the specified view.
     * 
     * @param view
     *            View which slides in.
     * @param srcY
     *            Initial vertical position.
     * @param destY
     *            Destination vertical position.
     */
    protected void slideIn(final View view, float srcY, float destY) {
        ObjectAnimator animeSlideIn = ObjectAnimator.ofFloat(view, View.Y, srcY, destY);
        animeSlideIn.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The view becomes visible when the slide starts, so it is seen while moving on
                // screen.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // do nothing
            }
        });
        animeSlideIn.setDuration(DURATION_TAP);
        animeSlideIn.start();
    }

    /**
     * The Animation method to slide out the specified view.
     * 
     * @param view
     *            View which slides out.
     * @param srcY
     *            Initial vertical position.
     * @param destY
     *            Destination vertical position.
     */
    protected void slideOut(final View view, float srcY, float destY) {
        ObjectAnimator animeSlideOut = ObjectAnimator.ofFloat(view, View.Y, srcY, destY);
        animeSlideOut.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is hidden only after it has left the screen.
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // do nothing
            }
        });
        animeSlideOut.setDuration(DURATION_TAP);
        animeSlideOut.start();
    }

    /**
     * Switching to Lights out mode that is a presentation mode of photo. Users
     * can see a view as full screen, when it's set to lights out mode.
     * 
     * @param isShow
     *            true to hide the bars and enter lights out mode.
     */
    private void setLightsOutMode(boolean isShow) {
        // Passing true hides the action bar, makes the window fullscreen and slides the bars off
        // screen: the bottom bar from its resting y down to the screen height, and the status area
        // up by its own height.
        if (isShow) {
            getActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.slideOut(this.bottomBar,
                    this.getResources().getDisplayMetrics().heightPixels - this.bottomBar.getHeight(), this.getResources()
                            .getDisplayMetrics().heightPixels);
            if (this.isPostStatusEnabled) {
                this.slideOut(this.postStatusArea, this.postStatusArea.getY(), -this.postStatusArea.getHeight());
            }
        } else {
            getActionBar().show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The bottom bar returns only for album photos, and not while posting or after a
            // success. Its target subtracts the status bar height because the window is no longer
            // fullscreen.
            if (this.isOpenedFromAppAlbum && !this.isPostProcessing && !this.isPostSuccessed) {
                this.slideIn(
                        this.bottomBar,
                        this.getResources().getDisplayMetrics().heightPixels,
                        this.getResources().getDisplayMetrics().heightPixels - this.bottomBar.getHeight()
                                - this.statusBarHeight);
            }
            if (this.isPostStatusEnabled) {
                // The status area comes to rest just below the title bar height.
                this.slideIn(this.postStatusArea, this.postStatusArea.getY(), getResources().getDimension(R.dimen.titlebar_height));
            }
        }
        // Bars visible (isShow false) means the window is not fullscreen, so the GL view gets the
        // negative top margin.
        resizeGlView(!isShow);
    }

    /**
     * Adjusting the size of SurfaceView that maps an equirectangular projection
     * on the surface of a sphere to the related render buffer.
     * 
     * @param isActionBarShowing
     *            Boolean indicating whether the Action bar is being displayed
     *            or not.
     */
    @SuppressWarnings("deprecation")
    protected void resizeGlView(boolean isActionBarShowing) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Always the full display size, so the sphere is never scaled by the bars.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
        if (isActionBarShowing) {
            // Pulls the view up by the status bar height, the same amount subtracted from the
            // bottom bar's target, so the rendered image keeps its screen position when the window
            // leaves fullscreen.
            lp.topMargin = -this.statusBarHeight;
        }
        this.glView.setLayoutParams(lp);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While posting, both down and up of Back are swallowed, so the upload cannot be left with
        // the key.
        if ((KeyEvent.KEYCODE_BACK == event.getKeyCode())) {
        	if (isPostProcessing) {
        		return true;
        	}
            // After a failed post, only the key-up opens BackDialog. The key-down still goes to
            // super, which only starts tracking the key.
            if (KeyEvent.ACTION_UP == event.getAction() && this.isPostFailed) {
                BackDialog backDialog = new BackDialog();
                backDialog.show(getFragmentManager(), null);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // PostActivity returns the image path, the note and the hashtag flag. The outcome flags
        // are reset before the new upload so the menu and dialogs do not act on the previous
        // result.
        if (REQUEST_CODE_POST == requestCode && RESULT_OK == resultCode) {
            ActionBar actionBar = this.getActionBar();
            actionBar.show();
            this.isPostStatusEnabled = true;
            this.isPostFailed = false;
            this.isPostSuccessed = false;
            String imageFileName = intent.getStringExtra(PostActivity.EXTRA_NAME_IMAGE_FILE_NAME);
            String note = intent.getStringExtra(PostActivity.EXTRA_NAME_NOTE);
            boolean hashTagOn = intent.getBooleanExtra(PostActivity.EXTRA_NAME_HASH_TAG, false);
            // The constructor stores the task in postTask before execute, so the interrupt dialog
            // can reach it.
            new AsyncPostTask(imageFileName, note, hashTagOn).execute();
        }
    }

    private static String generateMetadata() {
        // Always an empty JSON object. It is uploaded as the photo's metadata document.
        return "{}";
    }

    /**
     * Writes the text as UTF-8 into a private file, replacing earlier content, and returns that
     * file. Closing the PrintWriter flushes and closes the underlying stream.
     */
    private File createPrivateFile(String filename, String content) throws IOException {
        FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, CHARSET_UTF8));
        pw.append(content);
        pw.close();
        return getFileStreamPath(filename);
    }

    /**
     * Starts this SphereViewActivity with designated file name of image.
     * 
     * @param activity
     *            Activity that transits to this.
     * @param imageFileName
     *            the file name of sphere image to view, its supposed
     *            full-spherical panorama photo.
     */
    public static void startView(final Activity activity, final String imageFileName) {
        // In the foreground the view starts now. Otherwise the start is stored in the inherited
        // static onActivityStartListener, to be run later by whoever invokes it.
        boolean isApplicationForeground = isApplicationForeground(activity);
        if (isApplicationForeground) {
            startViewSphereViewActivity(activity, imageFileName);
        } else {
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startViewSphereViewActivity(activity, imageFileName);
                }
            };
        }
    }

    private static void startViewSphereViewActivity(Activity activity, String imageFileName) {
        Intent intent = new Intent(activity, SphereViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(SPHERE_IMAGE_FILENAME, imageFileName);
        // The request code depends on the caller. Album callers also set
        // EXTRA_NAME_OPEN_FROM_APP_ALBUM, which turns on navigation, delete and the finish()
        // result.
        if (activity instanceof AppAlbumActivity) {
            intent.putExtra(EXTRA_NAME_OPEN_FROM_APP_ALBUM, true);
            activity.startActivityForResult(intent, REQUEST_CODE_SELECT_ALBUM_PHOTO);
        } else if (activity instanceof CameraActivity) {
            activity.startActivityForResult(intent, REQUEST_CODE_POSTVIEW);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Starts this SphereViewActivity with the path of a photo in the gallery.
     * 
     * @param activity
     *            Activity that transits to this
     * @param photoPath
     *            the file name of sphere image to view, its supposed
     *            full-spherical panorama photo.
     */
    public static void startViewWithGallery(Activity activity, String photoPath) {
        Intent intent = new Intent(activity, SphereViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(SPHERE_IMAGE_FILENAME, photoPath);
        // Gallery paths are absolute, so onCreate runs its existence and extension checks and
        // marks the view as opened from the gallery.
        activity.startActivityForResult(intent, REQUEST_CODE_OPEN_GALLERY_CONTENT);
    }

    @Override
    protected void processAfterNetworkSwitching() {
        // Runs the pending action once and then clears it.
        switch (this.processAfterNetworkSwitching) {
        case TO_POST:
            checkLogin();
            break;
        case TO_INSTALL_APP:
            installApp();
            break;
        default:
            // do nothing
            break;
        }
        this.processAfterNetworkSwitching = null;
    }

    protected void checkLogin() {
        File willPostFile;
        // With a designated composition, the private copy carrying the current view in its XMP is
        // posted instead of the original file.
        if (SphereViewActivity.this.isDesignatedComposition) {
            willPostFile = designateComposition();
        } else {
            willPostFile = this.file;
        }
        // Null only when the copy failed; designateComposition has already shown the error toast.
        if (willPostFile == null) {
            return;
        }
        if (isLoggedIn()) {
            // Posting needs a login, so the thumbnail and the PostActivity launch happen only on
            // this branch.
            new StartPostActivityTask(willPostFile.getAbsolutePath()).execute();
        } else {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(EXTRA_NAME_REDIRECT_TO, REDIRECT_TO_POST);
            parameters.put(SPHERE_IMAGE_FILENAME, willPostFile.getAbsolutePath());
            final String FEATURE_PATH = getScheme() + "://" + ACTIVITY_PATH + "?" + SPHERE_IMAGE_FILENAME + "="
                    + willPostFile.getAbsolutePath();
        }
    }

    private void installApp() {
        Intent intentToLaunchPlayStore = new Intent();
        intentToLaunchPlayStore.setAction(Intent.ACTION_VIEW);
        intentToLaunchPlayStore.setData(Uri.parse(THETAPLUS_STORE_URI));
        // No activity for the market URI makes startActivity throw. The catch then opens the http
        // store page in a browser, and the analytics label records which route was used.
        try {
            this.startActivity(intentToLaunchPlayStore);
            GoogleAnalyticsTracking.track(this, GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_INSTALL_THETAPLUS, GoogleAnalyticsTracking.LABEL_INSTALL_BY_APP);
        } catch (Exception e) {
            Log.e("SphereViewActivity", "failed to launch PlayStore", e);
            Intent intentToLaunchBrowser = new Intent();
            intentToLaunchBrowser.setAction(Intent.ACTION_VIEW);
            intentToLaunchBrowser.setData(Uri.parse(THETAPLUS_STORE_HTTP_URI));
            startActivity(intentToLaunchBrowser);
            GoogleAnalyticsTracking.track(this, GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_INSTALL_THETAPLUS, GoogleAnalyticsTracking.LABEL_INSTALL_BY_BROWSER);
        }
    }

    private void switchNetwork(ProcessAfterNetworkSwitching process, int dialogTitleId) {
        // The action is stored first so processAfterNetworkSwitching can find it. When no switch
        // to a general network is needed, it runs right away.
        this.processAfterNetworkSwitching = process;
        if (WifiController.isNeedToSwitchGeneralNetwork(this.getApplicationContext())) {
            switchNetworkToGeneralNetwork(dialogTitleId);
        } else {
            processAfterNetworkSwitching();
        }
    }

    protected void switchNetworkAndPost() {
        switchNetwork(ProcessAfterNetworkSwitching.TO_POST, R.string.text_choose_network_to_change_for_share);
    }

    private void switchNetworkAndInstallApp() {
        switchNetwork(ProcessAfterNetworkSwitching.TO_INSTALL_APP, R.string.text_choose_network_to_install_app);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // invalidateOptionsMenu rebuilds the menu at the start and end of a post. While
        // isPostProcessing is true the menu is cleared, so no action can start during an upload.
        if (!this.isPostProcessing) {
            // Photos opened from the gallery get only the share button.
            if (!this.isOpenedFromGallery) {
                if (this.isOpenedFromAppAlbum && Build.VERSION.SDK_INT >= CARDBOARD_SDK_MIN_SDKVERSION) {
                    MenuItem vrView = menu.add(R.string.text_vr_view);
                    vrView.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Opens the VR view on the same file, starting at the renderer's
                            // current yaw.
                            VRViewActivity.startView(SphereViewActivity.this, file.getAbsolutePath(), renderer.getSight()
                                    .getYaw());
                            return false;
                        }
                    });
                }

                if (this.isOpenedFromAppAlbum && Build.VERSION.SDK_INT >= THETAPLUS_MIN_SDKVERSION) {
                    MenuItem edit = menu.add(R.string.edit_with_theta_plus);
                    edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // If the editor is installed, the renderer first captures the image
                            // tilted to the current view, and its callback starts
                            // ThetaPlusLauncherTask. Otherwise the install flow runs, after a
                            // network switch if needed.
                            if (isInstalledApp(THETAPLUS_PACKAGE_NAME)) {
                                final SimpleProgressDialogFragment simpleProgress = new SimpleProgressDialogFragment();
                                simpleProgress.show(getFragmentManager(), DIALOG_TAG_SIMPLE_PROGRESS);
                                
                                // TiltedImage generate
                                OnTiltedImageListener onTiltedImageListener = new OnTiltedImageListener() {
                                    
                                    @Override
                                    public void onCreate(Bitmap tiltedImage) {
                                        new ThetaPlusLauncherTask(tiltedImage, simpleProgress).execute();
                                    }
                                };
                                renderer.startCaptureTiltedImage(onTiltedImageListener);
                            }
                            else {
                                switchNetworkAndInstallApp();
                            }
                            return false;
                        }
                    });

                }

                MenuItem export = menu.add(R.string.menu_export);
                export.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The progress dialog stays up from here until the export task's
                        // onPostExecute dismisses it.
                        final SimpleProgressDialogFragment simpleProgress = new SimpleProgressDialogFragment();
                        simpleProgress.show(getFragmentManager(), DIALOG_TAG_SIMPLE_PROGRESS);
                        
                        // TiltedImage generate
                        OnTiltedImageListener onTiltedImageListener = new OnTiltedImageListener() {
                            
                            @Override
                            public void onCreate(Bitmap tiltedImage) {
                                new FileExportTask(tiltedImage, simpleProgress).execute();
                            }
                        };
                        // Export begins only when the renderer delivers the tilted bitmap through
                        // the listener.
                        renderer.startCaptureTiltedImage(onTiltedImageListener);

                        return false;
                    }
                });

                if (this.isOpenedFromAppAlbum) {
                    MenuItem delete = menu.add(R.string.text_delete);
                    delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            DeleteDialog confirmDialog = new DeleteDialog();
                            confirmDialog.show(getFragmentManager(), null);
                            return false;
                        }
                    });
                }
            }

            getMenuInflater().inflate(R.menu.menu_share, menu);
            MenuItem menuShare = menu.findItem(R.id.share_button);
            View actionView = menuShare.getActionView();
            ImageButton btnShare = (ImageButton) actionView.findViewById(R.id.btn_share);
            btnShare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.d("shareButton","onClick");
                    // After a failure, ReShareDialog confirms first. After a success, the saved
                    // URIs are shared again without a new upload. Otherwise the user chooses the
                    // composition to post.
                    if (isPostFailed) {
                        ReShareDialog rePostDialog = new ReShareDialog();
                        rePostDialog.show(getFragmentManager(), null);
                    } else if (isPostSuccessed) {
                        showShare(sphereUri, thumbnailUri, note);
                    } else {
                        ShareSettingDialog shareSettingDialog = new ShareSettingDialog();
                        shareSettingDialog.showAllowingStateLoss(getFragmentManager());
                    }

                }
            });

        } else {
            menu.clear();
        }
        return true;
    }

    /**
     * Linear scan of every installed package for an exact package-name match.
     */
    private boolean isInstalledApp(String appPackageName) {
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
        boolean result = false;
        for (PackageInfo packageInfo : packageInfos) {
            if (packageInfo.packageName.equals(appPackageName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Releases the background task waiting in doInBackground whatever the user chose; the task
        // checks the permission again itself. countDownLatch is an inherited field.
        countDownLatch.countDown();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Exports the tilted image to a file and sends it to the editing app. The permission request
     * is made on the UI thread, and the background thread waits for the answer.
     */
    private class ThetaPlusLauncherTask extends AsyncTask<Void, Void, String> {

        SimpleProgressDialogFragment simpleProgress;
        Bitmap exportTiltedBitmap;

        public ThetaPlusLauncherTask(Bitmap exportTiltedBitmap, SimpleProgressDialogFragment simpleProgress) {
            this.exportTiltedBitmap = exportTiltedBitmap;
            this.simpleProgress = simpleProgress;
        }

        @Override
        protected void onPreExecute() {
            // A latch and a request (code 3) are made only when write permission is missing.
            // Granted permission leaves the latch untouched, and doInBackground then does not
            // wait.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                countDownLatch = new CountDownLatch(1);
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            }
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        protected String doInBackground(Void... params) {
            String filePath = null;
            try {
                // Waits for onRequestPermissionsResult, then checks again, because the user may
                // have refused.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    countDownLatch.await();
                }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The enum name is returned as a sentinel string so onPostExecute can tell a
                    // refused permission apart from a real file path.
                    return ThetaBaseActivity.Result.FAILED_PERMISSIONS_INVALID.toString();
                }
            } catch (InterruptedException e) {
                // filePath is still null here, so an interrupted wait ends in the export-failed
                // toast.
                return filePath;
            }

            // Writes the tilted bitmap as an exported copy of the current file and returns its
            // path, or null on failure.
            filePath = renderer.export(getApplicationContext(), file, exportTiltedBitmap);
            return filePath;
        }

        @Override
        protected void onPostExecute(String filePath) {
            // Dismissed only if the dialog was actually created, and with state loss allowed,
            // because the activity may already have saved its state.
            if (simpleProgress != null && simpleProgress.getDialog() != null) {
                simpleProgress.dismissAllowingStateLoss();
            }
            if (filePath != null && filePath.equals(ThetaBaseActivity.Result.FAILED_PERMISSIONS_INVALID.toString())) {
                checkPermission.show();
            } else if (filePath != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                // Explicit component, so the file goes straight to the editor's edit screen and no
                // chooser is shown.
                intent.setClassName(THETAPLUS_PACKAGE_NAME, THETAPLUS_CLASS_NAME);
                startActivity(intent);
                GoogleAnalyticsTracking.track(SphereViewActivity.this, GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_LAUNCHER_THETAPLUS, GoogleAnalyticsTracking.LABEL_SUCCESS);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.text_export_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same permission handling as ThetaPlusLauncherTask, but it returns a Result and only reports
     * the export with a toast.
     */
    protected class FileExportTask extends AsyncTask<Void, Void, Result> {

        SimpleProgressDialogFragment simpleProgress;
        Bitmap exportTiltedBitmap;

        public FileExportTask(Bitmap exportTiltedBitmap, SimpleProgressDialogFragment simpleProgress) {
            this.exportTiltedBitmap = exportTiltedBitmap;
            this.simpleProgress = simpleProgress;
        }

        @Override
        protected void onPreExecute() {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                countDownLatch = new CountDownLatch(1);
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            }
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        protected Result doInBackground(Void... params) {
            try {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    countDownLatch.await();
                }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return Result.FAILED_PERMISSIONS_INVALID;
                }
            } catch (InterruptedException e) {
                return Result.FAILED;
            }
            // A null path from the renderer is mapped to Result.FAILED.
            String filePath = renderer.export(getApplicationContext(), file, exportTiltedBitmap);
            if (filePath != null) {
                return Result.SUCCESS;
            }
            return Result.FAILED;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (simpleProgress != null && simpleProgress.getDialog() != null) {
                simpleProgress.dismissAllowingStateLoss();
            }
            // Any result other than SUCCESS or FAILED is the permission case and opens the
            // checkPermission dialog.
            if (result == Result.SUCCESS) {
                Toast.makeText(getApplicationContext(), getString(R.string.text_export_completed), Toast.LENGTH_SHORT).show();
            } else if(result == Result.FAILED) {
                Toast.makeText(getApplicationContext(), getString(R.string.text_export_failed), Toast.LENGTH_LONG).show();
            } else {
                checkPermission.show();
            }
        }
    }

    private void showShare(String sphereUri, String thumbnailUri, final String note) {

        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        // Only the thumbnail URL is changed from https to http; the sphere URL keeps its scheme.
        thumbnailUri = thumbnailUri.replace("https://", "http://");
        oks.setTitle("RICOH THETA分享");
        // The default text is the note followed by the sphere URL, for platforms not changed in
        // the callback below.
        oks.setText(note + " " + sphereUri);

        oks.setImageUrl(thumbnailUri);
        oks.setUrl(sphereUri);

        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // WeChat Moments gets the note in its title and only the note as text. WeChat
                // friends and favourites get only the note as text, since the URL is passed
                // through setUrl.
                if (WechatMoments.NAME.equals(platform.getName())) {
                    paramsToShare.setTitle("【RICOH THETA分享】"+note);
                    paramsToShare.setText(note);
                }
                if (Wechat.NAME.equals(platform.getName()) || WechatFavorite.NAME.equals(platform.getName())) {
                    paramsToShare.setText(note);
                }
            }
        });
        // show the edit page instead of sharing silently
        oks.setSilent(false);

        // Opens the share edit page; the actual sharing happens in ShareSDK after the user
        // confirms.
        oks.show(this);
    }

    private String makeTweetNote(String note, boolean hashTagOn, String sphereUri) {
        String hashTag = getString(R.string.text_hash_tag);
        if (hashTagOn) {
            note = note.substring(0, note.lastIndexOf(hashTag) - 1);
        }
        StringBuilder tweetNote = new StringBuilder(note);
        if (hashTagOn) {
            tweetNote.append(" ").append(hashTag);
        }
        tweetNote.append(" ").append(sphereUri);
        return tweetNote.toString();
    }

    /**
     * Item 0 posts the current view as the initial composition; item 1 posts the file unchanged.
     * Both clear isPostStatusEnabled so an earlier status area is not brought back.
     */
    public static class ShareSettingDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            String[] selectArray = new String[] { getString(R.string.text_share_current_composition),
                    getString(R.string.text_share_no_setting_composition) };

            builder.setIcon(R.drawable.ic_launcher).setTitle(R.string.text_share_composition_setting)
                    .setItems(selectArray, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SphereViewActivity activity = (SphereViewActivity) getActivity();
                            // Dismissed before the post flow starts, since that flow may open
                            // network or progress dialogs.
                            dismissAllowingStateLoss();
                            activity.isPostStatusEnabled = false;
                            switch (which) {
                            case 0:
                                activity.isDesignatedComposition = true;
                                activity.switchNetworkAndPost();
                                break;
                            case 1:
                                activity.isDesignatedComposition = false;
                                activity.switchNetworkAndPost();
                                break;
                            default:
                                break;
                            }

                        }
                    });
            return builder.create();
        }
    }

    private void deleteImage() {
        // The deletion is tracked before it runs, so the event is logged even if the task fails.
        GoogleAnalyticsTracking.track(this, GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_DELETE, GoogleAnalyticsTracking.LABEL_EXECUTION);
        DeleteImageTask deleteTask = new DeleteImageTask();
        deleteTask.execute();
    }

    /**
     * Removes the current photo's row and files in the background, then shows a newer neighbour,
     * else an older one, else finishes the activity.
     */
    private class DeleteImageTask extends AsyncTask<Void, Void, Void> {

        CircleProgressDialogFragment cpDialog = new CircleProgressDialogFragment();

        @Override
        protected void onPreExecute() {
            cpDialog = new CircleProgressDialogFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            cpDialog.show(ft, "ProgressDialog");
            // Not cancelable, so the user cannot leave while rows and files are being removed.
            cpDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {

            DBAdapter dbAdapter = new DBAdapter(SphereViewActivity.this);

            // The row and both neighbours are all looked up by the current name before the row
            // changes.
            PhotoInfo photo = dbAdapter.select(file.getName(), null, null);

            PhotoInfo newPhoto = dbAdapter.selectNewPhoto(file.getName());

            PhotoInfo oldPhoto = dbAdapter.selectOldPhoto(file.getName());

            try {
                // Read before the row's copy is cleared below.
                String appThumbFileName = photo.getAppThumbFileName();

                // A row that still has a camera thumbnail is kept, with its image and
                // app-thumbnail names cleared. Otherwise the whole row is deleted.
                if (photo.getCameraThumbFileName() != null) {

                    photo.setImageFileName(null);
                    photo.setAppThumbFileName(null);

                    dbAdapter.save(photo);
                } else {
                    dbAdapter.delete(photo.getImageFileName(), photo.getAppThumbFileName(), photo.getCameraThumbFileName());

                }

                if (appThumbFileName != null) {
                    deleteFile(appThumbFileName);
                }

                // The image file in private storage is removed whichever way the row was handled.
                deleteFile(file.getName());

                // Marks the intent that finish() returns to the album so it knows a photo was
                // removed.
                getIntent().putExtra(EXTRA_NAME_PHOTO_DELETED, true);

                // A newer neighbour is preferred. The new button is disabled on the UI thread when
                // that neighbour has no newer one after it.
                if (newPhoto != null) {
                    String fileName = newPhoto.getImageFileName();
                    file = getFileStreamPath(fileName);
                    renderer.changeTexture(file);

                    PhotoInfo newerPhoto = dbAdapter.selectNewPhoto(fileName);
                    if (newerPhoto == null) {
                        // no newer photo
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                newButton.setEnabled(false);
                            }
                        });

                    }
                } else if (oldPhoto != null) {
                    String fileName = oldPhoto.getImageFileName();
                    file = getFileStreamPath(fileName);
                    renderer.changeTexture(file);

                    PhotoInfo olderPhoto = dbAdapter.selectOldPhoto(fileName);
                    if (olderPhoto == null) {
                        // no older photo
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                oldButton.setEnabled(false);
                            }
                        });

                    }
                } else {
                    // No neighbour left, so the activity finishes and returns the deleted name
                    // with the deletion flag.
                    finish();
                }

            } catch (IOException e) {
                // a toast can only be made on the UI thread
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_data_corrupt), Toast.LENGTH_LONG).show();
                    }
                });
                finish();
            } catch (DataFormatException e) {
                selectPanoramaPhotoToast.show();
                finish();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // Any post status belonged to the deleted photo, so all post state is reset and the
            // status area hidden.
            postStatusArea.setVisibility(View.INVISIBLE);
            isPostStatusEnabled = false;
            isPostFailed = false;
            isPostSuccessed = false;
            cpDialog.dismissAllowingStateLoss();
        }
    }

    public static class DeleteDialog extends ThetaDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.single_delete_confirm);
            builder.setPositiveButton(R.string.text_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    SphereViewActivity activity = (SphereViewActivity) getActivity();
                    // A pending failed post would be lost too, so a second confirmation is asked
                    // before deleting.
                    if (activity.isPostFailed) {
                        new DeleteDialogAfterPostFailed().show(getFragmentManager(), null);
                    } else {
                        activity.deleteImage();
                    }
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling reaches onCancel below, which logs the cancelled delete.
                    dialog.cancel();
                }
            });

            AlertDialog dialog = builder.create();
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            GoogleAnalyticsTracking.track(getActivity(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_DELETE, GoogleAnalyticsTracking.LABEL_CANCEL);
        }
    }

    public static class DeleteDialogAfterPostFailed extends LosePostContentDialog {

        @Override
        protected DialogInterface.OnClickListener getOnPositiveClicked() {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SphereViewActivity activity = (SphereViewActivity) getActivity();
                    // Deletes and then drops the failed-post state the user agreed to discard.
                    activity.deleteImage();
                    activity.setIsPostFailed(false);
                    activity.setIsPostStatusEnabled(false);
                    activity.postStatusArea.setVisibility(View.INVISIBLE);
                }
            };
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            GoogleAnalyticsTracking.track(getActivity(), GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_DELETE, GoogleAnalyticsTracking.LABEL_CANCEL);
        }
    }

    public static class OldPhotoDialog extends LosePostContentDialog {

        @Override
        protected DialogInterface.OnClickListener getOnPositiveClicked() {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SphereViewActivity activity = (SphereViewActivity) getActivity();
                    activity.setIsPostStatusEnabled(false);
                    activity.setIsPostFailed(false);
                    activity.postStatusArea.setVisibility(View.INVISIBLE);
                    // The failed post is discarded before moving to the older photo, so its status
                    // area does not follow.
                    activity.changeToOldPhoto();
                }
            };
        }

    }

    public static class NewPhotoDialog extends LosePostContentDialog {

        @Override
        protected DialogInterface.OnClickListener getOnPositiveClicked() {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SphereViewActivity activity = (SphereViewActivity) getActivity();
                    activity.setIsPostStatusEnabled(false);
                    activity.setIsPostFailed(false);
                    activity.postStatusArea.setVisibility(View.INVISIBLE);
                    // Same as OldPhotoDialog, moving to the newer photo.
                    activity.changeToNewPhoto();
                }
            };
        }
    }


    public static class BackDialog extends LosePostContentDialog {

        @Override
        protected DialogInterface.OnClickListener getOnPositiveClicked() {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SphereViewActivity activity = (SphereViewActivity) getActivity();
                    // Cleared before finish(), which then returns the current file name to album
                    // callers.
                    activity.setIsPostFailed(false);
                    
                    activity.finish();
                }
            };
        }

    }

    public static class ReShareDialog extends LosePostContentDialog {

        @Override
        protected DialogInterface.OnClickListener getOnPositiveClicked() {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SphereViewActivity activity = (SphereViewActivity) getActivity();
                    // The failed post is dropped and the composition choice opens again, starting
                    // a new upload from the beginning.
                    activity.setIsPostStatusEnabled(false);
                    activity.setIsPostFailed(false);
                    activity.postStatusArea.setVisibility(View.INVISIBLE);
                    
                    ShareSettingDialog shareSettingDialog = new ShareSettingDialog();
                    shareSettingDialog.showAllowingStateLoss(getFragmentManager());
                }
            };
        }
    }

    /**
     * Shared confirmation that leaving loses the failed post. Subclasses supply only the confirm
     * action, and cancel does nothing.
     */
    public abstract static class LosePostContentDialog extends ThetaDialogFragment {
        protected abstract DialogInterface.OnClickListener getOnPositiveClicked();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(null);
            builder.setMessage(R.string.text_confirm_to_lost_posted_content);
            builder.setPositiveButton(R.string.continuation, getOnPositiveClicked());
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });

            AlertDialog dialog = builder.create();
            return dialog;
        }
    }

    public static class InterruptDialogFragment extends ThetaDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.text_confirm_cancel_upload);
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SphereViewActivity activity = (SphereViewActivity) getActivity();
                    AsyncPostTask postTask = activity.postTask;
                    // Cancels only a running task. The progress dialog was created when the
                    // interrupt button was pressed and is dismissed in onCancelled.
                    if (AsyncTask.Status.RUNNING == postTask.getStatus()) {
                        postTask.showSimpleProgressDialog();
                        // Passing true interrupts the worker thread in the middle of a step. After
                        // cancellation, onCancelled runs instead of onPostExecute.
                        postTask.cancel(true);
                    }
                }
            });

            builder.setNegativeButton(R.string.not_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog dialog = builder.create();

            return dialog;
        }

    }

    @SuppressLint("ValidFragment")
    public static class SNSPostFailureDialog extends ThetaDialogFragment {
        private int messageLabelId;

        SNSPostFailureDialog(int messageLabelId) {
            this.messageLabelId = messageLabelId;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.error);
            builder.setMessage(messageLabelId);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // Not cancelable, so only the close button dismisses it.
            setCancelable(false);

            return dialog;
        }

    }

    /**
     * Uploads the image and metadata, completes the upload and creates the post in five steps,
     * reporting one progress unit per step. Any failure stops the chain and returns false.
     */
    private class AsyncPostTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Status and error code of the failing step, used in the logs and the analytics label.
         */
        private String errorCode;
        private int statusCode;
        private boolean willPostFacebook;
        private boolean willPostTwitter;
        private String imageFileName;
        private String note;
        private boolean hashTagOn;
        SimpleProgressDialogFragment dialog;
        CreatePostResult postResult;

        public void showSimpleProgressDialog() {
            dialog.show(getFragmentManager(), DIALOG_TAG_SIMPLE_PROGRESS);
        }

        public AsyncPostTask(String imageFileName, String note, boolean hashTagOn) {
            this.imageFileName = imageFileName;
            this.note = note;
            this.hashTagOn = hashTagOn;
            // Registers as the current task so the interrupt dialog cancels this upload and not an
            // older one.
            postTask = this;
        }

        @Override
        protected void onPreExecute() {
            // The menu rebuild runs after this method, when isPostProcessing is already true, so
            // the menu comes back empty.
            invalidateOptionsMenu();
            postStatusProcessing.setVisibility(View.VISIBLE);
            postStatusSucceeded.setVisibility(View.GONE);
            postStatusFailed.setVisibility(View.GONE);
            // The bottom bar is hidden during the upload. onPostExecute or onCancelled slides it
            // back.
            bottomBar.setVisibility(View.INVISIBLE);
            if (postInterruptButton != null) {
                postInterruptButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        InterruptDialogFragment interruptDialog = new InterruptDialogFragment();
                        dialog = new SimpleProgressDialogFragment();
                        interruptDialog.show(getFragmentManager(), DIALOG_TAG_INTERRUPT_DIALOG);
                    }
                });
            }
            // Five steps at one unit each fill the bar. After three steps it shows 3 of 5.
            postProgressBar.setMax(5 / PROGRESS_RATIO);
            postProgressBar.setProgress(0);
            postProgressBar.setSecondaryProgress(0);

            isPostProcessing = true;
            if (isOpenedFromAppAlbum) {
                GoogleAnalyticsTracking.track(SphereViewActivity.this, GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_POST, GoogleAnalyticsTracking.LABEL_POST_FROM_APP);
            } else if (isOpenedFromGallery) {
                GoogleAnalyticsTracking.track(SphereViewActivity.this, GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_POST, GoogleAnalyticsTracking.LABEL_POST_FROM_GALLERY);
            } else {
                GoogleAnalyticsTracking.track(SphereViewActivity.this, GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_POST, GoogleAnalyticsTracking.LABEL_POST_FROM_CAMERA);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            InitiateSphericalphotoUploadResult initiateResult = null;
            try {
                // Returns the session credentials, the upload URIs for image and metadata, and the
                // edit link used to complete the upload.
                initiateResult = ThetaApiConnector.initiateSphericalphotoUpload();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                return false;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return false;
            } catch (ThetaApiException e) {
                this.statusCode = e.getStatus();
                this.errorCode = e.getCode();
                Log.e("SphereViewActivity", "error occurred when initiate sphericalphoto upload.");
                Log.e("SphereViewActivity", this.statusCode + " : " + this.errorCode, e);
                return false;
            }
            publishProgress(1 / PROGRESS_RATIO);

            Credentials credentials = initiateResult.getCredentials();

            try {
                // Image upload with the session token to the equirectangular URI.
                ThetaApiConnector.upload(this.imageFileName, credentials.getSessionDate(), credentials.getSessionToken(),
                        initiateResult.getEquirectangular().getUri(), "image/jpg");
            } catch (ThetaApiException e) {
                this.statusCode = e.getStatus();
                this.errorCode = e.getCode();
                Log.e("SphereViewActivity", "error occurred when put image.");
                Log.e("SphereViewActivity", this.statusCode + " : " + this.errorCode, e);
                return false;
            } catch (IOException e) {
                Log.e("SphereViewActivity", "error occurred when put image.", e);
                return false;
            }

            publishProgress(1 / PROGRESS_RATIO);

            try {
                String contentType = "application/json";
                Log.d("SphereViewActivity", "metadata uri : " + initiateResult.getMetadata().getUri());
                // The metadata document is written to a private file first, then uploaded with its
                // own metadata session token.
                final File metadataFile = createPrivateFile(METADATA_FILENAME, generateMetadata());
                ThetaApiConnector.upload(metadataFile.getPath(), credentials.getSessionDate(), credentials.getMetadataSessionToken(),
                        initiateResult.getMetadata().getUri(), contentType);
            } catch (AmazonServiceException e) {
                this.statusCode = e.getStatusCode();
                this.errorCode = e.getErrorCode();
                Log.e("SphereViewActivity", "error occurred when put metadata.");
                Log.e("SphereViewActivity", this.statusCode + " : " + this.errorCode, e);
                return false;
            } catch (AmazonClientException e) {
                Log.e("SphereViewActivity", "error occurred when put metadata.", e);
                return false;
            } catch (ThetaApiException e) {
                this.statusCode = e.getStatus();
                this.errorCode = e.getCode();
                Log.e("SphereViewActivity", "error occurred when put metadata.");
                Log.e("SphereViewActivity", this.statusCode + " : " + this.errorCode, e);
                return false;
            } catch (IOException e) {
                Log.e("SphereViewActivity", "error occurred when put metadata.", e);
                return false;
            }
            publishProgress(1 / PROGRESS_RATIO);

            // complete
            String sphereId;
            try {
                Log.d("SphereViewActivity", "edit : " + initiateResult.getEdit());
                // Completing the upload returns the sphere id that createPost links the post to.
                sphereId = ThetaApiConnector.completeSphericalphotoUpload(initiateResult.getEdit(), credentials.getSessionToken());
                Log.d("SphereViewActivity", "sphereId : " + sphereId);
            } catch (ThetaApiException e) {
                this.statusCode = e.getStatus();
                this.errorCode = e.getCode();
                Log.e("SphereViewActivity", "error occurred when complete sphericalphoto upload.");
                Log.e("SphereViewActivity", this.statusCode + " : " + this.errorCode, e);
                return false;
            }

            publishProgress(1 / PROGRESS_RATIO);

            // create post
            String parentPostId = null;
            try {
                String postNote = note;
                // An empty note is replaced by a default text, and the hashtag is appended when
                // requested.
                if (postNote.equals("")) {
                    postNote = getString(R.string.text_note_default);
                }
                if (this.hashTagOn) {
                    postNote += " " + getString(R.string.text_hash_tag);
                }
                // No parent post id is given, so this creates a new post rather than a reply.
                postResult = ThetaApiConnector.createPost(parentPostId, sphereId, postNote, credentials.getSessionToken());
                // Once posted, the final note is written back to the task so onPostExecute hands
                // the exact posted text to the activity and the share sheet. A failed post keeps
                // the note as given, so a retry adds the hashtag only once.
                note = postNote;
                Log.d("SphereViewActivity", "id : " + postResult.getId());
                Log.d("SphereViewActivity", "note : " + postResult.getNote());
                Log.d("SphereViewActivity", "sphere_uri : " + postResult.getSphereUri());
                Log.d("SphereViewActivity", "thumbnail_uri : " + postResult.getThumbnailUri());
            } catch (ThetaApiException e) {
                this.statusCode = e.getStatus();
                this.errorCode = e.getCode();
                Log.e("SphereViewActivity", "error occurred when create post.");
                Log.e("SphereViewActivity", this.statusCode + " : " + this.errorCode, e);
                // Only a createPost failure is tracked in analytics; the earlier steps only log.
                GoogleAnalyticsTracking.track(SphereViewActivity.this, GoogleAnalyticsTracking.CATEGORY_UI_ACTION, GoogleAnalyticsTracking.ACTION_POST,
                        makeErrorLabel(e, this.statusCode, this.errorCode, GoogleAnalyticsTracking.ERROR_CREATING_POST, this.hashTagOn,
                                this.willPostFacebook, this.willPostTwitter));
                return false;
            }
            publishProgress(1 / PROGRESS_RATIO);
            return true;
        }

        @Override
        protected void onProgressUpdate(final Integer... progresses) {
            // Adds the published step count to the bar.
            postProgressBar.incrementProgressBy(progresses[0]);
        }

        @Override
        protected void onPostExecute(final Boolean isSucceeded) {
            // The activity keeps the note actually posted, so a later press of the share button
            // shares the same text.
            SphereViewActivity.this.note = this.note;

            invalidateOptionsMenu();

            isPostProcessing = false;
            // On success, the URIs are stored for later shares, the browse button opens the sphere
            // page, and the share sheet opens at once.
            if (isSucceeded) {

                postStatusProcessing.setVisibility(View.GONE);
                postStatusSucceeded.setVisibility(View.VISIBLE);
                postStatusFailed.setVisibility(View.GONE);
                sphereUri = this.postResult.getSphereUri();
                thumbnailUri = this.postResult.getThumbnailUri();
                if (browseButton != null) {
                    browseButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AsyncPostTask.this.postResult.getSphereUri()));
                            startActivity(intent);
                        }
                    });
                }
                isPostSuccessed = true;
                isPostFailed = false;

                showShare(sphereUri, thumbnailUri, this.note);

            } else {
                postStatusProcessing.setVisibility(View.GONE);
                postStatusSucceeded.setVisibility(View.GONE);
                postStatusFailed.setVisibility(View.VISIBLE);

                // Retry starts a new task with the same file, note and flag. Since the note is not
                // changed after a failure, the hashtag is not doubled.
                if (postRetryButton != null) {
                    postRetryButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            new AsyncPostTask(AsyncPostTask.this.imageFileName, AsyncPostTask.this.note,
                                    AsyncPostTask.this.hashTagOn).execute();
                        }
                    });
                }

                isPostFailed = true;

            }

            // The bottom bar, hidden in onPreExecute, comes back for album photos unless the post
            // succeeded.
            if (isOpenedFromAppAlbum && !isPostSuccessed) {

                slideIn(
                        bottomBar,
                        getResources().getDisplayMetrics().heightPixels,
                        getResources().getDisplayMetrics().heightPixels - bottomBar.getHeight() - SphereViewActivity.this.statusBarHeight);

            }

        }

        @Override
        protected void onCancelled() {
            // The progress dialog shown by the interrupt dialog is dismissed here, because
            // cancellation skips onPostExecute.
            if (dialog != null && dialog.getDialog() != null) {
                dialog.dismissAllowingStateLoss();
            }
            invalidateOptionsMenu();
            // A cancelled upload leaves no status or failure to confirm later, so all post state
            // is reset.
            postStatusArea.setVisibility(View.INVISIBLE);
            isPostProcessing = false;
            isPostStatusEnabled = false;
            isPostFailed = false;

            if (isOpenedFromAppAlbum) {
                slideIn(
                        bottomBar,
                        getResources().getDisplayMetrics().heightPixels,
                        getResources().getDisplayMetrics().heightPixels - bottomBar.getHeight() - SphereViewActivity.this.statusBarHeight);
            }
        }

        private String makeSuccessLabel(boolean hashTagOn, boolean willPostFacebook, boolean willPostTwitter, boolean isTwitterPostFailed) {
            List<String> labelList = new ArrayList<String>();
            labelList.add("success");
            labelList.addAll(makeSnsLabelList(hashTagOn, willPostFacebook, willPostTwitter));
            if (isTwitterPostFailed) {
                labelList.add("failTwitter");
            }
            return GoogleAnalyticsTracking.makeLabel(labelList);
        }

        private String makeSuccessLabel1stView(boolean isDesignatedComposition) {
            List<String> labelList = new ArrayList<String>();
            labelList.add("success");
            if (isDesignatedComposition) {
                labelList.add("1stView on");
            } else {
                labelList.add("1stView off");
            }

            return GoogleAnalyticsTracking.makeLabel(labelList);
        }

        private String makeCancelLabel(boolean hashTagOn, boolean willPostFacebook, boolean willPostTwitter) {
            List<String> labelList = new ArrayList<String>();
            labelList.add("cancel");
            labelList.addAll(makeSnsLabelList(hashTagOn, willPostFacebook, willPostTwitter));
            return GoogleAnalyticsTracking.makeLabel(labelList);
        }

        private String makeErrorLabel(Exception e, String summary, boolean hashTagOn, boolean willPostFacebook, boolean willPostTwitter) {
            List<String> labelList = new ArrayList<String>();
            labelList.add("fail");
            labelList.add(e.getClass().getSimpleName());
            labelList.add(summary);
            labelList.addAll(makeSnsLabelList(hashTagOn, willPostFacebook, willPostTwitter));
            return GoogleAnalyticsTracking.makeLabel(labelList);
        }

        /**
         * Label parts in order: "fail", the exception's simple class name, status code, error
         * code, summary, then the SNS flags, joined by makeLabel.
         */
        private String makeErrorLabel(Exception e, int statusCode, String errorCode, String summary, boolean hashTagOn,
                boolean willPostFacebook, boolean willPostTwitter) {
            List<String> labelList = new ArrayList<String>();
            labelList.add("fail");
            labelList.add(e.getClass().getSimpleName());
            labelList.add(String.valueOf(statusCode));
            labelList.add(errorCode);
            labelList.add(summary);
            labelList.addAll(makeSnsLabelList(hashTagOn, willPostFacebook, willPostTwitter));
            return GoogleAnalyticsTracking.makeLabel(labelList);
        }

        /**
         * Flag names are added in a fixed order: hashTag, facebook, twitter. For example, only the
         * hashtag set gives ["hashTag"].
         */
        private List<String> makeSnsLabelList(boolean hashTagOn, boolean willPostFacebook, boolean willPostTwitter) {
            List<String> labelList = new ArrayList<String>();
            if (hashTagOn) {
                labelList.add("hashTag");
            }
            if (willPostFacebook) {
                labelList.add("facebook");
            }
            if (willPostTwitter) {
                labelList.add("twitter");
            }
            return labelList;
        }
    }

    /**
     * Prepares the PostActivity launch. Without a designated composition it opens at once with no
     * thumbnail; with one it waits for the renderer's thumbnail.
     */
    private class StartPostActivityTask extends AsyncTask<Void, Void, Void> {

        /**
         * Highest JPEG quality, for the thumbnail handed to PostActivity.
         */
        private static final int THUMB_JPEG_QUALITY = 100;
        private SimpleProgressDialogFragment dialog = new SimpleProgressDialogFragment();
        private String imageFile;

        public StartPostActivityTask(String imageFile) {
            this.imageFile = imageFile;
        }

        @Override
        protected void onPreExecute() {
            dialog.showAllowingStateLoss(getFragmentManager());
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (!SphereViewActivity.this.isDesignatedComposition) {
                dialog.dismissAllowingStateLoss();
                PostActivity.startView(SphereViewActivity.this, imageFile, null, SphereViewActivity.this.isOpenedFromAppAlbum);
            } else {
                // The callback writes the thumbnail to a private file and recycles the bitmap. If
                // the file cannot be opened, it still starts PostActivity, with a null thumbnail
                // path.
                OnCreateThumbBitmapListener onCreateThumbBitmapListener = new OnCreateThumbBitmapListener() {
                    
                    @Override
                    public void onCreate(Bitmap thumbBitmap) {
                        OutputStream os = null;
                        String thumbFilePath = null;
                        try {
                            os = openFileOutput(TEMP_THUMB_FOR_POST_FILE_NAME, Context.MODE_PRIVATE);
                        } catch (FileNotFoundException e) {
                            Log.e("StartPostActivityTask", "failed to create thumbnail", e);
                        }
                        if (os != null) {
                            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, THUMB_JPEG_QUALITY, os);
                            thumbBitmap.recycle();
                            try {
                                os.close();
                            } catch (IOException e) {
                                Log.e("StartPostActivityTask", "failed to close thumbnail", e);
                            }
                            thumbFilePath = getFileStreamPath(TEMP_THUMB_FOR_POST_FILE_NAME).getAbsolutePath();
                        }
                        // The dialog is dismissed and PostActivity started only after the
                        // thumbnail step, whether or not it worked.
                        dialog.dismissAllowingStateLoss();
                        PostActivity.startView(SphereViewActivity.this, imageFile, thumbFilePath, SphereViewActivity.this.isOpenedFromAppAlbum);
                    }
                };
                renderer.startCreateThumbForPost(onCreateThumbBitmapListener);
            }
            return null;
        }
    }

    /**
     * To copy the file while keeping the metadata as same as user assigned 360
     * content. This file will be uploaded to tell the user's favorite sight to
     * your audiences.
     * 
     * @return File after copy.
     */
    private File designateComposition() {
        File copiedFile = copyDesignatingComposition();
        // A failed copy shows an error, and null is returned so that nothing is posted.
        if (copiedFile == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.general_error_occurred), Toast.LENGTH_LONG).show();
            return null;
        }

        try {
            // The current view direction is written into the copy's XMP as the initial view. An
            // XMP failure is only logged, and the unchanged copy is still returned and posted.
            XMPUtil xmpUtil = new XMPUtil(copiedFile);
            Xmp xmp = xmpUtil.getXmp();
            xmp.setInitialViewDegrees(this.renderer.getSight());
            xmpUtil.writeXMP(xmp);
        } catch (IOException e) {
            Log.e("SphereViewActivity", "failed to write xmp", e);
        } catch (ExifReadException e) {
            Log.e("SphereViewActivity", "failed to write xmp", e);
        }

        return copiedFile;
    }

    private File copyDesignatingComposition() {
        // A fixed name, so each designated post overwrites the previous copy.
        String fileName = DESIGNATED_COMPOSITION_FILE_NAME;

        InputStream input = null;
        OutputStream output = null;
        File copiedFile = null;

        try {
            input = new BufferedInputStream(new FileInputStream(this.file));
            output = new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE));

            final byte[] buf = new byte[4096];
            int data = 0;

            // Copies in 4096-byte chunks, writing only the bytes each read returned.
            while ((data = input.read(buf)) != -1) {
                output.write(buf, 0, data);
            }

            // Set only after the whole copy finished, so a read or write error returns null.
            copiedFile = getFileStreamPath(fileName);
        } catch (FileNotFoundException e) {
            Log.e("SphereViewActivity", "failed to copy file for firstview", e);
        } catch (IOException e) {
            Log.e("SphereViewActivity", "failed to copy file for firstview", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e("SphereViewActivity", "failed to close InputStream", e);
                    // A failure while closing also returns null, since the copy cannot be relied
                    // on.
                    return null;
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Log.e("SphereViewActivity", "failed to close outStream", e);
                    return null;
                }
            }
        }
        
        return copiedFile;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both temporary files exist only for a post in progress and are removed when the activity
        // is destroyed.
        deleteDesignatedCompositionFile();
    }

    private void deleteDesignatedCompositionFile() {
        deleteTempFile(DESIGNATED_COMPOSITION_FILE_NAME);
        deleteTempFile(TEMP_THUMB_FOR_POST_FILE_NAME);
    }

    private void deleteTempFile(String fileName) {
        File tempFile = getFileStreamPath(fileName);
        // Removed only if present; most views never create these files.
        if (tempFile.exists()) {
            deleteFile(fileName);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the composition choice is restored here; the post flags start from their defaults
        // after recreation.
        this.isDesignatedComposition = savedInstanceState.getBoolean(BUNDLE_KEY_IS_DESIGNATED_COMPOSITION);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_KEY_IS_DESIGNATED_COMPOSITION, this.isDesignatedComposition);
    }
}
