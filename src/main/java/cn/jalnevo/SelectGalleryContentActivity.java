/*
 * Lets the user pick a photo or movie from the device gallery and opens it in the matching sphere
 * viewer. The first resume launches an ACTION_PICK intent filtered by the MIME type from the
 * launching intent, and a successful pick is handed to a background task. If storage write
 * permission is missing, that task requests it and blocks on a latch until
 * onRequestPermissionsResult releases it. Once permission is granted, it sends MP4 or MPEG content
 * to MovieSphereViewActivity and JPEG content, by file path, to SphereViewActivity; anything else
 * shows an error toast and reopens the picker.
 */
package cn.jalnevo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import cn.jalnevo.eventlistener.OnActivityStartListener;

import java.util.concurrent.CountDownLatch;

public class SelectGalleryContentActivity extends ThetaBaseActivity {
    private static final String BUNDLE_KEY_MIME_TYPE = "BUNDLE_KEY_MIME_TYPE";
    /**
     * Cleared by the first onActivityResult, so only resumes before any picker result open the
     * picker automatically.
     */
    private boolean openedFromAlbumActivity = true;
    private String mimeType;
    private static final String CONTENT_TYPE_MP4 = "video/mp4";
    private static final String CONTENT_TYPE_MPEG = "video/mpeg";
    private static final String CONTENT_TYPE_JPEG = "image/jpeg";
    private static final String INTENT_KEY_MIME_TYPE = "INTENT_KEY_MIME_TYPE";
    private Toast failedToGetContentTypeToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_gallery_content);

        Intent intent = getIntent();
        // The type is kept in a field because it is reused each time the picker is reopened, and
        // it survives recreation through the saved instance state.
        mimeType = intent.getStringExtra(INTENT_KEY_MIME_TYPE);
    }


    @Override
    public void onResume() {
        super.onResume();

        if (openedFromAlbumActivity) {
            selectContent(this, mimeType);
        }
    }

    public static void startView(final Activity activity, final String mimeType) {
        if (isApplicationForeground(activity)) {
            startSelectGalleryContentView(activity, mimeType);
        } else {
            // In the background the launch is stored in the shared static listener to run later; a
            // newer call replaces the pending one.
            onActivityStartListener = new OnActivityStartListener() {
                @Override
                public void onStartActivity() {
                    startSelectGalleryContentView(activity, mimeType);
                }
            };
        }
    }

    private static void startSelectGalleryContentView(Activity parentActivity, String mimeType) {
        Intent intent = new Intent(parentActivity, SelectGalleryContentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(INTENT_KEY_MIME_TYPE, mimeType);
        parentActivity.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        openedFromAlbumActivity = false;
        // A successful pick starts the task, and a cancel under REQUEST_CODE_OPEN_GALLERY_CONTENT
        // reopens the picker. Anything else finishes the activity, including a cancel of the
        // picker launched here under REQUEST_CODE_SELECT_GALLERY_CONTENT.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SELECT_GALLERY_CONTENT) {
            new StartGallerySphereTask(data).execute();

        } else if (resultCode == RESULT_CANCELED && requestCode == REQUEST_CODE_OPEN_GALLERY_CONTENT) {
            selectContent(this, mimeType);
        } else {
            finish();
        }
    }

    private static void selectContent(final Activity activity, final String mimeType) {
        Intent intent = new Intent();
        intent.setType(mimeType);
        intent.setAction(Intent.ACTION_PICK);
        // This request code is the one onActivityResult matches for a successful pick.
        activity.startActivityForResult(intent, REQUEST_CODE_SELECT_GALLERY_CONTENT);
    }


    /**
     * Reads the DATA column of the first row; null when the provider gives no cursor or no row.
     */
    private static String getFilePath(Context context, Uri imageUri) {
        ContentResolver cr = context.getContentResolver();
        // Queries only the MediaStore DATA column, which holds the file-system path.
        String[] columns = {MediaStore.Images.ImageColumns.DATA};
        Cursor c = cr.query(imageUri, columns, null, null, null);
        String result = null;
        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getString(0);
            }
            c.close();
        }
        return result;
    }

    private static String getContentType(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        // The resolver's reported type is tried first; the MIME_TYPE column is queried only when
        // that type is null.
        String contentType = cr.getType(uri);
        if (contentType == null) {
            String projection[] = { MediaStore.Video.Media.MIME_TYPE };
            Cursor c = cr.query(uri, projection, null, null, null);
            if (c != null) {
                try {
                    c.moveToFirst();
                    contentType = c.getString(0);
                } finally {
                    c.close();
                }
            }
        }

        return contentType;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mimeType = savedInstanceState.getString(BUNDLE_KEY_MIME_TYPE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_KEY_MIME_TYPE, mimeType);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array (an interrupted request) is handled like a response for the
        // storage permission.
        if (requestCode == PERMISSION_REQUEST_START_SPHERE_VIEW && (permissions.length == 0 || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]))) {
            // A denial or empty result shows the permission toast and finishes the activity.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                checkPermission.show();
                finish();
            }
            // The latch is released whether or not permission was granted, so the waiting
            // background task always wakes up.
            countDownLatch.countDown();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    @SuppressLint("ShowToast")
    protected void makeToast() {
        super.makeToast();
        failedToGetContentTypeToast = Toast.makeText(getApplicationContext(), R.string.err_data_corrupt, Toast.LENGTH_LONG);
    }

    private class StartGallerySphereTask extends AsyncTask<Void, Void, Void> {
        private Intent intent;

        private StartGallerySphereTask(Intent intent) {
            this.intent = intent;
        }
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the latch exists before
            // it is awaited; it is created only when permission is missing.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                countDownLatch = new CountDownLatch(1);
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_START_SPHERE_VIEW);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                // wait until the permission request has been answered
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    countDownLatch.await();
                }
                // The permission is checked again after the wait, because the user may have denied
                // it.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    String type = getContentType(SelectGalleryContentActivity.this, intent.getData());
                    if (type != null) {
                        // Matching uses prefixes, so a type that carries extra parameters after
                        // the base type still matches.
                        if (type.startsWith(CONTENT_TYPE_MP4) || type.startsWith(CONTENT_TYPE_MPEG)) {
                            MovieSphereViewActivity.startFromGallery(SelectGalleryContentActivity.this, intent.getData());

                        } else if (type.startsWith(CONTENT_TYPE_JPEG)) {
                            String path = getFilePath(SelectGalleryContentActivity.this, intent.getData());
                            // A JPEG with no resolvable path is treated like unrecognized content:
                            // toast, then the picker again.
                            if (path != null) {
                                SphereViewActivity.startViewWithGallery(SelectGalleryContentActivity.this, path);
                            } else {
                                failedToGetContentTypeToast.show();
                                selectContent(SelectGalleryContentActivity.this, mimeType);
                            }

                        } else {
                            failedToGetContentTypeToast.show();
                            selectContent(SelectGalleryContentActivity.this, mimeType);
                        }
                    } else {
                        failedToGetContentTypeToast.show();
                        selectContent(SelectGalleryContentActivity.this, mimeType);
                    }

                } else {
                    // Reached when permission is still missing after the latch is released.
                    checkPermission.show();
                }
            } catch (InterruptedException e) {}
            return null;
        }
    }
}
