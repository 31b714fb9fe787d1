/* Stand-in of the platform: a rendering channel (device family); the stand-in renders every channel alike. */
package org.selveno.services.channels;

public class Channel {

    private final String identifier;

    public Channel(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
