/*
 * Stand-in of Apache Commons Id's UUID (a sandbox component that no registry serves): the random (version 4)
 * UUIDs that the modules ask for, made by java.util.UUID.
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
