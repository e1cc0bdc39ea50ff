/*
 * Sets the mod up on Forge by installing the Forge platform, building a table from payload type id
 * to payload kind, and registering one channel message that carries any payload written as its id
 * followed by its codec body. Incoming messages are routed by reception side: on the server to
 * FarPayloads.toServer with the sending player, and on the client to FarParts.received for parts
 * or to FarPayloads.toClient otherwise. Forge server events are forwarded to FarEvents hooks.
 * FarViewMod.init then runs, and on a client distribution the client wiring follows.
 */
package net.cyrivio.farview.forge;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.cyrivio.farview.FarEvents;
import net.cyrivio.farview.FarParts;
import net.cyrivio.farview.FarPayloads;
import net.cyrivio.farview.FarPlatform;
import net.cyrivio.farview.FarViewMod;

/**
 * Forge entry. Bridges Forge events to the shared FarEvents hooks, wires the network channel
 * and the client setup.
 */
@Mod("sprezfarview")
public final class FarViewForge {

    /**
     * Both sides accept a peer that lacks the channel or reports version "1", so connections to
     * peers without the mod still succeed; senders check isRemotePresent before sending.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            Identifier.fromNamespaceAndPath("sprezfarview", "stream"),
            () -> "1", NetworkRegistry.acceptMissingOr("1"), NetworkRegistry.acceptMissingOr("1"));

    /**
     * A single wrapper lets every payload kind travel under message index 0, with the payload's
     * own id telling them apart on the wire.
     */
    record Wrapped(CustomPacketPayload message) {}

    /**
     * Written only in the constructor; a later put with the same id replaces the earlier kind.
     */
    private static final Map<Identifier, FarPayloads.Kind<?>> KINDS = new HashMap<>();

    public FarViewForge() {
        // The platform is installed before anything below runs.
        FarPlatform.set(new ForgeFarPlatform());

        for (FarPayloads.Kind<?> k : FarPayloads.toServer()) KINDS.put(k.type().id(), k);
        for (FarPayloads.Kind<?> k : FarPayloads.toClient()) KINDS.put(k.type().id(), k);
        // Part fragments get their own entry so that they can be decoded like any other payload.
        KINDS.put(FarParts.Part.TYPE.id(), new FarPayloads.Kind<>(FarParts.Part.TYPE, FarParts.Part.CODEC, false));

        CHANNEL.messageBuilder(Wrapped.class, 0)
                .encoder((w, buf) -> {
                    // The id is written first so that read can look up the codec; the message's
                    // type must already be in KINDS.
                    buf.writeIdentifier(w.message().type().id());
                    ((StreamCodec<FriendlyByteBuf, CustomPacketPayload>) KINDS.get(w.message().type().id()).codec()).encode(buf, w.message());
                })
                .decoder(FarViewForge::read)
                .consumerMainThread((w, context) -> {
                    // read returns null for an unknown id, and such messages are dropped here.
                    if (w == null) {
                        return;
                    }
                    ServerPlayer sender = context.get().getSender();
                    // On the server a message with no sending player is ignored.
                    if (context.get().getDirection().getReceptionSide().isServer()) {
                        if (sender != null) FarPayloads.toServer(w.message(), sender);
                    } else if (w.message() instanceof FarParts.Part part) {
                        FarParts.received(part);
                    } else {
                        FarPayloads.toClient(w.message());
                    }
                })
                .add();

        // server events
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent e) -> FarEvents.fire(FarEvents.SERVER_STARTED, e.getServer()));
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> FarEvents.fire(FarEvents.SERVER_STOPPING, e.getServer()));
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            // Filtering on END fires the hook once per tick instead of at both phases.
            if (e.phase == TickEvent.Phase.END) {
                FarEvents.fire(FarEvents.SERVER_TICK, e.getServer());
            }
        });
        MinecraftForge.EVENT_BUS.addListener((ChunkEvent.Unload e) -> {
            // Only full chunks of server levels are forwarded; client-side and partial chunks are
            // skipped.
            if (e.getLevel() instanceof ServerLevel sl && e.getChunk() instanceof LevelChunk c) {
                FarEvents.chunkUnload(sl, c);
            }
        });
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) {
                FarEvents.fire(FarEvents.PLAYER_LEAVE, sp);
            }
        });

        FarViewMod.init();

        // Client-only wiring is reached only on a client distribution.
        if (FMLEnvironment.dist.isClient()) {
            FarViewForgeClient.init(FMLJavaModLoadingContext.get().getModEventBus());
        }
    }

    private static Wrapped read(FriendlyByteBuf buf) {
        FarPayloads.Kind<?> k = KINDS.get(buf.readIdentifier());
        if (k == null) {
            // An unknown id leaves its body unreadable, so the remaining bytes are skipped to
            // leave the buffer fully consumed.
            buf.skipBytes(buf.readableBytes());
            return null;
        }
        return new Wrapped(k.codec().decode(buf));
    }
}
