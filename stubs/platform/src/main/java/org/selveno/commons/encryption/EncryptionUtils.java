/*
 * Stand-in of the platform: password-based encryption of stored secrets (jasypt, with the stand-in's own
 * passphrase). org.selveno.utils.EncryptionUtils decrypts what this encrypts.
 */
package org.selveno.commons.encryption;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

public final class EncryptionUtils {

    private static final StandardPBEStringEncryptor ENCRYPTOR = new StandardPBEStringEncryptor();

    static {
        ENCRYPTOR.setPassword("selveno-stand-in");
    }

    private EncryptionUtils() {
    }

    public static String passwordBaseEncrypt(String text) {
        return ENCRYPTOR.encrypt(text);
    }

    public static String passwordBaseDecrypt(String encrypted) {
        return ENCRYPTOR.decrypt(encrypted);
    }
}
