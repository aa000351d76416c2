/*
 * Base for album tab screens: on every resume it marks the album tab icon as current and the
 * settings tab as normal, skipping either icon when the current layout lacks it.
 */
package cn.jalnevo;

import android.widget.ImageView;

public class AlbumTabBaseActivity extends ThetaBaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        resetTabIcon();
    }

    @Override
    protected void resetTabIcon() {
        ImageView btnAlbum = (ImageView) findViewById(R.id.imageView_album);
        if (btnAlbum != null) {
            btnAlbum.setImageResource(R.drawable.tab_album_current);
        }

        ImageView btnSetting = (ImageView) findViewById(R.id.imageView_setting);
        if (btnSetting != null) {
            btnSetting.setImageResource(R.drawable.tab_setting_normal);
        }
    }

}
