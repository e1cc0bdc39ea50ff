/*
 * Runs once at mod load. It installs the Fabric platform, then registers every payload kind from
 * FarPayloads in its direction and forwards Fabric server events into FarEvents. Finally it calls
 * FarViewMod.init(), so the core starts with the platform and payload registrations already in
 * place.
 */
package net.cyrivio.farview.fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.cyrivio.farview.FarEvents;
import net.cyrivio.farview.FarPayloads;
import net.cyrivio.farview.FarPlatform;
import net.cyrivio.farview.FarViewMod;

/**
 * Fabric, main-source-set half. Gives the core its platform, wires the game
 * events into {@link FarEvents}, and registers the payloads.
 */
public final class FarViewFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        FarPlatform.set(new FabricFarPlatform());

        // Serverbound kinds get a codec and a server receiver. Clientbound kinds get only a codec
        // here, because their receivers are registered by the client initializer.
        for (FarPayloads.Kind<?> k : FarPayloads.toServer()) toServer(k);
        for (FarPayloads.Kind<?> k : FarPayloads.toClient()) toClient(k);

        ServerLifecycleEvents.SERVER_STARTED.register(server -> FarEvents.fire(FarEvents.SERVER_STARTED, server));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> FarEvents.fire(FarEvents.SERVER_STOPPING, server));
        ServerTickEvents.END_SERVER_TICK.register(server -> FarEvents.fire(FarEvents.SERVER_TICK, server));
        // Chunk unload passes its arguments straight through by method reference rather than
        // through FarEvents.fire.
        ServerChunkEvents.CHUNK_UNLOAD.register(FarEvents::chunkUnload);
        // The player is taken from the connection handler, so PLAYER_LEAVE carries the
        // ServerPlayer rather than the server.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> FarEvents.fire(FarEvents.PLAYER_LEAVE, handler.player));

        FarViewMod.init();
    }

    private static <T extends CustomPacketPayload> void toServer(FarPayloads.Kind<T> k) {
        PayloadTypeRegistry.serverboundPlay().register(k.type(), k.codec());
        // Each incoming payload goes to FarPayloads.toServer together with the sending player from
        // the context.
        ServerPlayNetworking.registerGlobalReceiver(k.type(),
                (payload, context) -> FarPayloads.toServer(payload, context.player()));
    }
    private static <T extends CustomPacketPayload> void toClient(FarPayloads.Kind<T> k) {
        // Kinds flagged large use registerLarge with FarPayloads.LARGE as their maximum packet
        // size, lifting the default cap for that type only.
        if (k.large()) {
            PayloadTypeRegistry.clientboundPlay().registerLarge(k.type(), k.codec(), FarPayloads.LARGE);
        } else {
            PayloadTypeRegistry.clientboundPlay().register(k.type(), k.codec());
        }
    }
}
