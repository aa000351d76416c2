/*
 * Sorts a 0–100 shutter volume into four levels. Each level holds a representative volume, an
 * inclusive lower bound and a display-name resource. getFromValue returns the level whose range
 * contains the value: 50 falls in MID (34–66) and 0 maps to OFF. Anything below 0 or above 100
 * throws IllegalArgumentException.
 */
package cn.jalnevo.camera.settingvalue;

import android.content.Context;

import cn.jalnevo.R;

public enum AppShutterVolume {
    MAX(100, 67, R.string.text_volume_max),
    MID(66, 34, R.string.text_volume_mid),
    MIN(33, 1, R.string.text_volume_min),
    OFF(0, 0, R.string.text_choice_off);
    private int shutterVolume;
    private int lowerRange;
    private int nameStringResourceId;

    AppShutterVolume(int shutterVolume, int lowerRange, int nameStringResourceId) {
        this.shutterVolume = shutterVolume;
        this.lowerRange = lowerRange;
        this.nameStringResourceId = nameStringResourceId;
    }

    public static AppShutterVolume getFromValue(int value) {
        for (AppShutterVolume appVolume : AppShutterVolume.values()) {
            // Skips a level unless lowerRange <= value <= shutterVolume; the ranges do not
            // overlap, so constant order does not change the result.
            if (appVolume.getShutterVolume() < value || appVolume.getLowerRange() > value) {
                continue;
            }
            return appVolume;
        }
        throw new IllegalArgumentException();
    }

    public int getShutterVolume() {
        return shutterVolume;
    }

    private int getLowerRange() {
        return lowerRange;
    }

    /**
     * An overload, not Object.toString, because it needs a Context to resolve the name.
     */
    public String toString(Context context) {
        return context.getString(nameStringResourceId);
    }
}
