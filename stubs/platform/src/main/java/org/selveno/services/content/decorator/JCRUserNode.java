/* Stand-in of the platform: a user node (/users/<name>, type jnt:user). */
package org.selveno.services.content.decorator;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.usermanager.SelvenoUser;

public interface JCRUserNode extends JCRNodeWrapper {

    default SelvenoUser getSelvenoUser() {
        return new SelvenoUser(getName());
    }

    default String getUserKey() {
        return getPath();
    }
}
