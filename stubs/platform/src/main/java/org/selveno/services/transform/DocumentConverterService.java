/*
 * Stand-in of the platform: the office document converter. It drives an office suite, a host program that these
 * machines lack, so the stand-in is disabled and converts nothing.
 */
package org.selveno.services.transform;

import java.io.InputStream;
import java.io.OutputStream;

public class DocumentConverterService {

    public boolean isEnabled() {
        return false;
    }

    public void convert(InputStream input, String inputMimeType, OutputStream output, String outputMimeType) {
        throw new UnsupportedOperationException("The document converter is disabled");
    }
}
