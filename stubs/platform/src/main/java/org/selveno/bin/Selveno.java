/* Stand-in of the platform: edition and context facts. The stand-in is an enterprise edition served at the root. */
package org.selveno.bin;

public final class Selveno {

    public static final String VERSION = "8.2.0";

    private Selveno() {
    }

    public static boolean isEnterpriseEdition() {
        return true;
    }

    public static String getContextPath() {
        return "";
    }

    public static String getFullProductVersion() {
        return "Selveno platform stand-in";
    }
}
