/* Stand-in of the platform: reads /{workspace}/{language}{path}.{view}.{extension} of a render URL. */
package org.selveno.services.render;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class URLResolver {

    private final String workspace;
    private final Locale locale;
    private final String path;
    private final String extension;
    private final String view;
    private final String urlPathInfo;
    private final String pathWithDots;

    /** pathInfo as in /live/en/sites/acme/home.html or /default/en/sites/acme/home.publish.do */
    public URLResolver(String pathInfo) {
        String[] parts = StringUtils.split(pathInfo, "/", 3);
        if (parts == null || parts.length < 3) {
            throw new IllegalArgumentException("Not a render URL: " + pathInfo);
        }
        urlPathInfo = pathInfo;
        workspace = parts[0];
        locale = Locale.forLanguageTag(parts[1]);
        String rest = "/" + parts[2];
        int lastSlash = rest.lastIndexOf('/');
        String name = rest.substring(lastSlash + 1);
        String[] dotted = StringUtils.split(name, ".");
        extension = dotted.length > 1 ? dotted[dotted.length - 1] : null;
        view = dotted.length > 2 ? dotted[dotted.length - 2] : null;
        // an action's node name may hold dots (report.txt.releaseDocument.do)
        path = rest.substring(0, lastSlash + 1) + ("do".equals(extension) && view != null
                ? StringUtils.substringBeforeLast(StringUtils.substringBeforeLast(name, "."), ".") : dotted[0]);
        pathWithDots = extension == null ? path : StringUtils.substringBeforeLast(rest, ".");
    }

    /** The path when the node's name holds dots and the URL has no view (report.txt.html is /…/report.txt). */
    public String getPathWithDots() {
        return pathWithDots;
    }

    /** The path info that the resolver was made of. */
    public String getUrlPathInfo() {
        return urlPathInfo;
    }

    public String getWorkspace() {
        return workspace;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getPath() {
        return path;
    }

    /** "html" for a page, "do" for an action. */
    public String getExtension() {
        return extension;
    }

    /** The template of a page, or the name of an action. */
    public String getView() {
        return view;
    }
}
