/*
 * Thirteen exposure-compensation steps, each pairing a position id from 0 to 12 with a signed
 * short from -2000 to 2000, with 0 as the default. get and getFromValue scan values() linearly, by
 * id or by value, and return null when nothing matches, so callers must handle null.
 */
package cn.jalnevo.camera.settingvalue;

public enum AppExposure {
    EXPOSURE_2000(0, (short) -2000),
    EXPOSURE_1700(1, (short) -1700),
    EXPOSURE_1300(2, (short) -1300),
    EXPOSURE_1000(3, (short) -1000),
    EXPOSURE_700(4, (short) -700),
    EXPOSURE_300(5, (short) -300),
    EXPOSURE0(6, (short) 0),
    EXPOSURE300(7, (short) 300),
    EXPOSURE700(8, (short) 700),
    EXPOSURE1000(9, (short) 1000),
    EXPOSURE1300(10, (short) 1300),
    EXPOSURE1700(11, (short) 1700),
    EXPOSURE2000(12, (short) 2000),;

    public static final AppExposure DEFAULT_EXPOSURE = EXPOSURE0;

    private int id;
    private short value;

    AppExposure(int id, short value) {
        this.id = id;
        this.value = value;
    }

    public static AppExposure get(int id) {
        for (AppExposure exposure : values()) {
            if (id == exposure.id) {
                return exposure;
            }
        }
        return null;
    }

    /**
     * Only exact matches count: 500 returns null even though it lies between the 300 and 700
     * steps.
     */
    public static AppExposure getFromValue(short value) {
        for (AppExposure exposure : values()) {
            if (value == exposure.value) {
                return exposure;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public short getValue() {
        return value;
    }
}
