package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for Fabric API: only what this mod calls, written from its callers. */
public final class PayloadTypeRegistry {
    /** The normal size limit of one custom payload, in bytes. */
    public static final int DEFAULT_MAX_SIZE = 1024 * 1024;

    private static final PayloadTypeRegistry SERVERBOUND_PLAY = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry CLIENTBOUND_PLAY = new PayloadTypeRegistry();

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, int maxSize) {}

    private final Map<CustomPacketPayload.Type<?>, Entry<?>> entries = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {}

    public <T extends CustomPacketPayload> Entry<T> register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec) {
        return add(new Entry<>(type, codec, DEFAULT_MAX_SIZE));
    }

    /** Like register, but the payload may be up to maxPacketSize bytes. */
    public <T extends CustomPacketPayload> Entry<T> registerLarge(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, int maxPacketSize) {
        if (maxPacketSize <= 0) throw new IllegalArgumentException("maxPacketSize must be positive: " + maxPacketSize);
        return add(new Entry<>(type, codec, maxPacketSize));
    }

    private <T extends CustomPacketPayload> Entry<T> add(Entry<T> e) {
        if (entries.putIfAbsent(e.type(), e) != null) {
            throw new IllegalArgumentException("payload type registered twice: " + e.type());
        }
        return e;
    }

    /** The entry for a type, or null when it was never registered. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> Entry<T> get(CustomPacketPayload.Type<T> type) {
        return (Entry<T>) entries.get(type);
    }

    public boolean has(CustomPacketPayload.Type<?> type) {
        return entries.containsKey(type);
    }
}
