/*
 * Lists the sync states a LocalizedCopyInfo can report for a localized copy.
 */
package org.selveno.modules.localsite;

public enum Status {
    LOCAL,
    SYNC,
    DETACHED,
    MODIFIED,
    REMOVED_FROM_MASTER,
    MOVED,
    RESTORED,
    ADDED_IN_MASTER,
    ADDED_IN_MASTER_DETACHED,
    REMOVED_FROM_LOCAL
}
