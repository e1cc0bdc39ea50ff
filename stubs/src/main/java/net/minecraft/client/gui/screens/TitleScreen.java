package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title screen"));
    }

    /** The game's first screen: Esc leaves it open. */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
