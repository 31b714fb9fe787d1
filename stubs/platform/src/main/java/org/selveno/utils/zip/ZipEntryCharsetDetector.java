/*
 * Stand-in of the platform: finds the charset of the entry names of a ZIP archive: UTF-8 when every name reads as
 * UTF-8, else the DOS code page (IBM437) that archivers use without the UTF-8 flag.
 */
package org.selveno.utils.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public final class ZipEntryCharsetDetector {

    private static final Charset FALLBACK = Charset.forName("IBM437");

    private ZipEntryCharsetDetector() {
    }

    public static Charset detect(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return detect(in);
        }
    }

    public static Charset detect(InputStream in) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8)) {
            while (zip.getNextEntry() != null) {
                zip.closeEntry();
            }
            return StandardCharsets.UTF_8;
        } catch (IllegalArgumentException | ZipException e) {
            return FALLBACK;
        }
    }
}
