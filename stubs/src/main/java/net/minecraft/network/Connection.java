package net.minecraft.network;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
// One end of a network connection; loaders' channels key their presence on it (the bytes cross in standin.game.Wire).
public class Connection {
}
