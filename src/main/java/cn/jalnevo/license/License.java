/*
 * Maps each listed library to a string-resource title and a license text file name.
 * getFileNameFromTitle turns a displayed title back into its file name by comparing it, in
 * declaration order, with each constant's title read through the given Context.
 */
package cn.jalnevo.license;

import android.content.Context;

import cn.jalnevo.R;

/**
 * An open source library and its license text.
 */
public enum License {
    JSONIC(
            R.string.text_jsonic,
            "jsonic.txt"
    ),

    CARDBOARD_SDK(
            R.string.text_cardboard_sdk,
            "cardboardSDK.txt"
    );

    private int titleResourceId;
    private String fileName;

    License(int titleResourceId, String fileName) {
        this.titleResourceId = titleResourceId;
        this.fileName = fileName;
    }

    /**
     * Returns a file name for the given title String.
     */
    public static String getFileNameFromTitle(String title, Context context) {
        // A null title skips the search and yields null, as does a title that matches no constant.
        if (title != null) {
            for (License license : License.values()) {
                String licenseTitle = context.getString(license.titleResourceId);
                if (title.equals(licenseTitle)) {
                    return license.fileName;
                }
            }
        }
        return null;
    }

    public int getTitleResourceId() {
        return this.titleResourceId;
    }
}
