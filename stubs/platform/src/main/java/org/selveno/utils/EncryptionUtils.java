/* Stand-in of the platform: the older name of org.selveno.commons.encryption.EncryptionUtils, which does the work. */
package org.selveno.utils;

public final class EncryptionUtils {

    private EncryptionUtils() {
    }

    public static String passwordBaseEncrypt(String text) {
        return org.selveno.commons.encryption.EncryptionUtils.passwordBaseEncrypt(text);
    }

    public static String passwordBaseDecrypt(String encrypted) {
        return org.selveno.commons.encryption.EncryptionUtils.passwordBaseDecrypt(encrypted);
    }
}
