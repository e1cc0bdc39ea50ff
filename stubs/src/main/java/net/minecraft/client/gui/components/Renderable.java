package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface Renderable {
    void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);
}
