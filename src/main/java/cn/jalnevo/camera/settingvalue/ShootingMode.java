/*
 * Three shooting modes, each with a numeric id from 0 to 2 and a display-name string resource; get
 * returns the mode with a matching id, or null for any other id.
 */
package cn.jalnevo.camera.settingvalue;

import cn.jalnevo.R;

public enum ShootingMode {
    AUTO(0, R.string.shooting_mode_auto),
    PRIORITY_SHUTTER(1, R.string.shooting_mode_shutter),
    PRIORITY_ISO(2, R.string.shooting_mode_ISO),;

    private int id;
    private int nameResourceId;

    ShootingMode(int id, int nameResourceId) {
        this.id = id;
        this.nameResourceId = nameResourceId;
    }

    public int getId() {
        return id;
    }

    public int getNameResourceId() {
        return nameResourceId;
    }

    /**
     * Linear scan in which the first match wins, so ids must stay unique when modes are added.
     */
    public static ShootingMode get(int id) {
        for (ShootingMode shootingMode : values()) {
            if (id == shootingMode.id) {
                return shootingMode;
            }
        }
        return null;
    }
}
