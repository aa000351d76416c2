/*
 * Holds a post created on the web service as plain properties: its numeric id, its note, and the
 * URIs of its sphere image and thumbnail. Every field has a getter and a setter, and Serializable
 * lets a result be passed in an Intent or Bundle.
 */
package cn.jalnevo.api.entity;

import java.io.Serializable;

/**
 * The post created on the web service.
 */
public class CreatePostResult implements Serializable {
    private long id;
    private String note;
    private String sphereUri;
    private String thumbnailUri;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSphereUri() {
        return sphereUri;
    }

    public void setSphereUri(String sphereUri) {
        this.sphereUri = sphereUri;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }
}
