package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event) { return false; }

    default boolean mouseReleased(MouseButtonEvent event) { return false; }

    default boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }

    default boolean keyPressed(KeyEvent event) { return false; }

    default boolean isMouseOver(double x, double y) { return false; }
}
