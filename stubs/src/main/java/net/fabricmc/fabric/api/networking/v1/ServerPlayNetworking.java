package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Fabric API: only what this mod calls, written from its callers. */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a receiver learns about a received payload. */
    public record Context(ServerPlayer player) {}

    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    /** Set by the game: writes one payload to one player's connection. */
    public static volatile BiConsumer<ServerPlayer, CustomPacketPayload> sender;

    /** False when the type already has a receiver. The type must be in PayloadTypeRegistry.serverboundPlay(). */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().has(type)) {
            throw new IllegalArgumentException("payload type not registered in serverboundPlay: " + type);
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Called by the game for a received payload; false when nothing receives its type. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(T payload, Context context) {
        var h = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (h == null) return false;
        h.receive(payload, context);
        return true;
    }

    /** The payload types that have a receiver here: what the game names to a client at login. */
    public static Set<CustomPacketPayload.Type<?>> channels() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (!PayloadTypeRegistry.clientboundPlay().has(payload.type())) {
            throw new IllegalArgumentException("payload type not registered in clientboundPlay: " + payload.type());
        }
        var s = sender;
        if (s == null) throw new IllegalStateException("no server connection to send on");
        s.accept(player, payload);
    }
}
