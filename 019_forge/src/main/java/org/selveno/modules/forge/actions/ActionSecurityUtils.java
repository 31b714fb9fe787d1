package org.selveno.modules.forge.actions;

/** Helpers for the security of what the store writes out. */
public final class ActionSecurityUtils {

    private ActionSecurityUtils() {
    }

    /**
     * The text with its line breaks and other control characters replaced by '_', so that a value from a request
     * cannot forge a line of the log.
     */
    public static String sanitizeForLog(String text) {
        return text == null ? null : text.replaceAll("\\p{Cntrl}", "_");
    }
}
