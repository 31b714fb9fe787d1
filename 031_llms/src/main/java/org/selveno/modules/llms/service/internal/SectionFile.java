package org.selveno.modules.llms.service.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps an llms resource URI ({@code <node path>/llms.txt} or {@code <node path>/llms-full.txt}, with an optional
 * render prefix and language segment before {@code /sites/...}) to the node path and the "full" flag.
 */
public record SectionFile(String nodePath, boolean full) {

    /** An llms resource URI; {@code group(1)} = the node path, {@code group(2)} set for the full file. */
    private static final Pattern FILE = Pattern.compile(
            "^(?:/cms(?:/render/live)?)?(?:/[a-z]{2,3}(?:_[A-Z]{2})?)?"
            + "(/sites/[A-Za-z0-9_-]{1,64}/[A-Za-z0-9._/-]+)/llms(-full)?\\.txt$");

    /** A page node path below a site, in plain characters only. */
    private static final Pattern PAGE_PATH = Pattern.compile(
            "^/sites/[A-Za-z0-9_-]{1,64}/[A-Za-z0-9._/-]+$");

    /** Parses the resource request path; {@code null} when the URI is not an llms resource. */
    public static SectionFile of(String rawPath) {
        if (rawPath == null) {
            return null;
        }
        Matcher m = FILE.matcher(rawPath);
        // For example, "/cms/render/live/en/sites/acme/home/llms-full.txt" gives
        // "/sites/acme/home" with full true. "/sites/acme/llms.txt" does not match, since a
        // segment after the site key is required.
        return m.matches() && hasPlainSegments(m.group(1))
                ? new SectionFile(m.group(1), m.group(2) != null)
                : null;
    }

    /** The href of a page's section index, or {@code null} when the path is not page-shaped. */
    public static String hrefOf(String nodePath) {
        // The result parses back through of() to the same node path.
        return nodePath != null && PAGE_PATH.matcher(nodePath).matches() && hasPlainSegments(nodePath)
                ? nodePath + "/llms.txt"
                : null;
    }

    /** Rejects empty segments, segments starting with a dot and a trailing slash. */
    private static boolean hasPlainSegments(String path) {
        // "/." covers "..", "." and segments such as "/.git".
        return !path.contains("//") && !path.contains("/.") && !path.endsWith("/");
    }
}
