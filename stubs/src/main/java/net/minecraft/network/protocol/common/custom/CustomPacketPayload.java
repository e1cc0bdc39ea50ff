package net.minecraft.network.protocol.common.custom;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface CustomPacketPayload {
}
