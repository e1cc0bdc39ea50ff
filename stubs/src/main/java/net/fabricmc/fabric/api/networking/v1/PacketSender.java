package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for Fabric API: only what this mod calls, written from its callers. */
@FunctionalInterface
public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);
}
