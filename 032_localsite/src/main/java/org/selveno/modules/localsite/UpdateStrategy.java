/*
 * Lists the update modes of a localized copy; PULL is the GraphQL default.
 */
package org.selveno.modules.localsite;

public enum UpdateStrategy {
    PUSH_ON_CHANGE,
    PULL
}
