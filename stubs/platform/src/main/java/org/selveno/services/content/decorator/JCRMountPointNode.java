/* Stand-in of the platform: a mount point node. */
package org.selveno.services.content.decorator;

import org.selveno.services.content.JCRNodeWrapper;

public interface JCRMountPointNode extends JCRNodeWrapper {
}
