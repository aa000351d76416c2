package cn.jalnevo.api.entity;

import java.io.Serializable;

/**
 * Where one part of a spherical photo is uploaded.
 */
public class EditMedia implements Serializable {
    private String uri;
    private Boolean required;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }
}
