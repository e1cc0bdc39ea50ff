package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
// Where a packet goes: one player, or the server.
public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER);

    private final NetworkDirection direction;

    private PacketDistributor(NetworkDirection direction) {
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> to) {
        return new PacketTarget(direction, to.get());
    }

    public PacketTarget noArg() {
        return new PacketTarget(direction, null);
    }

    /** The direction and the receiver (the player, or null for the server). */
    public record PacketTarget(NetworkDirection direction, Object to) {}
}
