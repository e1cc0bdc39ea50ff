package net.neoforged.neoforge.network;

import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public final class PacketDistributor {
    private PacketDistributor() {}

    /** Set by the game: writes one payload to one player's connection. */
    public static volatile BiConsumer<ServerPlayer, CustomPacketPayload> sender;

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        var s = sender;
        if (s == null) throw new IllegalStateException("no server connection to send on");
        s.accept(player, payload);
        for (CustomPacketPayload p : payloads) s.accept(player, p);
    }
}
