/*
 * Defines the mod's custom network messages as records, each with a type named under the
 * "sprezfarview" namespace and a codec built from its buffer constructor and its write method. The
 * loader registers the types listed by toServer() and toClient(); handlers are registered with
 * onServer and onClient and kept in two maps keyed by type. When a payload arrives, the routing
 * methods look up its handler by type and run it, and they drop payloads whose type has no
 * handler. In every record the constructor reads fields in the same order and encoding that write
 * uses, so the two must change together.
 */
package net.cyrivio.farview;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The wire format: payload types and codecs for both directions, and the routing
 * of received payloads to their registered handlers.
 */
public final class FarPayloads {
    private FarPayloads() {}

    /** Protocol version sent in the handshake. */
    public static final int PROTOCOL = 1;

    // decode ceiling for tile and edit byte arrays
    public static final int LARGE = 64 << 20;

    /**
     * Wraps the path in an identifier under the mod's namespace, so "hi" becomes sprezfarview:hi;
     * each record passes its own path, which keeps the types apart as map keys.
     */
    private static <T extends CustomPacketPayload> Type<T> named(String path) {
        return new Type<>(Identifier.fromNamespaceAndPath("sprezfarview", path));
    }

    // ===== registration tables =====

    /** One payload type with its codec, and whether it may carry large data. */
    public record Kind<T extends CustomPacketPayload>(Type<T> type, StreamCodec<FriendlyByteBuf, T> codec, boolean large) {}

    /** Client-to-server payload types. */
    public static List<Kind<?>> toServer() {
        // List.of builds a new immutable list on each call; none of the client-sent types is
        // flagged large.
        return List.of(
                new Kind<>(Hi.TYPE, Hi.CODEC, false),
                new Kind<>(Join.TYPE, Join.CODEC, false),
                new Kind<>(Ask.TYPE, Ask.CODEC, false),
                new Kind<>(AskEdits.TYPE, AskEdits.CODEC, false));
    }

    /** Server-to-client payload types. */
    public static List<Kind<?>> toClient() {
        // The four types that carry string lists or byte arrays are flagged large, while Hello and
        // Welcome are not.
        return List.of(
                new Kind<>(Hello.TYPE, Hello.CODEC, false),
                new Kind<>(Welcome.TYPE, Welcome.CODEC, false),
                new Kind<>(Palette.TYPE, Palette.CODEC, true),
                new Kind<>(Tile.TYPE, Tile.CODEC, true),
                new Kind<>(EditIndex.TYPE, EditIndex.CODEC, true),
                new Kind<>(Edit.TYPE, Edit.CODEC, true));
    }

    // ===== handler hookups =====

    private static final Map<Type<?>, BiConsumer<CustomPacketPayload, ServerPlayer>> SERVER = new ConcurrentHashMap<>();
    /**
     * Keyed by payload type; ConcurrentHashMap lets registration and lookup happen from different
     * threads.
     */
    private static final Map<Type<?>, Consumer<CustomPacketPayload>> CLIENT = new ConcurrentHashMap<>();

    /**
     * The unchecked cast lets one map hold handlers for every payload type. It holds up because
     * toServer looks the handler up by payload.type(), and each record returns its own TYPE, so a
     * handler only receives its own record. A second registration for the same type replaces the
     * first.
     */
    static <T extends CustomPacketPayload> void onServer(Type<T> type, BiConsumer<T, ServerPlayer> handler) {
        BiConsumer<?, ServerPlayer> h = handler;
        @SuppressWarnings("unchecked")
        BiConsumer<CustomPacketPayload, ServerPlayer> wide = (BiConsumer<CustomPacketPayload, ServerPlayer>) h;
        SERVER.put(type, wide);
    }

    /**
     * Same widening as onServer, and the same reasoning applies on the client side.
     */
    static <T extends CustomPacketPayload> void onClient(Type<T> type, Consumer<T> handler) {
        Consumer<?> h = handler;
        @SuppressWarnings("unchecked")
        Consumer<CustomPacketPayload> wide = (Consumer<CustomPacketPayload>) h;
        CLIENT.put(type, wide);
    }

    /** Routes a received client-to-server payload to its handler, if one is registered. */
    public static void toServer(CustomPacketPayload payload, ServerPlayer player) {
        // An unknown or unregistered type finds no handler and is ignored without an error.
        BiConsumer<CustomPacketPayload, ServerPlayer> h = SERVER.get(payload.type());
        if (h != null) h.accept(payload, player);
    }

