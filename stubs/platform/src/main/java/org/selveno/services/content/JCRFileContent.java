/* Stand-in of the platform: the content of a file node (its jcr:content resource). */
package org.selveno.services.content;

import java.io.InputStream;

import javax.jcr.RepositoryException;

public class JCRFileContent {

    private final JCRNodeWrapper resource;

    public JCRFileContent(JCRNodeWrapper resource) {
        this.resource = resource;
    }

    /** The file's bytes; the caller closes the stream. */
    public InputStream downloadFile() throws RepositoryException {
        return resource.getProperty("jcr:data").getBinary().getStream();
    }
}
