/* Stand-in of the platform: text extraction from files, on Apache Tika (the parsers found on the class path). */
package org.selveno.services.textextraction;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.xml.sax.SAXException;

public class TextExtractionService {

    private final Tika tika = new Tika();

    /** The text of the file, at most maxLength characters. */
    public String parse(InputStream stream, Metadata metadata, int maxLength) throws IOException, SAXException, TikaException {
        return tika.parseToString(stream, metadata, maxLength);
    }
}
