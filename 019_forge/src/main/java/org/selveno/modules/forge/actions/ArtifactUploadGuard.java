/*
 * Maps the two accepted archive extensions, jar and tgz, to content types and checks that an
 * upload's first bytes match the signature of the format its extension claims. Both lookups
 * compare the extension case-sensitively, so "JAR" or null counts as unknown: contentType then
 * throws, while hasArchiveSignature returns false without reading.
 */
package org.selveno.modules.forge.actions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class ArtifactUploadGuard {

    public static final String JAR_CONTENT_TYPE = "application/java-archive";

    public static final String TGZ_CONTENT_TYPE = "application/gzip";

    private static final String EXTENSION_JAR = "jar";

    private static final String EXTENSION_TGZ = "tgz";

    private static final byte[] ZIP_SIGNATURE = {0x50, 0x4B, 0x03, 0x04};

    private static final byte[] GZIP_SIGNATURE = {(byte) 0x1F, (byte) 0x8B};

    private ArtifactUploadGuard() {
    }

    public static String contentType(String extension) {
        if (EXTENSION_JAR.equals(extension)) {
            return JAR_CONTENT_TYPE;
        }
        if (EXTENSION_TGZ.equals(extension)) {
            return TGZ_CONTENT_TYPE;
        }
        throw new IllegalArgumentException("Not a trusted artifact extension");
    }

    /**
     * @return {@code true} when the stream starts with the magic bytes of the archive format the {@code extension}
     * claims
     */
    public static boolean hasArchiveSignature(InputStream in, String extension) throws IOException {
        byte[] signature = signatureOf(extension);
        if (signature.length == 0) {
            return false;
        }
        // readNBytes consumes up to the signature length from the stream, so a caller that stores
        // the content afterwards must reopen or reset it; a stream shorter than the signature
        // yields a shorter array, which compares unequal.
        return Arrays.equals(in.readNBytes(signature.length), signature);
    }

    private static byte[] signatureOf(String extension) {
        if (EXTENSION_JAR.equals(extension)) {
            return ZIP_SIGNATURE;
        }
        if (EXTENSION_TGZ.equals(extension)) {
            return GZIP_SIGNATURE;
        }
        return new byte[0];
    }
}
