/* Stand-in of the platform's external data provider module: a session on an external provider. The stand-in mounts none. */
package org.selveno.modules.external;

import java.util.ArrayList;
import java.util.List;

public class ExternalSessionImpl {

    private final List<ExternalData> registered = new ArrayList<>();

    /** Makes the data known to the session before its node is read. */
    public void registerNode(ExternalData data) {
        registered.add(data);
    }
}