    /** Routes a received server-to-client payload to its handler, if one is registered. */
    public static void toClient(CustomPacketPayload payload) {
        Consumer<CustomPacketPayload> h = CLIENT.get(payload.type());
        if (h != null) h.accept(payload);
    }

    // ===== handshake =====

    record Hi(int protocol) implements CustomPacketPayload {
        /**
         * Carries the client's protocol number, normally PROTOCOL, as a single varint.
         */
        static final Type<Hi> TYPE = named("hi");
        static final StreamCodec<FriendlyByteBuf, Hi> CODEC = CustomPacketPayload.codec(
                (p, b) -> p.write(b), b -> new Hi(b));
        Hi(FriendlyByteBuf b) { this(b.readVarInt()); }
        void write(FriendlyByteBuf b) { b.writeVarInt(protocol); }
        @Override public Type<Hi> type() { return TYPE; }
    }

    /**
     * The server's reply: its protocol number, a world UUID and a free-text description, written
     * in that order.
     */
    record Hello(int protocol, UUID world, String describe) implements CustomPacketPayload {
        static final Type<Hello> TYPE = named("hello");
        static final StreamCodec<FriendlyByteBuf, Hello> CODEC = CustomPacketPayload.codec(
                (p, b) -> p.write(b), b -> new Hello(b));
        Hello(FriendlyByteBuf b) { this(b.readVarInt(), b.readUUID(), b.readUtf()); }
        void write(FriendlyByteBuf b) { b.writeVarInt(protocol); b.writeUUID(world); b.writeUtf(describe); }
        @Override public Type<Hello> type() { return TYPE; }
    }

    /**
     * The two counts go out as varints and the hash as a fixed eight-byte long.
     */
    record Join(UUID world, int states, int biomes, long hash) implements CustomPacketPayload {
        static final Type<Join> TYPE = named("join");
        static final StreamCodec<FriendlyByteBuf, Join> CODEC = CustomPacketPayload.codec(
                (p, b) -> p.write(b), b -> new Join(b));
        Join(FriendlyByteBuf b) { this(b.readUUID(), b.readVarInt(), b.readVarInt(), b.readLong()); }
        void write(FriendlyByteBuf b) { b.writeUUID(world); b.writeVarInt(states); b.writeVarInt(biomes); b.writeLong(hash); }
        @Override public Type<Join> type() { return TYPE; }
    }

    /**
     * A single boolean byte on the wire.
     */
    record Welcome(boolean keep) implements CustomPacketPayload {
        static final Type<Welcome> TYPE = named("welcome");
        static final StreamCodec<FriendlyByteBuf, Welcome> CODEC = CustomPacketPayload.codec(
                (p, b) -> p.write(b), b -> new Welcome(b));
        Welcome(FriendlyByteBuf b) { this(b.readBoolean()); }
        void write(FriendlyByteBuf b) { b.writeBoolean(keep); }
        @Override public Type<Welcome> type() { return TYPE; }
    }

    /**
     * Each string list is preceded by a starting offset, statesFrom or biomesFrom, written as a
     * varint.
     */
    record Palette(int statesFrom, List<String> states, int biomesFrom, List<String> biomes) implements CustomPacketPayload {
        static final Type<Palette> TYPE = named("palette");
        static final StreamCodec<FriendlyByteBuf, Palette> CODEC = CustomPacketPayload.codec(
                (p, b) -> p.write(b), b -> new Palette(b));
        /**
         * Java evaluates constructor arguments left to right, so the reads run varint, list,
         * varint, list, which matches the order in write.
         */
        Palette(FriendlyByteBuf b) { this(b.readVarInt(), strings(b), b.readVarInt(), strings(b)); }
        void write(FriendlyByteBuf b) {
            b.writeVarInt(statesFrom); strings(b, states);
            b.writeVarInt(biomesFrom); strings(b, biomes);
        }
        @Override public Type<Palette> type() { return TYPE; }
    }

    // ===== tiles =====

