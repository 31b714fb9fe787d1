package org.selveno.modules.osgiconfigmanager.admin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals and opens the bodies of the {@code ENC(...)} envelopes with this instance's key (the {@code instanceKey}
 * setting of the manager's own configuration): AES-256-GCM under the SHA-256 of the key, the binding as additional
 * authenticated data, the body being the Base64 of nonce and ciphertext.
 */
final class CryptoEngine {

    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile SecretKeySpec key;

    private CryptoEngine() {
    }

    /** Sets this instance's key; {@code null} or empty leaves the instance without one. */
    static void useKey(String instanceKey) {
        try {
            key = instanceKey == null || instanceKey.isEmpty() ? null : new SecretKeySpec(MessageDigest
                    .getInstance("SHA-256").digest(instanceKey.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String encryptBound(String plain, String binding) {
        byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(nonce);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, nonce, binding, plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(NONCE_BYTES + sealed.length)
                .put(nonce).put(sealed).array());
    }

    /** The plaintext; an IllegalStateException when the body was not sealed by this key for this binding. */
    static String decryptBound(String body, String binding) {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(body);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Not an envelope body", e);
        }
        if (bytes.length <= NONCE_BYTES) {
            throw new IllegalStateException("Not an envelope body");
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        byte[] nonce = new byte[NONCE_BYTES];
        byte[] sealed = new byte[bytes.length - NONCE_BYTES];
        buffer.get(nonce).get(sealed);
        return new String(cipher(Cipher.DECRYPT_MODE, nonce, binding, sealed), StandardCharsets.UTF_8);
    }

    private static byte[] cipher(int mode, byte[] nonce, String binding, byte[] input) {
        SecretKeySpec current = key;
        if (current == null) {
            throw new IllegalStateException("No instance key is set");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, current, new GCMParameterSpec(TAG_BITS, nonce));
            cipher.updateAAD(binding.getBytes(StandardCharsets.UTF_8));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("The envelope does not open with this instance's key", e);
        }
    }
}
