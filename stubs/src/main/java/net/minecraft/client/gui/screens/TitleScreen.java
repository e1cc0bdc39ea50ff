package net.minecraft.client.gui.screens;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class TitleScreen {
}
