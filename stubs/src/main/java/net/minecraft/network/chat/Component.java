package net.minecraft.network.chat;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class Component {
}
