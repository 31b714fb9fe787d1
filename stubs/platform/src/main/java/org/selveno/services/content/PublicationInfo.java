/* Stand-in of the platform: the nodes that one publication covers. */
package org.selveno.services.content;

import java.util.List;

public class PublicationInfo {

    public static final int PUBLISHED = 1;
    public static final int MODIFIED = 3;
    public static final int NOT_PUBLISHED = 4;

    private final List<String> uuids;

    public PublicationInfo(List<String> uuids) {
        this.uuids = uuids;
    }

    public List<String> getAllUuids() {
        return uuids;
    }
}
