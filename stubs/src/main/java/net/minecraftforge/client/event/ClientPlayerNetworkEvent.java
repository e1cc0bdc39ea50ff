package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted when the client's player has joined a server. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    /** Posted when the client leaves a server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
