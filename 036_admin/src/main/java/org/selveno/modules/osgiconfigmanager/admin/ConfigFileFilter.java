package org.selveno.modules.osgiconfigmanager.admin;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Which configuration a file of the configuration folder holds. A file is named after the PID it configures
 * ({@code pid.cfg}, {@code pid.yml}), or after a factory PID and an instance name ({@code factoryPid-name.cfg},
 * {@code factoryPid~name.yml}); a trailing {@code .disabled} keeps it out of use.
 */
final class ConfigFileFilter {

    private static final Pattern DISABLED = Pattern.compile("\\.disabled$", Pattern.CASE_INSENSITIVE);

    private ConfigFileFilter() {
    }

    /** Whether the file configures the PID, or is an instance of it as a factory PID; case is ignored. */
    static boolean isConfigurationFileOf(String pid, String filename) {
        String stem = configurationStem(filename).toLowerCase(Locale.ROOT);
        String owner = pid.toLowerCase(Locale.ROOT);
        return stem.equals(owner) || stem.startsWith(owner + "-") || stem.startsWith(owner + "~");
    }

    /** The file name without {@code .disabled} and without its format extension: "a-b.cfg.disabled" gives "a-b". */
    static String configurationStem(String filename) {
        String name = DISABLED.matcher(filename).replaceFirst("");
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
