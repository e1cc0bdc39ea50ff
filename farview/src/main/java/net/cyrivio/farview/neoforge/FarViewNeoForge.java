/*
 * Boots the mod on NeoForge. The constructor installs the NeoForge platform, registers each
 * payload kind from FarPayloads, and forwards server start, stop, tick, chunk-unload and logout
 * events from the game bus into FarEvents. It then calls FarViewMod.init and, on a client dist
 * only, hands the mod bus to the client wiring. The platform is set before any of this, so
 * FarViewMod.init and every listener find it in place.
 */
package net.cyrivio.farview.neoforge;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.cyrivio.farview.FarEvents;
import net.cyrivio.farview.FarPayloads;
import net.cyrivio.farview.FarPlatform;
import net.cyrivio.farview.FarViewMod;

/**
 * NeoForge entry. It installs {@link NeoForgeFarPlatform} and bridges the loader's events into
 * {@link FarEvents} and packets into {@link FarPayloads}.
 */
@Mod("sprezfarview")
public final class FarViewNeoForge {

    public FarViewNeoForge(IEventBus modBus, ModContainer container) {
        FarPlatform.set(new NeoForgeFarPlatform());

        // Register every common payload on one optional registrar, by direction.
        modBus.addListener((RegisterPayloadHandlersEvent event) -> {
            // Optional registration lets a player connect when the other side lacks these
            // payloads, rather than being refused.
            var r = event.registrar("1").optional();
            // The helpers take a typed Kind<T>, so each payload's type and codec agree, which a
            // bare Kind<?> could not prove to the registrar.
            for (FarPayloads.Kind<?> k : FarPayloads.toServer()) {
                toServer(r, k);
            }
            for (FarPayloads.Kind<?> k : FarPayloads.toClient()) {
                toClient(r, k);
            }
        });

        var bus = NeoForge.EVENT_BUS;
        bus.addListener((ServerStartedEvent event) -> FarEvents.fire(FarEvents.SERVER_STARTED, event.getServer()));
        bus.addListener((ServerStoppingEvent event) -> FarEvents.fire(FarEvents.SERVER_STOPPING, event.getServer()));
        bus.addListener((ServerTickEvent.Post event) -> FarEvents.fire(FarEvents.SERVER_TICK, event.getServer()));
        // Client-side unloads are dropped; only chunks leaving a ServerLevel reach FarEvents.
        bus.addListener((ChunkEvent.Unload event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                FarEvents.chunkUnload(level, (LevelChunk) event.getChunk());
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                FarEvents.fire(FarEvents.PLAYER_LEAVE, player);
            }
        });

        FarViewMod.init();

        // The client class is only touched on a client dist, so a dedicated server never loads it
        // or the client classes it names.
        if (FMLEnvironment.getDist().isClient()) {
            FarViewNeoForgeClient.init(modBus);
        }
    }

    private static <T extends CustomPacketPayload> void toServer(PayloadRegistrar r, FarPayloads.Kind<T> k) {
        r.playToServer(k.type(), k.codec(), (p, context) -> {
            // Packets whose sender is not a ServerPlayer are dropped without reaching FarPayloads.
            if (context.player() instanceof ServerPlayer player) {
                FarPayloads.toServer(p, player);
            }
        });
    }

    private static <T extends CustomPacketPayload> void toClient(PayloadRegistrar r, FarPayloads.Kind<T> k) {
        r.playToClient(k.type(), k.codec(), (p, context) -> FarPayloads.toClient(p));
    }
}
