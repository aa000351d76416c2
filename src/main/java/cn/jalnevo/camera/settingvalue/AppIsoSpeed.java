/*
 * Maps five ISO settings from the ptpip library to display-name string resources, with ISO 400 as
 * the default. Lookups work both ways. getFromName resolves each constant's string through the
 * given Context and compares it with equals. getFromValue compares the library's short value.
 * Either returns null when nothing matches.
 */
package cn.jalnevo.camera.settingvalue;

import android.content.Context;

import cn.jalnevo.R;

import com.theta.lib.ptpip.settingvalue.ISOSpeed;

public enum AppIsoSpeed {
    ISO100(ISOSpeed.ISO100, R.string.isospeed_100),
    ISO200(ISOSpeed.ISO200, R.string.isospeed_200),
    ISO400(ISOSpeed.ISO400, R.string.isospeed_400),
    ISO800(ISOSpeed.ISO800, R.string.isospeed_800),
    ISO1600(ISOSpeed.ISO1600, R.string.isospeed_1600);
    public static final AppIsoSpeed DEFAULT_ISO_SPEED = ISO400;

    private ISOSpeed isoSpeed;
    private int nameStringResourceId;

    AppIsoSpeed(ISOSpeed isoSpeed, int nameStringResourceId) {
        this.isoSpeed = isoSpeed;
        this.nameStringResourceId = nameStringResourceId;
    }

    public static AppIsoSpeed getFromName(String name, Context context) {
        for (AppIsoSpeed isoSpeed : values()) {
            // The string is resolved for the Context's current locale, so a name saved under
            // another locale will not match.
            if (context.getString(isoSpeed.nameStringResourceId).equals(name)) {
                return isoSpeed;
            }
        }
        return null;
    }

    public static AppIsoSpeed getFromValue(short value) {
        for (AppIsoSpeed isoSpeed : values()) {
            // Matches the value reported by the wrapped ISOSpeed, not this enum's ordinal.
            if (isoSpeed.getIsoSpeed().getValue() == value) {
                return isoSpeed;
            }
        }

        return null;
    }

    public ISOSpeed getIsoSpeed() {
        return isoSpeed;
    }

    public int getNameStringResourceId() {
        return nameStringResourceId;
    }
}
