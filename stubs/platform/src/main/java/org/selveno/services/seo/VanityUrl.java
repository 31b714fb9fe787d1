/* Stand-in of the platform: a vanity URL of a node (a jnt:vanityUrl mapping node below it, in vanityUrlMapping). */
package org.selveno.services.seo;

public class VanityUrl {

    private final String path;
    private final String url;
    private final String language;
    private final boolean active;
    private final boolean file;

    public VanityUrl(String path, String url, String language, boolean active, boolean file) {
        this.path = path;
        this.url = url;
        this.language = language;
        this.active = active;
        this.file = file;
    }

    /** The path of the mapping node. */
    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFile() {
        return file;
    }
}
