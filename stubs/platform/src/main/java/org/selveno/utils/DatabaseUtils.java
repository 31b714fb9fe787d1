/*
 * Stand-in of the platform: facts of the platform's database. The stand-in's modules keep their tables in H2, which
 * supports every scroll mode.
 */
package org.selveno.utils;

import org.hibernate.ScrollMode;

public final class DatabaseUtils {

    public enum DatabaseType {
        h2, mysql
    }

    private DatabaseUtils() {
    }

    public static DatabaseType getDatabaseType() {
        return DatabaseType.h2;
    }

    /** The first of the modes the database supports, or the fallback when none is given. */
    public static ScrollMode getFirstSupportedScrollMode(ScrollMode fallback, ScrollMode[] modes) {
        return modes.length > 0 ? modes[0] : fallback;
    }
}
