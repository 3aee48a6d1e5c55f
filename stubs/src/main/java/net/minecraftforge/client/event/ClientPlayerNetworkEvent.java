/* Stand-in of the host: the client's connection events. */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    /** Posted when the client leaves the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
