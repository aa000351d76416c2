package cn.jalnevo.view;

/**
 * One row of the device information list. The value may be null.
 */
public class DeviceInfoListRow {
    private String text;
    private String value;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
