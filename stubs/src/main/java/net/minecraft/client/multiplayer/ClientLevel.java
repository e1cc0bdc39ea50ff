package net.minecraft.client.multiplayer;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class ClientLevel {
}
