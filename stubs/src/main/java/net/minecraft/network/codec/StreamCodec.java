package net.minecraft.network.codec;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface StreamCodec {
}
