/*
 * Stand-in of the Commons Id library's UUID (not served by any registry), with the member the modules call: a random
 * (version 4) UUID, made by the JDK.
 */
package org.apache.commons.id.uuid;

public final class UUID {

    private final java.util.UUID uuid;

    private UUID(java.util.UUID uuid) {
        this.uuid = uuid;
    }

    public static UUID randomUUID() {
        return new UUID(java.util.UUID.randomUUID());
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
