package cn.jalnevo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * Activity for external sharing.
 */
public class ExternalAppShareActivity extends ThetaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_app_share);

        // Storage access is needed before the shared file is opened. Request code 4 must match
        // onRequestPermissionsResult.
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT > 22) {
                requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 4);
            }
        } else {
            extViewStart();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 4 &&
                "android.permission.WRITE_EXTERNAL_STORAGE".equals(permissions[0])) {
            // Re-checks the permission instead of reading grantResults. Denial shows the
            // checkPermission toast and closes the activity.
            if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                extViewStart();
            } else {
                checkPermission.show();
                finish();
            }
        }
    }

    private void extViewStart() {
        // The shared stream URI's path is handed on as a file path. This activity finishes right
        // after, so it never remains on the back stack.
        Uri uri = (Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        String imageFilePath = uri.getPath();
        ExternalApplicationSphereViewActivity.startView(ExternalAppShareActivity.this, imageFilePath);
        finish();
    }
}
