/*
 * Checks the version comparisons the import preview reports, for bundle versions and for platform
 * versions: the archived version comes first and the installed one second, so installed 1.5.0
 * under archived 2.0.0 is expected as OLDER.
 */
package org.selveno.modules.osgiconfigmanager.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Version;

/** How the import preview compares the archived versions with those installed. */
class ConfigArchiveTest {

    @Test
    void bundleVersions() {
        assertEquals(ConfigArchive.SAME, ConfigArchive.compareVersions("1.0", new Version(1, 0, 0)));
        assertEquals(ConfigArchive.OLDER, ConfigArchive.compareVersions("2.0.0", new Version(1, 5, 0)));
        assertEquals(ConfigArchive.NEWER, ConfigArchive.compareVersions("1.0.0", new Version(1, 0, 1)));
        assertEquals(ConfigArchive.DIFFERENT, ConfigArchive.compareVersions("1.0.0-beta", new Version(1, 0, 0)));
    }

    @Test
    void platformVersions() {
        // A missing trailing zero and a -SNAPSHOT qualifier are expected not to count, while 10.0
        // against 8.2.0 must compare by number, since as text "10" would sort before "8".
        assertEquals(ConfigArchive.SAME, ConfigArchive.compareSelvenoVersions("8.2", "8.2.0-SNAPSHOT"));
        assertEquals(ConfigArchive.NEWER, ConfigArchive.compareSelvenoVersions("8.1.3", "8.2.0"));
        assertEquals(ConfigArchive.OLDER, ConfigArchive.compareSelvenoVersions("10.0", "8.2.0"));
        assertEquals(ConfigArchive.DIFFERENT, ConfigArchive.compareSelvenoVersions("next", "8.2.0"));
    }
}
