/*
 * Forwards client tick, login, logout and screen-open events to FarEvents, passing the client
 * instance or the opened screen, and then runs FarViewMod.initClient. It registers the TUNE and
 * FLIP key mappings on the mod bus only when FarViewMod.keys() is true.
 */
package net.cyrivio.farview.neoforge;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.cyrivio.farview.FarEvents;
import net.cyrivio.farview.FarKeys;
import net.cyrivio.farview.FarViewMod;

/**
 * Client-only half of the NeoForge wiring; only called when running on a client dist.
 */
final class FarViewNeoForgeClient {

    private FarViewNeoForgeClient() {}

    static void init(IEventBus modBus) {
        var bus = NeoForge.EVENT_BUS;
        bus.addListener((ClientTickEvent.Post event) -> FarEvents.fire(FarEvents.CLIENT_TICK, Minecraft.getInstance()));
        bus.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> FarEvents.fire(FarEvents.CLIENT_JOIN, Minecraft.getInstance()));
        bus.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> FarEvents.fire(FarEvents.CLIENT_LEAVE, Minecraft.getInstance()));
        bus.addListener((ScreenEvent.Opening event) -> FarEvents.fire(FarEvents.SCREEN_OPENED, event.getScreen()));

        FarViewMod.initClient();

        modBus.addListener((RegisterKeyMappingsEvent event) -> {
            // Checked when the registration event fires, which comes after this method returns, so
            // keys() reflects whatever initClient set up.
            if (FarViewMod.keys()) {
                event.register(FarKeys.TUNE);
                event.register(FarKeys.FLIP);
            }
        });
    }
}
