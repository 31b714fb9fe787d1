/* Stand-in of the platform's server-availability module: a probe's answer. */
package org.selveno.modules.sam;

public class ProbeStatus {

    public enum Health {
        GREEN, YELLOW, RED
    }

    private final String message;
    private final Health health;

    public ProbeStatus(String message, Health health) {
        this.message = message;
        this.health = health;
    }

    public String getMessage() {
        return message;
    }

    public Health getHealth() {
        return health;
    }
}
