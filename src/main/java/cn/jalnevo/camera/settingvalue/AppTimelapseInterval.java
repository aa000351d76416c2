/*
 * Constant bounds and default for the time-lapse interval; the minimum is in seconds and the
 * maximum in minutes.
 */
package cn.jalnevo.camera.settingvalue;

public class AppTimelapseInterval {
    public static final int MIN_VALUE_IN_SECONDS = 5;
    public static final int MAX_VALUE_IN_MINUTES = 10;
    public static final int DEFAULT_VALUE = 5000;
}
