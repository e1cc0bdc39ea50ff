package net.minecraft.network.codec;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
