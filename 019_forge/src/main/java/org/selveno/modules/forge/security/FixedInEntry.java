package org.selveno.modules.forge.security;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed security advisory fixed-in entry.
 *
 * <p>An entry is a {@code [groupId:]component@version} coordinate naming a component and the version which
 * fixed the vulnerability. An entry failing the format is rejected instead of yielding a best effort parse.</p>
 */
public final class FixedInEntry {

    /** The longest version accepted. */
    static final int MAX_VERSION_LENGTH = 64;

    /**
     * The longest run of digits accepted in a dot-separated numeric segment of the version, so that each
     * segment fits in an int.
     */
    static final int MAX_SEGMENT_DIGITS = 9;

    /** The version must start with a digit. */
    private static final Pattern FORMAT = Pattern.compile("^(?:([A-Za-z0-9_.-]+):)?([A-Za-z0-9_.-]+)@([0-9]+(?:[-._+][0-9A-Za-z][0-9A-Za-z._+-]*)?)$");

    private final String groupId;
    private final String component;
    private final String version;

    private FixedInEntry(String groupId, String component, String version) {
        this.groupId = groupId;
        this.component = component;
        this.version = version;
    }

    /**
     * Parses an entry from its string form.
     *
     * @param value the raw entry, for example {@code org.apache.tomcat:tomcat@10.1.30}
     * @return the parsed entry, or empty when the value does not match the supported format
     */
    public static Optional<FixedInEntry> parse(String value) {
        if (value == null) {
            return Optional.empty();
        }
        // Surrounding whitespace is ignored, and the stored parts never include it.
        String trimmed = value.trim();
        Matcher matcher = FORMAT.matcher(trimmed);
        // The pattern allows consecutive dots, so ".." is rejected here, anywhere in the entry
        // including the group and the component.
        if (matcher.matches() && !trimmed.contains("..") && withinClientLimits(matcher.group(3))) {
            return Optional.of(new FixedInEntry(matcher.group(1), matcher.group(2), matcher.group(3)));
        }
        return Optional.empty();
    }

    /** Rejects a version that is too long, or whose leading numeric segments have too many digits. */
    private static boolean withinClientLimits(String version) {
        // The length includes any suffix, so 64 characters pass and 65 fail.
        if (version.length() > MAX_VERSION_LENGTH) {
            return false;
        }
        int digits = 0;
        for (int i = 0; i < version.length(); i++) {
            char c = version.charAt(i);
            if (c == '.') {
                // A dot starts a new segment. Example: 10.1.30 passes, while 1234567890.1 fails
                // with ten digits in one segment.
                digits = 0;
                continue;
            }
            // Example: in 1.2-1234567890 the digits after the dash are not limited.
            if (c < '0' || c > '9') {
                // past the first character that is neither a digit nor a dot, the rest is not checked
                return true;
            }
            if (++digits > MAX_SEGMENT_DIGITS) {
                return false;
            }
        }
        return true;
    }

    /** The group id, or null when the entry has none. */
    public String getGroupId() {
        return groupId;
    }

    public String getComponent() {
        return component;
    }

    public String getVersion() {
        return version;
    }
}
