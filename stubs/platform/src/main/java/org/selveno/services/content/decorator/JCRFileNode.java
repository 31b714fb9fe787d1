/* Stand-in of the platform: a file node (type nt:file, such as jnt:file). */
package org.selveno.services.content.decorator;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;

public interface JCRFileNode extends JCRNodeWrapper {

    @Override
    default JCRFileContent getFileContent() throws RepositoryException {
        return new JCRFileContent(getNode("jcr:content"));
    }
}
