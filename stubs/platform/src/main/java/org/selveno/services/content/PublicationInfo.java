/* Stand-in of the platform: what publishing a node takes, the identifiers of the node and of its subtree. */
package org.selveno.services.content;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class PublicationInfo implements Serializable {

    public static final int PUBLISHED = 1;
    public static final int MODIFIED = 3;
    public static final int NOT_PUBLISHED = 4;

    private final String rootUuid;
    private final List<String> allUuids;

    public PublicationInfo(String rootUuid, List<String> allUuids) {
        this.rootUuid = rootUuid;
        this.allUuids = allUuids;
    }

    public String getRootUuid() {
        return rootUuid;
    }

    public Collection<String> getAllUuids() {
        return allUuids;
    }
}
