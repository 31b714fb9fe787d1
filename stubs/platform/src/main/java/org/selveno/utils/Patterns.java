/* Stand-in of the platform: precompiled patterns. */
package org.selveno.utils;

import java.util.regex.Pattern;

public final class Patterns {

    public static final Pattern COMMA = Pattern.compile(",");
    public static final Pattern BACKSLASH = Pattern.compile("\\\\");

    private Patterns() {
    }
}
