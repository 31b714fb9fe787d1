/* Stand-in of the platform: a group node (/groups/<name> or /sites/<key>/groups/<name>, type jnt:group). */
package org.selveno.services.content.decorator;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.usermanager.SelvenoGroup;

public interface JCRGroupNode extends JCRNodeWrapper {

    default SelvenoGroup getSelvenoGroup() {
        return new SelvenoGroup(getName());
    }
}
