package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for Fabric API: only what this mod calls, written from its callers. */
public final class ScreenEvents {
    private ScreenEvents() {}

    /** Fired after a screen is initialised, also on re-init after a resize. */
    public static final Event<AfterInit> AFTER_INIT = new Event<>(ls -> (client, screen, width, height) -> {
        for (AfterInit l : ls) l.afterInit(client, screen, width, height);
    });

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }
}
