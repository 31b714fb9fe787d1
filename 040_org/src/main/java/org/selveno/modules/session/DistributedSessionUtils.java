package org.selveno.modules.session;

/**
 * Distributed sessions utilities.
 *
 */
public class DistributedSessionUtils {

    /**
     * License feature identifier.
     */
    public static final String LICENSE_FEATURE = "org.selveno.distributedSessions";

    /**
     * Prevents instantiation.
     */
    private DistributedSessionUtils() {
    }

}
