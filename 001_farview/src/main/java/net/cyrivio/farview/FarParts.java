package net.cyrivio.farview;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Splits large payloads into numbered pieces and joins them again on arrival.
 */
public final class FarParts {
    /**
     * Largest piece in bytes; the reading constructor accepts data up to PIECE + 64 bytes.
     */
    static final int PIECE = 1_000_000;
    private static final AtomicInteger NUMBERS = new AtomicInteger();
    private static final Map<Integer, byte[][]> COMING = new ConcurrentHashMap<>();

    private FarParts() {
    }

    public record Part(int id, int index, int count, class_2960 kind, byte[] data) implements class_8710 {
        static final class_8710.class_9154<Part> TYPE = new class_8710.class_9154<>(
            class_2960.method_60655("sprezfarview", "part"));
        static final class_9139<class_2540, Part> CODEC = class_8710.method_56484(
            (value, buf) -> value.write(buf), Part::new);

        /**
         * Fields are read in the order write emits them: id, index, count, kind, data.
         */
        Part(class_2540 buf) {
            this(buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.method_10810(),
                buf.method_10803(PIECE + 64));
        }

        void write(class_2540 buf) {
            buf.method_10804(id);
            buf.method_10804(index);
            buf.method_10804(count);
            buf.method_10812(kind);
            buf.method_10813(data);
        }

        @Override
        public class_8710.class_9154<Part> method_56479() {
            return TYPE;
        }
    }

    public static List<class_8710> split(class_8710 payload) {
        FarPayloads.Kind<?> kind = kind(payload.method_56479().comp_2242());
        if (kind == null || !kind.large()) {
            return List.of(payload);
        }
        byte[] bytes = encode(kind, payload);
        // A payload that fits in one piece goes out unchanged, not wrapped in a Part.
        if (bytes.length <= PIECE) {
            return List.of(payload);
        }
        int id = NUMBERS.incrementAndGet();
        // Ceiling division: 2,500,001 bytes gives 3 pieces of 1,000,000, 1,000,000 and 500,001.
        int count = (bytes.length + PIECE - 1) / PIECE;
        List<class_8710> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int from = i * PIECE;
            out.add(new Part(id, i, count, payload.method_56479().comp_2242(),
                Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + PIECE))));
        }
        return out;
    }

    static void received(Part part) {
        // Counts outside 1..4096 and out-of-range indexes are dropped before any array is
        // allocated for the id.
        if (part.count() <= 0 || part.count() > 4096
                || part.index() < 0 || part.index() >= part.count()) {
            return;
        }
        byte[][] pieces = COMING.computeIfAbsent(part.id(), k -> new byte[part.count()][]);
        // A count that disagrees with the first part seen for this id discards the whole set.
        if (pieces.length != part.count()) {
            COMING.remove(part.id());
            return;
        }
        pieces[part.index()] = part.data();
        // A repeated index overwrites the earlier piece; assembly waits until every slot is
        // filled.
        for (byte[] piece : pieces) {
            if (piece == null) {
                return;
            }
        }
        // Removed before decoding, so an unknown kind or a failing decode leaves no entry behind.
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
        FarPayloads.toClient((class_8710) kind.codec().decode(new class_2540(Unpooled.wrappedBuffer(whole))));
    }

    static void clear() {
        COMING.clear();
    }

    private static FarPayloads.Kind<?> kind(class_2960 id) {
        for (FarPayloads.Kind<?> k : FarPayloads.toClient()) {
            if (k.type().comp_2242().equals(id)) {
                return k;
            }
        }
        return null;
    }

    private static <T extends class_8710> byte[] encode(FarPayloads.Kind<T> kind,
                                                         class_8710 payload) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        try {
            kind.codec().encode(buf, (T) payload);
            byte[] out = new byte[buf.readableBytes()];
            buf.method_52979(out);
            return out;
        } finally {
            // Released even if encoding throws.
            buf.release();
        }
    }
}
