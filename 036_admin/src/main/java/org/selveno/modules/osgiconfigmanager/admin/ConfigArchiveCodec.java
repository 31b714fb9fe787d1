package org.selveno.modules.osgiconfigmanager.admin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds and opens the password-protected archive used to move configurations
 * between environments.
 *
 * <p>The envelope is intentionally small and self-contained:</p>
 * <pre>
 *   MAGIC (4) | version (1) | iterations (4) | salt (16) | nonce (12) | ciphertext
 * </pre>
 * <ul>
 *   <li>key derivation: PBKDF2WithHmacSHA256, 600000 iterations by default;</li>
 *   <li>cipher: AES-256 in GCM mode: the tag detects both corrupted and
 *       tampered archives;</li>
 *   <li>the header is bound as additional authenticated data, the iterations
 *       count can not be altered without invalidating the tag;</li>
 *   <li>the payload is gzip-compressed before being ciphered.</li>
 * </ul>
 */
final class ConfigArchiveCodec {

    /** Minimum accepted password length. */
    static final int MIN_PASSWORD_LENGTH = 12;

    /** Upper bound on the password length: a resource exhaustion guard. */
    static final int MAX_PASSWORD_LENGTH = 1024;

    /** Upper bound on the expanded payload: a decompression bomb guard. */
    static final int MAX_PAYLOAD_BYTES = 64 * 1024 * 1024;

    /**
     * open rejects any file not starting with these four bytes, before any key derivation.
     */
    private static final byte[] MAGIC = {'O', 'C', 'M', 'X'};
    /**
     * open rejects every other value, so archives of another format version can not be read.
     */
    private static final byte FORMAT_VERSION = 1;
    /**
     * Written into every header, and open derives with the stored count. Changing this default
     * keeps older archives readable while it stays within the bounds below.
     */
    private static final int ITERATIONS = 600000;
    /**
     * The count is read before the tag is checked, so these bounds cap the key derivation work a
     * header can demand.
     */
    private static final int MIN_ITERATIONS = 100000;
    private static final int MAX_ITERATIONS = 5000000;
    private static final int SALT_BYTES = 16;
    /**
     * A 96-bit nonce, fresh and random for each archive, so a nonce is never reused with a key.
     */
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;

    /**
     * 4 + 1 + 4 + 16 + 12 = 37 bytes, the offset where the ciphertext starts.
     */
    private static final int HEADER_BYTES =
            MAGIC.length + 1 + Integer.BYTES + SALT_BYTES + NONCE_BYTES;

    private ConfigArchiveCodec() {
    }

    /** An archive that can not be opened. */
    static final class ArchiveException extends IOException {
        ArchiveException(String message) {
            super(message);
        }

        ArchiveException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Runs first in seal and open, so no key is ever derived from a null, too short or too long
     * password. Lengths count chars, not bytes.
     */
    static void checkPassword(char[] password) throws IOException {
        if (password == null || password.length < MIN_PASSWORD_LENGTH) {
            throw new IOException("The archive password must have at least "
                    + MIN_PASSWORD_LENGTH + " characters");
        }
        if (password.length > MAX_PASSWORD_LENGTH) {
            throw new IOException("The archive password is too long");
        }
    }

    /**
     * Each call draws a new salt and nonce, so sealing the same payload twice gives different
     * archives.
     */
    static byte[] seal(byte[] payload, char[] password) throws IOException {
        checkPassword(password);
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_BYTES];
        byte[] nonce = new byte[NONCE_BYTES];
        random.nextBytes(salt);
        random.nextBytes(nonce);