    record Ask(int id, byte kind, int x0, int z0, int n, int stride, float rank) implements CustomPacketPayload {
        static final Type<Ask> TYPE = named("ask");
        static final StreamCodec<FriendlyByteBuf, Ask> CODEC = CustomPacketPayload.codec(
                (p, b) -> p.write(b), b -> new Ask(b));
        /**
         * The coordinates use fixed four-byte ints, because a varint would spend five bytes on any
         * negative value; n and stride are varints, kind is one byte and rank is a float.
         */
        Ask(FriendlyByteBuf b) {
            this(b.readVarInt(), b.readByte(), b.readInt(), b.readInt(), b.readVarInt(), b.readVarInt(), b.readFloat());
        }
        void write(FriendlyByteBuf b) {
            b.writeVarInt(id); b.writeByte(kind); b.writeInt(x0); b.writeInt(z0);
            b.writeVarInt(n); b.writeVarInt(stride); b.writeFloat(rank);
        }
        /**
         * The key leaves out id and rank, so two asks for the same region, kind, size and stride
         * give equal keys.
         */
        TileStore.Key key() { return new TileStore.Key(kind, x0, z0, n, stride); }
        @Override public Type<Ask> type() { return TYPE; }
    }

    record Tile(int id, byte[] data) implements CustomPacketPayload {
        static final Type<Tile> TYPE = named("tile");
        static final StreamCodec<FriendlyByteBuf, Tile> CODEC = CustomPacketPayload.codec(
                (p, b) -> p.write(b), b -> new Tile(b));
        /**
         * readByteArray with LARGE refuses any declared length above 64 << 20 bytes, so decoding
         * fails instead of allocating the array.
         */
        Tile(FriendlyByteBuf b) { this(b.readVarInt(), b.readByteArray(LARGE)); }
        void write(FriendlyByteBuf b) { b.writeVarInt(id); b.writeByteArray(data); }
        @Override public Type<Tile> type() { return TYPE; }
    }

    // ===== edits =====

    /** Changed chunks' keys with their stamps. */
    record EditIndex(long[] keys, int[] stamps) implements CustomPacketPayload {
        static final Type<EditIndex> TYPE = named("edit_index");
        static final StreamCodec<FriendlyByteBuf, EditIndex> CODEC = CustomPacketPayload.codec(
                (p, b) -> p.write(b), b -> new EditIndex(b));
        /**
         * Each array is written with its own length prefix: keys as longs and stamps as varints.
         */
        EditIndex(FriendlyByteBuf b) { this(b.readLongArray(), b.readVarIntArray()); }
        void write(FriendlyByteBuf b) { b.writeLongArray(keys); b.writeVarIntArray(stamps); }
        @Override public Type<EditIndex> type() { return TYPE; }
    }

    /** The changed chunks the client asks for. */
    record AskEdits(long[] keys) implements CustomPacketPayload {
        static final Type<AskEdits> TYPE = named("ask_edits");
        static final StreamCodec<FriendlyByteBuf, AskEdits> CODEC = CustomPacketPayload.codec(
                (p, b) -> p.write(b), b -> new AskEdits(b));
        static final int MOST = 3000;
        AskEdits(FriendlyByteBuf b) { this(b.readLongArray()); }
        void write(FriendlyByteBuf b) { b.writeLongArray(keys); }
        @Override public Type<AskEdits> type() { return TYPE; }
    }

    /** One changed chunk with its stamp and data. */
    record Edit(long key, int stamp, byte[] data) implements CustomPacketPayload {
        static final Type<Edit> TYPE = named("edit");
        static final StreamCodec<FriendlyByteBuf, Edit> CODEC = CustomPacketPayload.codec(
                (p, b) -> p.write(b), b -> new Edit(b));
        /**
         * The key is a fixed eight-byte long, the stamp a fixed four-byte int, and the data is
         * capped at LARGE just as for Tile.
         */
        Edit(FriendlyByteBuf b) { this(b.readLong(), b.readInt(), b.readByteArray(LARGE)); }
        void write(FriendlyByteBuf b) { b.writeLong(key); b.writeInt(stamp); b.writeByteArray(data); }
        @Override public Type<Edit> type() { return TYPE; }
    }

    /**
     * Reads a varint count, then that many strings, each with readUtf's default length limit. The
     * starting capacity is capped at 4096, so a claimed count of 100000 begins with room for 4096
     * and grows only as strings are actually read.
     */
    private static List<String> strings(FriendlyByteBuf b) {
        int n = b.readVarInt();
        List<String> list = new ArrayList<>(Math.min(n, 4096));
        for (int i = 0; i < n; i++) list.add(b.readUtf());
        return list;
    }

    /**
     * Writes the size as a varint, then each string in list order, which is the layout the reading
     * overload expects.
     */
    private static void strings(FriendlyByteBuf b, List<String> list) {
        b.writeVarInt(list.size());
        for (String s : list) b.writeUtf(s);
    }
}
