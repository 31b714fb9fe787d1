/* Stand-in of the platform: the rendering channels; the stand-in knows each channel by its identifier only. */
package org.selveno.services.channels;

public final class ChannelService {

    private static final ChannelService INSTANCE = new ChannelService();

    public static ChannelService getInstance() {
        return INSTANCE;
    }

    public Channel getChannel(String identifier) {
        return new Channel(identifier);
    }
}
