/*
 * Constant default (0) and upper bound (200) for the time-lapse number setting.
 */
package cn.jalnevo.camera.settingvalue;

public class AppTimelapseNumber {
    public static final int DEFAULT_VALUE = 0;
    public static final int MAX_VALUE = 200;
}
