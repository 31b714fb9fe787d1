/* Stand-in of the platform: shared constants. */
package org.selveno.api;

import java.util.Set;

public final class Constants {

    /** Mixins a copy of a node never takes from its source: deletion marks and locks. */
    public static final String EDIT_WORKSPACE = "default";
    public static final String LIVE_WORKSPACE = "live";

    public static final Set<String> forbiddenMixinToCopy = Set.of("jmix:markedForDeletion",
            "jmix:markedForDeletionRoot", "jmix:lockable", "mix:lockable");

    /** Properties a copy never takes from its source: identity, creation, versioning, lock and deletion data. */
    public static final Set<String> forbiddenPropertiesToCopy = Set.of("jcr:uuid", "jcr:primaryType",
            "jcr:mixinTypes", "jcr:created", "jcr:createdBy", "jcr:baseVersion", "jcr:predecessors",
            "jcr:versionHistory", "jcr:isCheckedOut", "jcr:lockOwner", "jcr:lockIsDeep", "j:lockTypes",
            "j:deletionMessage");

    private Constants() {
    }
}
