/*
 * Maps eleven ptpip shutter speeds to display-name string resources, with SPEED1_250 as the
 * default. It uses the same two lookups as the other setting enums. getFromName loads each
 * constant's string through the given Context and compares it with equals. getFromValue compares
 * the wrapped ShutterSpeed value against a long. Both scan in declaration order and return null on
 * no match, so callers must check for null before using the result.
 */
package cn.jalnevo.camera.settingvalue;

import android.content.Context;

import cn.jalnevo.R;

import com.theta.lib.ptpip.settingvalue.ShutterSpeed;

public enum AppShutterSpeed {
    /**
     * Lookups use only the wrapped ShutterSpeed and the string resource, never the constant name,
     * so a constant name and its resource name can differ freely.
     */
    SPEED10_75(ShutterSpeed.SPEED10_75, R.string.shutterspeed_7_5),
    SPEED1_15(ShutterSpeed.SPEED1_15, R.string.shutterspeed_15),
    SPEED1_30(ShutterSpeed.SPEED1_30, R.string.shutterspeed_30),
    SPEED1_60(ShutterSpeed.SPEED1_60, R.string.shutterspeed_60),
    SPEED1_125(ShutterSpeed.SPEED1_125, R.string.shutterspeed_125),
    SPEED1_250(ShutterSpeed.SPEED1_250, R.string.shutterspeed_250),
    SPEED1_500(ShutterSpeed.SPEED1_500, R.string.shutterspeed_500),
    SPEED1_1000(ShutterSpeed.SPEED1_1000, R.string.shutterspeed_1000),
    SPEED1_2000(ShutterSpeed.SPEED1_2000, R.string.shutterspeed_2000),
    SPEED1_4000(ShutterSpeed.SPEED1_4000, R.string.shutterspeed_4000),
    SPEED1_8000(ShutterSpeed.SPEED1_8000, R.string.shutterspeed_8000),;
    public static final AppShutterSpeed DEFAULT_SHUTTER_SPEED = SPEED1_250;

    private ShutterSpeed shutterSpeed;
    private int nameStringResourceId;

    AppShutterSpeed(ShutterSpeed shutterSpeed, int nameStringResourceId) {
        this.shutterSpeed = shutterSpeed;
        this.nameStringResourceId = nameStringResourceId;
    }

    public static AppShutterSpeed getFromName(String name, Context context) {
        for (AppShutterSpeed shutterSpeed : values()) {
            // Each call can load up to eleven strings from resources, and the first equal one
            // wins.
            if (context.getString(shutterSpeed.nameStringResourceId).equals(name)) {
                return shutterSpeed;
            }
        }
        return null;
    }

    /**
     * Exact comparison only: a value held by none of the eleven wrapped speeds returns null rather
     * than the nearest speed.
     */
    public static AppShutterSpeed getFromValue(long value) {
        for (AppShutterSpeed shutterSpeed : values()) {
            if (shutterSpeed.getShutterSpeed().getValue() == value) {
                return shutterSpeed;
            }
        }

        return null;
    }

    public ShutterSpeed getShutterSpeed() {
        return shutterSpeed;
    }

    public int getNameStringResourceId() {
        return nameStringResourceId;
    }
}
