package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for Fabric API: only what this mod calls, written from its callers. */
public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a receiver learns about a received payload. */
    public record Context(Minecraft client) {}

    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /** The payload types the connected server said it receives; empty when not connected. */
    private static final Set<CustomPacketPayload.Type<?>> SERVER_CHANNELS = ConcurrentHashMap.newKeySet();

    /** Set by the game: writes one payload to the server connection. */
    public static volatile Consumer<CustomPacketPayload> sender;

    /** False when the type already has a receiver. The type must be in PayloadTypeRegistry.clientboundPlay(). */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().has(type)) {
            throw new IllegalArgumentException("payload type not registered in clientboundPlay: " + type);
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

    /** The payload types that have a receiver here: what the game names to the server as it connects. */
    public static Set<CustomPacketPayload.Type<?>> channels() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Called by the game when the server announces its channels, and with an empty list on disconnect. */
    public static void setServerChannels(Collection<? extends CustomPacketPayload.Type<?>> types) {
        SERVER_CHANNELS.clear();
        SERVER_CHANNELS.addAll(types);
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return SERVER_CHANNELS.contains(type);
    }

    public static void send(CustomPacketPayload payload) {
        if (!PayloadTypeRegistry.serverboundPlay().has(payload.type())) {
            throw new IllegalArgumentException("payload type not registered in serverboundPlay: " + payload.type());
        }
        var s = sender;
        if (s == null) throw new IllegalStateException("not connected to a server");
        s.accept(payload);
    }
}
