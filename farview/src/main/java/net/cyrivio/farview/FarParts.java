/*
 * Cuts encoded payloads of large kinds into numbered Part payloads and joins them again on
 * arrival. split encodes a payload with its kind's codec and, only if the bytes exceed PIECE,
 * slices them into Parts sharing one id from NUMBERS. received stores each Part in COMING under
 * that id; once every slot is filled, it concatenates the pieces, decodes them with the kind's
 * codec and hands the result to FarPayloads.toClient. clear drops every assembly still in
 * progress.
 */
package net.cyrivio.farview;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Splits large payloads into numbered pieces and joins them again on arrival.
 */
public final class FarParts {
    /**
     * Slice size in bytes; decoding a Part accepts up to 64 bytes more than this.
     */
    static final int PIECE = 1_000_000;
    private static final AtomicInteger NUMBERS = new AtomicInteger();
    /**
     * Keyed by part id; each slot stays null until the Part with that index arrives.
     */
    private static final Map<Integer, byte[][]> COMING = new ConcurrentHashMap<>();

    private FarParts() {
    }

    public record Part(int id, int index, int count, Identifier kind, byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Part> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("sprezfarview", "part"));
        public static final StreamCodec<FriendlyByteBuf, Part> CODEC = CustomPacketPayload.codec(
            (value, buf) -> value.write(buf), Part::new);

        Part(FriendlyByteBuf buf) {
            // Reads the fields in the same order that write emits them.
            this(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readIdentifier(),
                buf.readByteArray(PIECE + 64));
        }

        void write(FriendlyByteBuf buf) {
            buf.writeVarInt(id);
            buf.writeVarInt(index);
            buf.writeVarInt(count);
            buf.writeIdentifier(kind);
            buf.writeByteArray(data);
        }

        @Override
        public CustomPacketPayload.Type<Part> type() {
            return TYPE;
        }
    }

    public static List<CustomPacketPayload> split(CustomPacketPayload payload) {
        FarPayloads.Kind<?> kind = kind(payload.type().id());
        // Payloads of unknown or non-large kinds are never encoded here and pass through whole.
        if (kind == null || !kind.large()) {
            return List.of(payload);
        }
        byte[] bytes = encode(kind, payload);
        if (bytes.length <= PIECE) {
            return List.of(payload);
        }
        int id = NUMBERS.incrementAndGet();
        // Ceiling division: 2,500,000 bytes gives count 3, with slices of 1,000,000, 1,000,000 and
        // 500,000 bytes.
        int count = (bytes.length + PIECE - 1) / PIECE;
        List<CustomPacketPayload> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int from = i * PIECE;
            out.add(new Part(id, i, count, payload.type().id(),
                Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + PIECE))));
        }
        return out;
    }

    public static void received(Part part) {
        // Parts with a count outside 1 to 4096, or an index outside 0 to count-1, are dropped
        // silently.
        if (part.count() <= 0 || part.count() > 4096
                || part.index() < 0 || part.index() >= part.count()) {
            return;
        }
        byte[][] pieces = COMING.computeIfAbsent(part.id(), k -> new byte[part.count()][]);
        // The first Part fixes the slot count; a later Part giving another count discards the
        // whole assembly.
        if (pieces.length != part.count()) {
            COMING.remove(part.id());
            return;
        }
        // A repeated index overwrites the earlier data.
        pieces[part.index()] = part.data();
        for (byte[] piece : pieces) {
            if (piece == null) {
                return;
            }
        }
        // The entry is removed before the kind lookup, so an unknown kind still frees it.
        COMING.remove(part.id());
        FarPayloads.Kind<?> kind = kind(part.kind());
        if (kind == null) {
            return;
        }
        int length = 0;
        for (byte[] piece : pieces) {
            length += piece.length;
        }
        byte[] whole = new byte[length];
        int at = 0;
        for (byte[] piece : pieces) {
            System.arraycopy(piece, 0, whole, at, piece.length);
            at += piece.length;
        }
        FarPayloads.toClient(kind.codec().decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(whole))));
    }

    public static void clear() {
        COMING.clear();
    }

    /**
     * Linear search over the registered client kinds; returns null if no type id matches.
     */
    private static FarPayloads.Kind<?> kind(Identifier id) {
        for (FarPayloads.Kind<?> k : FarPayloads.toClient()) {
            if (k.type().id().equals(id)) {
                return k;
            }
        }
        return null;
    }

    private static <T extends CustomPacketPayload> byte[] encode(FarPayloads.Kind<T> kind,
                                                         CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // The cast holds because split chose kind by this payload's own type id.
            kind.codec().encode(buf, (T) payload);
            byte[] out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            return out;
        } finally {
            // Released in finally, so the buffer is freed even if encoding throws.
            buf.release();
        }
    }
}
