/*
 * Carries temporary upload credentials as string properties. The access key id, secret access key
 * and expiration have only setters, so they can be written but not read back through this class.
 * The session token, metadata session token and session date have both a getter and a setter.
 */
package cn.jalnevo.api.entity;

import java.io.Serializable;

/**
 * Temporary credentials for uploading a spherical photo.
 */
public class Credentials implements Serializable {
    private String accessKeyId;
    private String secretAccessKey;
    private String sessionToken;
    private String metadataSessionToken;
    private String expiration;
    private String sessionDate;

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getMetadataSessionToken() {
        return metadataSessionToken;
    }

    public void setMetadataSessionToken(String metadataSessionToken) {
        this.metadataSessionToken = metadataSessionToken;
    }

    /**
     * The expiration is kept as the string it was given, and it is not parsed or checked here.
     */
    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getSessionDate() {
        return sessionDate;
    }

    public void setSessionDate(String sessionDate) {
        this.sessionDate = sessionDate;
    }
}
