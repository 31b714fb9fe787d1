package org.selveno.modules.osgiconfigmanager.admin;

/** Where the {@code ENC(...)} envelopes of a configuration file stand. */
final class EnvelopeMigration {

    private EnvelopeMigration() {
    }

    /** Whether the position lies on a comment line (first non-blank character '#' or '!'). */
    static boolean inComment(String content, int index) {
        int lineStart = content.lastIndexOf('\n', index - 1) + 1;
        String before = content.substring(lineStart, index).stripLeading();
        return before.startsWith("#") || before.startsWith("!");
    }
}