        byte[] header = ByteBuffer.allocate(HEADER_BYTES)
                .put(MAGIC)
                .put(FORMAT_VERSION)
                .putInt(ITERATIONS)
                .put(salt)
                .put(nonce)
                .array();

        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt, ITERATIONS), new GCMParameterSpec(TAG_BITS, nonce));
            // The AAD must be fed before doFinal. open must feed these exact 37 bytes or the tag
            // check fails.
            cipher.updateAAD(header);
            byte[] ciphertext = cipher.doFinal(gzip(payload));

            return ByteBuffer.allocate(header.length + ciphertext.length)
                    .put(header)
                    .put(ciphertext)
                    .array();
        } catch (GeneralSecurityException e) {
            // A failure here comes from the platform, not from the input, hence an unchecked
            // exception.
            throw new IllegalStateException("Archive encryption failed", e);
        }
    }

    /**
     * Returns the decompressed payload. Every rejection is an ArchiveException whose message is
     * shown to the user.
     */
    static byte[] open(byte[] archive, char[] password) throws IOException {
        checkPassword(password);
        // At least one byte past the header is required, so a header-only file is reported as not
        // an archive.
        if (archive == null || archive.length <= HEADER_BYTES
                || !Arrays.equals(Arrays.copyOf(archive, MAGIC.length), MAGIC)) {
            throw new ArchiveException("This file is not an archive of the OSGi Configurations Manager");
        }

        ByteBuffer buffer = ByteBuffer.wrap(archive);
        buffer.position(MAGIC.length);
        byte version = buffer.get();
        if (version != FORMAT_VERSION) {
            throw new ArchiveException("This archive was made by a newer version of the OSGi Configurations Manager");
        }
        int iterations = buffer.getInt();
        if (iterations < MIN_ITERATIONS || iterations > MAX_ITERATIONS) {
            throw new ArchiveException("The archive is damaged");
        }
        byte[] salt = new byte[SALT_BYTES];
        byte[] nonce = new byte[NONCE_BYTES];
        buffer.get(salt).get(nonce);

        // The header is authenticated as read, not as re-encoded, so any altered byte fails the
        // tag.
        byte[] header = Arrays.copyOf(archive, HEADER_BYTES);
        byte[] ciphertext = Arrays.copyOfRange(archive, HEADER_BYTES, archive.length);
        byte[] compressed;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt, iterations), new GCMParameterSpec(TAG_BITS, nonce));
            cipher.updateAAD(header);
            compressed = cipher.doFinal(ciphertext);
        } catch (AEADBadTagException e) {
            // A wrong password and a damaged archive are indistinguishable in
            // GCM: both fail the tag check. The message stays deliberately
            // non-committal.
            throw new ArchiveException("The password is not correct, or the archive is damaged. Check the password and try again.");
        } catch (GeneralSecurityException e) {
            // AEADBadTagException is a GeneralSecurityException, so its catch must stay first. The
            // cause is kept only here.
            throw new ArchiveException("The password is not correct, or the archive is damaged. Check the password and try again.", e);
        }
        return gunzip(compressed);
    }

    /**
     * The same password, salt and count always give the same 256-bit key.
     */
    private static SecretKeySpec deriveKey(char[] password, byte[] salt, int iterations) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, KEY_BITS);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            // Wipes the spec's own copy of the password. The caller's array is left as is.
            spec.clearPassword();
        }
    }

    private static byte[] gzip(byte[] payload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so the bytes are taken only after it closes.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(payload);
        }
        return out.toByteArray();
    }

    private static byte[] gunzip(byte[] compressed) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            int total = 0;
            while ((read = in.read(chunk)) != -1) {
                total += read;
                // Checked before writing, so at most 64 MiB (67108864 bytes) is ever buffered.
                if (total > MAX_PAYLOAD_BYTES) {
                    throw new ArchiveException("The archive is too large once expanded");
                }
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        } catch (ArchiveException e) {
            // ArchiveException is an IOException. It is rethrown as is so the size message is not
            // replaced by the damaged one.
            throw e;
        } catch (IOException e) {
            // A truncated or invalid gzip stream behind a valid tag ends here.
            throw new ArchiveException("The archive is damaged", e);
        }
    }

    /**
     * Malformed UTF-8 sequences are replaced, not rejected.
     */
    static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
