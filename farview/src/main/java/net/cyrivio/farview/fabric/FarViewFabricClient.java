package net.cyrivio.farview.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.cyrivio.farview.FarEvents;
import net.cyrivio.farview.FarKeys;
import net.cyrivio.farview.FarPayloads;
import net.cyrivio.farview.FarViewMod;

/**
 * Fabric, client-source-set half. The client events, the payload receivers,
 * and the keybinds all live here; {@link KeyMappingHelper} is client-only, so
 * none of it can touch the common source set.
 */
public final class FarViewFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Only receivers are added here. The payload types were registered by FarViewFabric, whose
        // main entrypoint runs before this client one.
        for (FarPayloads.Kind<?> k : FarPayloads.toClient()) receive(k);

        ClientTickEvents.END_CLIENT_TICK.register(mc -> FarEvents.fire(FarEvents.CLIENT_TICK, mc));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> FarEvents.fire(FarEvents.CLIENT_JOIN, mc));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> FarEvents.fire(FarEvents.CLIENT_LEAVE, mc));
        // AFTER_INIT fires on every screen init, including re-inits on resize, so SCREEN_OPENED
        // can fire more than once per screen.
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> FarEvents.fire(FarEvents.SCREEN_OPENED, screen));

        // Runs after the events are hooked and before keys() is read.
        FarViewMod.initClient();

        // The key bindings are registered only when FarViewMod.keys() is on;
        // both keys are always registered together.
        if (FarViewMod.keys()) {
            KeyMappingHelper.registerKeyMapping(FarKeys.TUNE);
            KeyMappingHelper.registerKeyMapping(FarKeys.FLIP);
        }
    }

    private static <T extends CustomPacketPayload> void receive(FarPayloads.Kind<T> k) {
        // Only the payload is passed on. The networking context is dropped.
        ClientPlayNetworking.registerGlobalReceiver(k.type(),
                (payload, context) -> FarPayloads.toClient(payload));
    }
}
