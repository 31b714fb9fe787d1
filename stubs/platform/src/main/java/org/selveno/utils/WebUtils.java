/* Stand-in of the platform: reads a web resource; the stand-in serves module resources from the class path. */
package org.selveno.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class WebUtils {

    private WebUtils() {
    }

    /** The resource's text, or null when there is none. */
    public static String getResourceAsString(String path) throws IOException {
        try (InputStream in = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(path.startsWith("/") ? path.substring(1) : path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The path with each segment URL-encoded, slashes kept. */
    public static String escapePath(String path) {
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            segments[i] = URLEncoder.encode(segments[i], StandardCharsets.UTF_8).replace("+", "%20");
        }
        return String.join("/", segments);
    }
}
