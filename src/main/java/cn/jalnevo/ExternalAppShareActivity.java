/*
 * Entry point for an image shared from another app. It needs WRITE_EXTERNAL_STORAGE: if the
 * permission is already granted it proceeds at once; otherwise it requests it and continues or
 * gives up in the permission callback. Once allowed, it turns the EXTRA_STREAM URI into a file
 * path, hands that path to ExternalApplicationSphereViewActivity, and finishes.
 */
package cn.jalnevo;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Activity for external sharing.
 */
public class ExternalAppShareActivity extends ThetaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_app_share);

        // The request is made only on API levels above LOLLIPOP_MR1, where permissions are
        // requested at runtime.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_EXTERNAL_APP_SPHERE_VIEW);
            }
        } else {
            extViewStart();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty permissions array is also accepted. The permission is then re-checked directly
        // rather than read from grantResults.
        if (requestCode == PERMISSION_REQUEST_EXTERNAL_APP_SPHERE_VIEW && (permissions.length == 0
                || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]))) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                extViewStart();
            } else {
                // A denial shows the permission toast and closes this activity.
                checkPermission.show();
                finish();
            }
        }
    }

    private void extViewStart() {
        // The shared stream URI's path is handed on as a file path; a content URI's image is
        // copied to a file first. This activity finishes right after, so it never remains on the
        // back stack.
        Uri uri = (Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        String imageFilePath = uri.getPath();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // A fixed file name in the cache directory is used, and REPLACE_EXISTING overwrites
            // the previous share's copy.
            File copy = new File(getCacheDir(), "shared_image.jpg");
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Log.e("ExternalAppShare", "failed to copy the shared image", e);
            }
            imageFilePath = copy.getPath();
        }
        ExternalApplicationSphereViewActivity.startView(ExternalAppShareActivity.this, imageFilePath);
        finish();
    }
}
