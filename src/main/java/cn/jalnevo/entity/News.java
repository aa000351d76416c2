/*
 * Holds one news feed entry with a string id, title, publication text and link, each with a getter
 * and a setter. Serializable lets an entry be passed in an Intent or Bundle.
 */
package cn.jalnevo.entity;

import java.io.Serializable;

/**
 * One entry of the news feed.
 */
public class News implements Serializable {
    private String id;
    private String title;
    private String published;
    private String link;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the publication date, already formatted for display
     */
    public String getPublished() {
        // The stored string is returned unchanged, since no formatting happens in this class, so
        // the setter must receive the display form.
        return published;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
