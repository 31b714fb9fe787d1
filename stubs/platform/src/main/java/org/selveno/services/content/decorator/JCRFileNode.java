/* Stand-in of the platform: a file node (type nt:file, such as jnt:file); its content is getFileContent(). */
package org.selveno.services.content.decorator;

import org.selveno.services.content.JCRNodeWrapper;

public interface JCRFileNode extends JCRNodeWrapper {
}
