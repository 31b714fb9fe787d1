package org.selveno.modules.llms.service;

import org.selveno.modules.llms.service.internal.PublicUrls;

/**
 * The settings that bound how much a generation may look at: how far below the
 * home page it descends, how many pages it lists, and how much it renders for
 * llms-full.txt. Built from the configuration, every value clamped to a fixed
 * range.
 */
record Limits(int maxDepth,
              int maxPages,
              int fetchTimeoutSeconds,
              int fetchThreads,
              int maxPageBytes,
              int maxFullBytes,
              int maxTotalSeconds,
              String renderBaseUrl) {

    /**
     * The top of 65536 KB times 1024 is 67,108,864 bytes, which fits in an int.
     */
    private static final int MAX_KB = 65536;

    static Limits of(LlmsConfig c) {
        return of(c.maxDepth(), c.maxPages(), c.fetchTimeoutSeconds(), c.fetchThreads(), c.maxPageKb(),
                c.maxFullKb(), c.maxTotalSeconds(), c.renderBaseUrl());
    }

    /** The bounds for the given values, each clamped to its range. */
    static Limits of(int maxDepth, int maxPages, int fetchTimeoutSeconds, int fetchThreads,
                     int maxPageKb, int maxFullKb, int maxTotalSeconds, String renderBaseUrl) {
        // Out-of-range values are pulled to the nearest bound, not rejected. A maxPages of 0
        // becomes 1, and 5000 becomes 2000. A maxPageKb of 2048 becomes 2,097,152 bytes.
        return new Limits(
                clamp(maxDepth, 1, 10),
                clamp(maxPages, 1, 2000),
                clamp(fetchTimeoutSeconds, 1, 120),
                clamp(fetchThreads, 1, 8),
                clamp(maxPageKb, 16, MAX_KB) * 1024,
                clamp(maxFullKb, 16, MAX_KB) * 1024,
                clamp(maxTotalSeconds, 10, 3600),
                validBase(renderBaseUrl));
    }

    /** Whether a render base was configured but is not a valid base URL. */
    static boolean isRejected(String configured) {
        // A blank value counts as not configured, not as rejected.
        return configured != null && !configured.isBlank() && validBase(configured) == null;
    }

    private static String validBase(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        // The trimmed text is what is kept and matched.
        String trimmed = url.trim();
        return PublicUrls.BASE_URL.matcher(trimmed).matches() ? trimmed : null;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
