/* Stand-in of the platform: a ZIP stream that close() leaves open (entries are read by code that closes them). */
package org.selveno.services.importexport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

public class NoCloseZipInputStream extends ZipInputStream {

    public NoCloseZipInputStream(InputStream in) {
        super(in);
    }

    public NoCloseZipInputStream(InputStream in, Charset charset) {
        super(in, charset);
    }

    @Override
    public void close() {
    }

    public void reallyClose() throws IOException {
        super.close();
    }
}
