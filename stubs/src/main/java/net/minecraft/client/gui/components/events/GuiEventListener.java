package net.minecraft.client.gui.components.events;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface GuiEventListener {
}
