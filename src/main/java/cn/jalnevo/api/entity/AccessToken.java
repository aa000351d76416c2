/*
 * Holds a temporary access key pair, an expiry time and a map of user fields, and is Serializable.
 * isExpired compares the stored expiry with the current clock. The user-name accessors read and
 * write the map passed to setUser, so setUser must run first.
 */
package cn.jalnevo.api.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class AccessToken implements Serializable {
    private String accessKeyId;
    private String secretAccessKey;
    /**
     * Seconds since the epoch; isExpired multiplies by 1000 to get milliseconds.
     */
    private long expiresDate;
    private Map<String, String> user;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    public long getExpiresDate() {
        return expiresDate;
    }

    public void setExpiresDate(long expiresDate) {
        this.expiresDate = expiresDate;
    }

    public boolean isExpired() {
        // True when the expiry is now or already past; an unset value of 0 always counts as
        // expired.
        return !(new Date(expiresDate * 1000).after(new Date()));
    }

    public String getUserName() {
        return user.get("name");
    }

    public void setUserName(String name){
        user.put("name", name);
    }

    public void setUser(Map<String, String> user) {
        this.user = user;
    }
}
