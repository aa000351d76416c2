/*
 * Maps ten ptpip white-balance settings to a display-name string and two drawable icons each, with
 * AUTO as the default. getFromValue matches the library's short value. getFromName matches the
 * name resolved through the given Context. Both scan values() in declaration order and return null
 * when nothing matches. Each constant carries a drawable named with a _disable suffix and one
 * named with a _current suffix, and the icon getters return them as given.
 */
package cn.jalnevo.camera.settingvalue;

import android.content.Context;

import cn.jalnevo.R;

import com.theta.lib.ptpip.settingvalue.WhiteBalance;

public enum AppWhiteBalance {
    /**
     * Arguments are positional: library value, name string, then the _disable icon and the
     * _current icon. Swapping the last two swaps what the icon getters return.
     */
    AUTO(WhiteBalance.AUTO, R.string.whitebalance_auto, R.drawable.iconwb_auto_disable, R.drawable.iconwb_auto_current),
    OUTSIDE(WhiteBalance.OUTSIDE, R.string.whitebalance_outside, R.drawable.iconwb_sun_disable, R.drawable.iconwb_sun_current),
    SHADE(WhiteBalance.SHADE, R.string.whitebalance_shade, R.drawable.iconwb_shade_disable, R.drawable.iconwb_shade_current),
    CLOUDINESS(WhiteBalance.CLOUDINESS, R.string.whitebalance_cloudiness, R.drawable.iconwb_cloud_disable, R.drawable.iconwb_cloud_current),
    INCANDESCENT_LAMP1(WhiteBalance.INCANDESCENT_LAMP1, R.string.whitebalance_incandescent_lamp1, R.drawable.iconwb_incandescent_1_disable, R.drawable.iconwb_incandescent_1_current),
    INCANDESCENT_LAMP2(WhiteBalance.INCANDESCENT_LAMP2, R.string.whitebalance_incandescent_lamp2, R.drawable.iconwb_incandescent_2_disable, R.drawable.iconwb_incandescent_2_current),
    FLUORESCENT_LAMP1(WhiteBalance.FLUORESCENT_LAMP1, R.string.whitebalance_fluorescent_lamp1, R.drawable.iconwb_fluorescent_d_disable, R.drawable.iconwb_fluorescent_d_current),
    FLUORESCENT_LAMP2(WhiteBalance.FLUORESCENT_LAMP2, R.string.whitebalance_fluorescent_lamp2, R.drawable.iconwb_fluorescent_n_disable, R.drawable.iconwb_fluorescent_n_current),
    FLUORESCENT_LAMP3(WhiteBalance.FLUORESCENT_LAMP3, R.string.whitebalance_fluorescent_lamp3, R.drawable.iconwb_fluorescent_w_disable, R.drawable.iconwb_fluorescent_w_current),
    FLUORESCENT_LAMP4(WhiteBalance.FLUORESCENT_LAMP4, R.string.whitebalance_fluorescent_lamp4, R.drawable.iconwb_fluorescent_l_disable, R.drawable.iconwb_fluorescent_l_current),;
    public static final AppWhiteBalance DEFAULT_WHITE_BALANCE = AUTO;

    /**
     * The library setting; its getValue() is the key getFromValue matches on.
     */
    private WhiteBalance whiteBalance;
    private int nameStringResourceId;
    /**
     * The drawable ending in _disable, returned by getIconImageResourceId.
     */
    private int iconImageResourceId;
    /**
     * The drawable ending in _current, returned by getWhiteIconImageResourceId despite the
     * getter's name; keep this pairing when adding a constant.
     */
    private int whiteIconImageResourceId;

    AppWhiteBalance(WhiteBalance whiteBalance, int nameStringResourceId, int iconImageResourceId, int whiteIconImageResourceId) {
        this.whiteBalance = whiteBalance;
        this.nameStringResourceId = nameStringResourceId;
        this.iconImageResourceId = iconImageResourceId;
        this.whiteIconImageResourceId = whiteIconImageResourceId;
    }

    /**
     * Compares the short from WhiteBalance.getValue(); a camera value with no constant here yields
     * null.
     */
    public static AppWhiteBalance getFromValue(short value) {
        for (AppWhiteBalance whiteBalance : values()) {
            if (whiteBalance.getWhiteBalance().getValue() == value) {
                return whiteBalance;
            }
        }
        return null;
    }

    /**
     * The match is exact and depends on the locale: the name must equal the resource string
     * resolved for the Context's current configuration.
     */
    public static AppWhiteBalance getFromName(String name, Context context) {
        for (AppWhiteBalance whiteBalance : values()) {
            if (context.getString(whiteBalance.nameStringResourceId).equals(name)) {
                return whiteBalance;
            }
        }
        return null;
    }

    //************************************************************
    // Getter
    //************************************************************

    public WhiteBalance getWhiteBalance() {
        return whiteBalance;
    }

    public int getNameStringResourceId() {
        return nameStringResourceId;
    }

    public int getIconImageResourceId() {
        return iconImageResourceId;
    }

    public int getWhiteIconImageResourceId() {
        return whiteIconImageResourceId;
    }
}
