/*
 * Wires the client side, called from FarViewForge only on a client distribution. Client tick,
 * login, logout and screen-opening events from the game bus are forwarded to FarEvents hooks.
 * Logout also clears FarParts. FarViewMod.initClient then runs, and the two key mappings are
 * registered on the mod bus when FarViewMod.keys() allows it.
 */
package net.cyrivio.farview.forge;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.cyrivio.farview.FarEvents;
import net.cyrivio.farview.FarKeys;
import net.cyrivio.farview.FarParts;
import net.cyrivio.farview.FarViewMod;

/**
 * Client wiring plus the key-bind registration event.
 */
final class FarViewForgeClient {

    private FarViewForgeClient() {}

    static void init(IEventBus modBus) {
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> {
            // Fires once per client tick, at the end phase.
            if (e.phase == TickEvent.Phase.END) {
                FarEvents.fire(FarEvents.CLIENT_TICK, Minecraft.getInstance());
            }
        });
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) ->
                FarEvents.fire(FarEvents.CLIENT_JOIN, Minecraft.getInstance()));
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) ->
                FarEvents.fire(FarEvents.CLIENT_LEAVE, Minecraft.getInstance()));
        // A second logout listener clears the FarParts state so that nothing held there carries
        // into the next connection.
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> FarParts.clear());
        MinecraftForge.EVENT_BUS.addListener((ScreenEvent.Opening e) ->
                FarEvents.fire(FarEvents.SCREEN_OPENED, e.getScreen()));

        FarViewMod.initClient();

        // Key mappings are registered through the mod event bus, not the game bus, which is why
        // the mod bus is passed in.
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            if (FarViewMod.keys()) {
                e.register(FarKeys.TUNE);
                e.register(FarKeys.FLIP);
            }
        });
    }
}
