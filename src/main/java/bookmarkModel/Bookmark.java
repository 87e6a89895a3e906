/*
 * Plain serializable pair of a URL and the name shown for it, with getters and setters. getUrl and
 * getURL both read the same url field.
 */
package bookmarkModel;

import java.io.Serializable;

/**
 * A saved web address with the name shown for it.
 */
public class Bookmark implements Serializable {

    /**
     * This serial version is fixed, so bookmarks saved earlier still deserialize as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String url;
    private String displayName;

    public Bookmark() {
    }

    public Bookmark(String url, String displayName) {
        this.url = url;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUrl() {
        return url;
    }

    public String getURL() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
