/*
 * Stand-in of the platform: the content of a file with what the platform reads of it: its type, its length and its
 * extracted text (the property j:extractedText of the content when set, else the text of text/* content).
 */
package org.selveno.services.content.decorator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;

public class JCRFileContent extends org.selveno.services.content.JCRFileContent {

    private final JCRNodeWrapper resource;

    public JCRFileContent(JCRNodeWrapper resource) {
        super(resource);
        this.resource = resource;
    }

    public String getContentType() {
        return resource.getPropertyAsString("jcr:mimeType");
    }

    public long getContentLength() {
        try {
            return resource.getProperty("jcr:data").getLength();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getExtractedText() {
        String extracted = resource.getPropertyAsString("j:extractedText");
        String type = getContentType();
        if (extracted == null && type != null && type.startsWith("text/")) {
            try (InputStream in = downloadFile()) {
                extracted = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException | RepositoryException e) {
                throw new IllegalStateException(e);
            }
        }
        return extracted;
    }
}
