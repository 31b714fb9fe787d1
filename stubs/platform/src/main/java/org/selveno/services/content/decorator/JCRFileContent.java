/*
 * Stand-in of the platform: the content (jcr:content, an nt:resource) of a file node, with what the platform reads of
 * it: its data, type, length and extracted text (the property j:extractedText of the content when set, else the text
 * of text/* content).
 */
package org.selveno.services.content.decorator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;

public class JCRFileContent {

    private final JCRNodeWrapper file;

    public JCRFileContent(JCRNodeWrapper file) {
        this.file = file;
    }

    private JCRNodeWrapper resource() throws RepositoryException {
        return file.getNode("jcr:content");
    }

    /** Replaces the file's data and MIME type (saved by the caller). */
    public void uploadFile(InputStream data, String mimeType) throws RepositoryException {
        Node content = file.hasNode("jcr:content") ? resource() : file.addNode("jcr:content", "nt:resource");
        content.setProperty("jcr:data", file.getSession().getValueFactory().createBinary(data));
        content.setProperty("jcr:mimeType", mimeType);
        content.setProperty("jcr:lastModified", Calendar.getInstance());
    }

    /** The file's bytes; the caller closes the stream. */
    public InputStream downloadFile() throws RepositoryException {
        return resource().getProperty("jcr:data").getBinary().getStream();
    }

    public String getContentType() {
        try {
            return resource().getPropertyAsString("jcr:mimeType");
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getContentLength() {
        try {
            return resource().getProperty("jcr:data").getLength();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the file is an image (its MIME type is image/...). */
    public boolean isImage() {
        String type = getContentType();
        return type != null && type.startsWith("image");
    }

    public String getExtractedText() {
        try {
            String extracted = resource().getPropertyAsString("j:extractedText");
            String type = getContentType();
            if (extracted == null && type != null && type.startsWith("text/")) {
                try (InputStream in = downloadFile()) {
                    extracted = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return extracted;
        } catch (IOException | RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The encoding of the file's text (jcr:encoding), or null. */
    public String getEncoding() {
        try {
            return resource().getPropertyAsString("jcr:encoding");
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }
}
