/* Stand-in of the platform: a user node (/users/<name>, type jnt:user). */
package org.selveno.services.content.decorator;

import org.selveno.services.content.JCRNodeWrapper;

public interface JCRUserNode extends JCRNodeWrapper {
}
