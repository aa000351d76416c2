/*
 * Mutable holder for a Credentials object, two EditMedia entries and an edit string, set and read
 * through plain getters and setters. Nothing is checked or copied, so callers share whatever
 * objects they pass in.
 */
package cn.jalnevo.api.entity;

public class InitiateSphericalphotoUploadResult {

    private Credentials credentials;
    private EditMedia equirectangular;
    private EditMedia metadata;
    /**
     * Kept as a raw string; nothing here parses or validates it.
     */
    private String edit;

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public EditMedia getEquirectangular() {
        return equirectangular;
    }

    public void setEquirectangular(EditMedia equirectangular) {
        this.equirectangular = equirectangular;
    }

    public EditMedia getMetadata() {
        return metadata;
    }

    public void setMetadata(EditMedia metadata) {
        this.metadata = metadata;
    }

    public String getEdit() {
        return edit;
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }
}
