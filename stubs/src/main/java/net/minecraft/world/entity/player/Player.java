package net.minecraft.world.entity.player;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
// A server or client player; NeoForge's events and payload contexts hand these out.
public abstract class Player {
}
