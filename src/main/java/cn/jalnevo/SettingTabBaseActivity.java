/*
 * Base for the settings-tab screens: on every resume it marks the settings tab icon as current and
 * the album tab as normal, and makeSettingRow fills one included row layout with a title, status
 * text, optional click listener, optional icon and a checkbox state. Subclasses call
 * makeSettingRow once per row, and can call it again to refresh a row, because each call resets
 * the enabled look before it applies the chosen status.
 */
package cn.jalnevo;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingTabBaseActivity extends ThetaBaseActivity {

    protected enum SettingRowStatus {
        CHECKBOX_INVISIBLE, CHECKBOX_VISIBLE_CHECKED, CHECKBOX_VISIBLE_UNCHECKED, DISABLED
    };

    @Override
    protected void onResume() {
        super.onResume();
        resetTabIcon();
    }

    @Override
    protected void resetTabIcon() {
        // Both tab lookups allow for a layout with no tab bar; a view that is not found is
        // skipped.
        ImageView btnAlbum = (ImageView) findViewById(R.id.imageView_album);
        if (null != btnAlbum) {
            btnAlbum.setImageResource(R.drawable.tab_album_normal);
        }
        ImageView btnSetting = (ImageView) findViewById(R.id.imageView_setting);
        if (null != btnSetting) {
            btnSetting.setImageResource(R.drawable.tab_setting_current);
        }
    }

    protected void makeSettingRow(int layoutId, String rowTitle, String rowStatus,
            View.OnClickListener onClickListener, Integer iconId, SettingRowStatus status) {
        LinearLayout layout = (LinearLayout) findViewById(layoutId);
        TextView title = (TextView) layout.findViewById(R.id.setting_list_text);
        title.setText(rowTitle);
        TextView statusTextView = (TextView) layout.findViewById(R.id.setting_list_status);

        if (rowStatus != null) {
            statusTextView.setText(rowStatus);
        } else {
            // A null status clears any text left on the same row by an earlier call.
            statusTextView.setText("");
        }

        // With a null listener, any listener set earlier on the row stays in place.
        if (onClickListener != null) {
            layout.setOnClickListener(onClickListener);
        }

        // Without an icon id, the icon's visibility stays as the layout defines it.
        if (iconId != null) {
            ImageView icon = (ImageView) layout.findViewById(R.id.setting_list_icon);
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(iconId);
        }

        CheckBox checkbox = (CheckBox) layout.findViewById(R.id.setting_list_switch);

        // The enabled look is restored first, so a row that was DISABLED returns to normal when it
        // is refreshed with another status.
        layout.setEnabled(true);
        title.setTextColor(getResources().getColor(R.color.setting_list_enabled));
        statusTextView.setTextColor(getResources().getColor(R.color.setting_list_status_enabled));

        switch (status) {
            case CHECKBOX_INVISIBLE:
                checkbox.setVisibility(View.GONE);
                break;

            case CHECKBOX_VISIBLE_CHECKED:
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setChecked(true);
                break;

            case CHECKBOX_VISIBLE_UNCHECKED:
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setChecked(false);
                break;

            // DISABLED hides the checkbox, stops the row's clicks and greys both texts.
            case DISABLED:
                checkbox.setVisibility(View.GONE);
                layout.setEnabled(false);
                title.setTextColor(getResources().getColor(R.color.setting_list_disabled));
                statusTextView.setTextColor(
                        getResources().getColor(R.color.setting_list_disabled));
                break;
        }
    }
}
