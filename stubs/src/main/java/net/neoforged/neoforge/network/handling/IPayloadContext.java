package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
@FunctionalInterface
public interface IPayloadContext {
    /** The sending player on the server; the local player on the client. */
    Player player();
}
