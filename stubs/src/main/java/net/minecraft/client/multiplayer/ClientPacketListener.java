package net.minecraft.client.multiplayer;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class ClientPacketListener {
    /** Payload types the server said it takes. */
    private final Set<CustomPacketPayload.Type<?>> channels = ConcurrentHashMap.newKeySet();
    /** What the client sent (command strings and other messages), oldest first, for the server to take. */
    public final Queue<Object> outgoing = new ConcurrentLinkedQueue<>();
    private final Connection connection = new Connection();

    public Connection getConnection() {
        return connection;
    }

    /** A chat command, without its slash. */
    public void sendCommand(String command) {
        outgoing.add(command);
    }

    public void addChannel(CustomPacketPayload.Type<?> type) {
        channels.add(type);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type);
    }
}
