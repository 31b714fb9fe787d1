/* Stand-in of the platform: the content (jcr:content, an nt:resource) of a file node. */
package org.selveno.services.content.decorator;

import java.io.InputStream;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class JCRFileContent {

    private final Node file;

    public JCRFileContent(Node file) {
        this.file = file;
    }

    /** Replaces the file's data and MIME type (saved by the caller). */
    public void uploadFile(InputStream data, String mimeType) throws RepositoryException {
        Node content = file.hasNode("jcr:content") ? file.getNode("jcr:content")
                : file.addNode("jcr:content", "nt:resource");
        content.setProperty("jcr:data", file.getSession().getValueFactory().createBinary(data));
        content.setProperty("jcr:mimeType", mimeType);
        content.setProperty("jcr:lastModified", Calendar.getInstance());
    }

    public InputStream downloadFile() throws RepositoryException {
        return file.getNode("jcr:content").getProperty("jcr:data").getBinary().getStream();
    }

    public String getContentType() throws RepositoryException {
        return file.getNode("jcr:content").getProperty("jcr:mimeType").getString();
    }
}
