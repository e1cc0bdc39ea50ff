package net.neoforged.neoforge.client.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    /** Set by the game: writes one payload to the server connection. */
    public static volatile Consumer<CustomPacketPayload> sender;

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        var s = sender;
        if (s == null) throw new IllegalStateException("not connected to a server");
        s.accept(payload);
        for (CustomPacketPayload p : payloads) s.accept(p);
    }
}
