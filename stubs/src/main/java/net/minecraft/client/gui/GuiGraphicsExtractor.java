package net.minecraft.client.gui;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class GuiGraphicsExtractor {
}
