package net.cyrivio.farview;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.cyrivio.farview.api.FarColumns;
import net.cyrivio.farview.api.FarSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client side of streaming a dedicated server's far land: tiles are asked for as the far view needs them
 * and kept on this side's disk between sessions, along with the chunks the server reports changed.
 */
final class StreamClient {

    private static final Logger LOGGER = LoggerFactory.getLogger("sprezfarview");

    /** How much is kept on this side: 2048 MB unless the system property says otherwise. */
    private static final long KEPT = Long.getLong("sprezfarview.serverCacheMegabytes", 2048) << 20;

    private static volatile Session session;

    private StreamClient() {
    }

    /** The open session once the server has welcomed it; otherwise null. */
    static Session ready() {
        Session s = session;
        // Null before the Welcome arrives and after close.
        return s == null || !s.welcomed || s.closed ? null : s;
    }

    static void register() {
        FarEvents.CLIENT_JOIN.add(mc -> {
            // Only on a remote server that registered the Hi payload; a singleplayer world is
            // drawn locally.
            if (mc.getSingleplayerServer() == null && FarPlatform.get().serverTakes(FarPayloads.Hi.TYPE)) {
                FarPlatform.get().toServer(new FarPayloads.Hi(FarPayloads.PROTOCOL));
            }
        });
        FarEvents.CLIENT_LEAVE.add(mc -> close());

        FarPayloads.onClient(FarPayloads.Hello.TYPE, StreamClient::hello);
        FarPayloads.onClient(FarPayloads.Welcome.TYPE, p -> {
            Session s = session;
            if (s != null) {
                s.welcome(p.keep());
            }
        });
        FarPayloads.onClient(FarPayloads.Palette.TYPE, p -> {
            Session s = session;
            if (s != null) {
                s.palette.extend(true, p.statesFrom(), p.states());
                s.palette.extend(false, p.biomesFrom(), p.biomes());
            }
        });
        FarPayloads.onClient(FarPayloads.Tile.TYPE, p -> {
            Session s = session;
            if (s != null) {
                // Removed on arrival, so a duplicate reply, or one for a request that already
                // timed out, finds nothing and is dropped.
                CompletableFuture<byte[]> f = s.pending.remove(p.id());
                if (f != null) {
                    f.complete(p.data());
                }
            }
        });
        FarPayloads.onClient(FarPayloads.EditIndex.TYPE, p -> {
            Session s = session;
            if (s != null) {
                s.edits.index(p.keys(), p.stamps());
            }
        });
        FarPayloads.onClient(FarPayloads.Edit.TYPE, p -> {
            Session s = session;
            if (s != null) {
                s.edits.put(p.key(), p.stamp(), p.data());
            }
        });
    }

    private static void hello(FarPayloads.Hello h) {
        // Any earlier session is closed first, even when this hello is then refused.
        close();
        if (h.protocol() != FarPayloads.PROTOCOL || Minecraft.getInstance().getSingleplayerServer() != null) {
            return;
        }
        try {
            Session s = new Session(h.world(), h.describe());
            // Published before Join is sent, so the Welcome and Palette handlers find it.
            session = s;
            FarPlatform.get().toServer(
                    new FarPayloads.Join(h.world(), s.palette.stateCount(), s.palette.biomeCount(), s.palette.hash()));
        } catch (IOException | RuntimeException e) { // an unwritable game folder, or kept work it can't read
            LOGGER.warn("Far view: couldn't open what is kept of the server's far land", e);
        }
    }

    private static void close() {
        Session s = session;
        // Cleared before closing, so handlers that run meanwhile find no session.
        session = null;
        if (s != null) {
            s.close();
        }
    }

    /** One connection: the codes it sent, its tiles on this side, and the requests it is waiting on. */
    static final class Session {

        final UUID world;
        final String describe;
        private final Path dir;

        final Names palette;
        final TileStore tiles;
        final RemoteEdits edits;
        final ConcurrentHashMap<Integer, CompletableFuture<byte[]>> pending = new ConcurrentHashMap<>();
        private final AtomicInteger ids = new AtomicInteger();
        private final RemoteSource source;

        /** Set once the server has welcomed this session. */
        volatile boolean welcomed;
        /** Set when the session closes; no more tiles are asked for. */
        volatile boolean closed;

        // Counts for the log line written when the session closes.
        final AtomicLong fromServer = new AtomicLong();
        final AtomicLong fromKept = new AtomicLong();
        final AtomicLong bytes = new AtomicLong();
        private final long since = System.nanoTime();

        Session(UUID world, String describe) throws IOException {
            this.world = world;
            this.describe = describe;
            // One folder per world UUID, so different worlds never share kept tiles, palettes or
            // edits.
            dir = FarPlatform.get().gameDir().resolve("sprezfarview").resolve("servers").resolve(world.toString());
            Files.createDirectories(dir);
            palette = new Names(dir.resolve("palette.txt"));
            tiles = new TileStore(dir.resolve("tiles.dat"), KEPT);
            edits = new RemoteEdits(dir.resolve("edits.dat"));
            source = new RemoteSource(this);
        }

        /** The server will keep the far land for the world as it is ({@code keep}), or is starting fresh. */
        void welcome(boolean keep) {
            // Everything kept is cleared before welcomed is set, so ready() never exposes tiles
            // from an earlier world state.
            if (!keep) {
                palette.clear();
                tiles.clear();
                edits.clear();
            }
            LOGGER.info("Far view: drawing the server's far land ({}), {}", describe,
                    keep ? tiles.count() + " tiles kept from before" : "from nothing");
            welcomed = true;
        }

        /**
         * What the far view draws: the server's tiles with the chunks it reports changed laid over them,
         * unless the system property turns that off.
         */
        FarSource source() {
            // The property is read on every call.
            return Boolean.getBoolean("sprezfarview.noEdits") ? source : new EditedSource(source, edits);
        }

        /** One tile: from the kept store when held, otherwise the server's answer, which becomes held too. */
        byte[] fetch(TileStore.Key key, double rank) {
            byte[] b = tiles.get(key);
            if (b != null) {
                fromKept.incrementAndGet();
                return b;
            }
            // One counter serves both kinds of failure. A timeout is retried twice, so up to three
            // 60 s waits. An empty reply sleeps 1, 2, then 4 s after attempts 0 to 2, and throws
            // at attempt 3.
            for (int attempt = 0; ; attempt++) {
                if (closed) {
                    throw new IllegalStateException("The server's far land is closed");
                }
                // A fresh id per attempt, so a late reply to an abandoned attempt can't complete
                // this one.
                int id = ids.incrementAndGet();
                CompletableFuture<byte[]> f = new CompletableFuture<>();
                // Registered before sending, so even an immediate reply finds its future.
                pending.put(id, f);
                try {
                    FarPlatform.get().toServer(new FarPayloads.Ask(id, key.kind(), key.x0(), key.z0(),
                            key.n(), key.stride(), (float) Math.min(rank, 1e9)));
                    b = f.get(60, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    pending.remove(id);
                    if (attempt < 2) {
                        continue; // a dropped packet costs a retry
                    }
                    throw new IllegalStateException("The server didn't send the far land's tile " + key);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    pending.remove(id);
                    throw new IllegalStateException("Interrupted");
                } catch (ExecutionException | RuntimeException e) { // the connection closed underneath us
                    pending.remove(id);
                    throw new IllegalStateException("The server's far land is closed", e);
                }
                if (b.length == 0) { // the server couldn't make it: wait longer each time and ask again
                    if (attempt >= 3) {
                        throw new IllegalStateException("The server couldn't make the far land's tile " + key);
                    }
                    try {
                        Thread.sleep(1000L << attempt);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException("Interrupted");
                    }
                } else {
                    // Stored, so the next session reads it from disk instead of asking.
                    tiles.put(key, b);
                    fromServer.incrementAndGet();
                    bytes.addAndGet(b.length);
                    return b;
                }
            }
        }

        void close() {
            // Set first so fetch loops stop sending. Completing the futures wakes waiters now
            // rather than after their 60 s timeout.
            closed = true;
            for (CompletableFuture<byte[]> f : pending.values()) {
                f.completeExceptionally(new IllegalStateException("closed"));
            }
            pending.clear();
            edits.save();
            // The summary is logged only when at least one tile was read.
            if (fromServer.get() + fromKept.get() > 0) {
                LOGGER.info("Far view: from the server's far land ({}): {} tiles sent ({} MB), {} from what was kept, in {} s",
                        describe, fromServer.get(), String.format("%.1f", bytes.get() / 1e6), fromKept.get(),
                        (System.nanoTime() - since) / 1_000_000_000L);
            }
            tiles.close();
            palette.close();
        }
    }

    /** What the far view reads: tiles from the server's far land, states and biomes by its codes. */
    private static final class RemoteSource implements FarSource {

        private final Session session;

        RemoteSource(Session session) {
            this.session = session;
        }

        @Override
        public FarColumns lod(int x0, int z0, int n, int stride) {
            // The rank comes from the Ranked job running on this thread.
            return TileCodec.columns(session.fetch(new TileStore.Key(TileCodec.COLUMNS, x0, z0, n, stride), Ranked.current()));
        }

        @Override
        public int[] trees(int x0, int z0, int n, int stride) {
            return TileCodec.trees(session.fetch(new TileStore.Key(TileCodec.TREES, x0, z0, n, stride), Ranked.current()),
                    x0, z0);
        }

        @Override
        public BlockState state(int i) {
            return session.palette.state(i);
        }

        @Override
        public int stateCount() {
            // This client's registry size, not a count sent by the server.
            return Block.BLOCK_STATE_REGISTRY.size();
        }

        @Override
        public Biome biome(int i) {
            return session.palette.biome(i);
        }

        @Override
        public String describe() {
            return "the server's far land (" + session.describe + ")";
        }
    }

    /** The server's codes, turned into states and biomes as they arrive. */
    static final class Names extends StreamPalette {

        // Filled as names arrive, read while drawing; biomes are looked up on first use.
        private AtomicReferenceArray<BlockState> states;
        private AtomicReferenceArray<Biome> biomes;
        private List<String> biomeNames;

        Names(Path file) {
            super(file);
        }

        private void init() {
            if (states == null) {
                states = new AtomicReferenceArray<>(Block.BLOCK_STATE_REGISTRY.size() + 1);
                biomes = new AtomicReferenceArray<>(4096);
                biomeNames = new CopyOnWriteArrayList<>();
            }
        }

        @Override
        void named(boolean state, int i, String name) {
            init();
            if (state) {
                // Codes at or beyond the array's length are dropped and read back as air.
                if (i < states.length()) {
                    states.set(i, parse(name));
                }
            } else {
                // The code is not used for biomes: a biome's code is its position in arrival
                // order.
                biomeNames.add(name);
            }
        }

        @Override
        void cleared() {
            // Nulling states makes init build all three structures afresh, biomes and names
            // included.
            states = null;
            init();
        }

        /** The state under a code. An unknown code is air. */
        BlockState state(int i) {
            AtomicReferenceArray<BlockState> s = states;
            // Unset or out-of-range codes read as air.
            BlockState b = s == null || i < 0 || i >= s.length() ? null : s.get(i);
            return b != null ? b : Blocks.AIR.defaultBlockState();
        }

        /** The biome under a code, matched to this world by its name; an unknown code is the first biome. */
        Biome biome(int i) {
            List<String> named = biomeNames;
            if (named == null || named.isEmpty()) {
                return fallback();
            }
            if (i < 0 || i >= named.size() || i >= biomes.length()) {
                // An out-of-range code falls back to code 0. Codes of 4096 and up also fall back,
                // as the cache has only 4096 slots.
                i = 0;
            }
            // Each code is looked up on its first use and cached after.
            Biome b = biomes.get(i);
            if (b == null) {
                b = lookUp(named.get(i));
                biomes.set(i, b);
            }
            return b;
        }

        private static Biome lookUp(String name) {
            ClientLevel level = Minecraft.getInstance().level;
            Identifier id = Identifier.tryParse(name);
            if (level == null || id == null) {
                return fallback();
            }
            Biome b = level.registryAccess().lookupOrThrow(Registries.BIOME).getValue(id);
            return b != null ? b : fallback();
        }

        private static Biome fallback() {
            ClientLevel level = Minecraft.getInstance().level;
            // Null when no level is loaded.
            return level == null ? null
                    : level.registryAccess().lookupOrThrow(Registries.BIOME).getValue(Biomes.PLAINS);
        }
    }

    /**
     * The chunks the server reports changed, kept on this side across sessions, so only new or restamped
     * ones are asked for again.
     */
    static final class RemoteEdits implements EditedSource.Edits {

        private static final int MAGIC = 0x53464545; // "SFEE"
        private static final int VERSION = 1;

        private final Path file;
        private final ConcurrentHashMap<Long, EditedColumns.Edit> edits = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<Long, Integer> stamps = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<Long, byte[]> packed = new ConcurrentHashMap<>();
        private final ConcurrentLinkedQueue<Long> changed = new ConcurrentLinkedQueue<>();
        private volatile boolean dirty;

        RemoteEdits(Path file) {
            this.file = file;
            load();
        }

        @Override
        public boolean isEmpty() {
            return edits.isEmpty();
        }

        @Override
        public EditedColumns.Edit get(int cx, int cz) {
            return edits.get(ChunkPos.pack(cx, cz));
        }

        @Override
        public Long changed() {
            return changed.poll();
        }

        /** The server's complete list of changed chunks and their stamps. */
        void index(long[] keys, int[] stampsNow) {
            Set<Long> now = new HashSet<>();
            List<Long> wanted = new ArrayList<>();
            for (int i = 0; i < keys.length; i++) {
                now.add(keys[i]);
                Integer had = stamps.get(keys[i]);
                // Asked for again only when the chunk is new here or its stamp differs.
                if (had == null || had != stampsNow[i]) {
                    wanted.add(keys[i]);
                }
            }
            // what the server no longer lists is dropped
            for (Long k : new ArrayList<>(edits.keySet())) {
                if (!now.contains(k)) {
                    // remove() also queues the chunk so it is redrawn without the change.
                    remove(k);
                }
            }
            // The nearest to the player first.
            LocalPlayer player = Minecraft.getInstance().player;
            // Block to chunk coordinates. With no player, nearness is measured from chunk 0, 0.
            int px = player == null ? 0 : player.getBlockX() >> 4;
            int pz = player == null ? 0 : player.getBlockZ() >> 4;
            wanted.sort(Comparator.comparingLong(k -> {
                long dx = ChunkPos.getX(k) - px;
                long dz = ChunkPos.getZ(k) - pz;
                // Squared in long, so far-apart chunks can't overflow int.
                return dx * dx + dz * dz;
            }));
            // Asked for in parts of at most 3000 chunks each.
            for (int from = 0; from < wanted.size(); from += FarPayloads.AskEdits.MOST) {
                // For example, 7000 wanted chunks go out as 3000, 3000 and 1000.
                List<Long> part = wanted.subList(from, Math.min(wanted.size(), from + FarPayloads.AskEdits.MOST));
                FarPlatform.get().toServer(new FarPayloads.AskEdits(part.stream().mapToLong(Long::longValue).toArray()));
            }
            LOGGER.info("Far view: the server keeps {} changed chunks; {} kept from before, {} asked for",
                    keys.length, keys.length - wanted.size(), wanted.size());
        }

        /** A changed chunk sent by the server: drawn with from now on, and kept. Empty data removes it. */
        void put(long key, int stamp, byte[] data) {
            // An empty reply means the server no longer has a change for this chunk.
            if (data.length == 0) {
                remove(key);
                return;
            }
            try {
                FarColumns c = TileCodec.columns(data);
                edits.put(key, new EditedColumns.Edit(c.columns(), c.runs()));
                stamps.put(key, stamp);
                packed.put(key, data);
                // Queued so the far view redraws it; changed() hands these out one at a time, and
                // null when none is left.
                changed.add(key);
                dirty = true;
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Far view: a changed chunk from the server couldn't be read", e);
            }
        }

        private void remove(long key) {
            if (edits.remove(key) != null) {
                changed.add(key); // so the far view redraws it without the change
            }
            stamps.remove(key);
            packed.remove(key);
            dirty = true;
        }

        void clear() {
            for (Long k : new ArrayList<>(edits.keySet())) {
                remove(k);
            }
        }

        private void load() {
            if (!Files.isRegularFile(file)) {
                return;
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                // A file of another format or version is ignored and everything starts empty.
                if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                    return; // another format: start empty
                }
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    long key = in.readLong();
                    int stamp = in.readInt();
                    // If reading fails partway, the entries read so far stay loaded.
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    FarColumns c = TileCodec.columns(data);
                    edits.put(key, new EditedColumns.Edit(c.columns(), c.runs()));
                    stamps.put(key, stamp);
                    packed.put(key, data);
                }
                // Not dirty: the file already holds this.
            } catch (IOException | RuntimeException e) {
                // What is missing is asked for again when the server's list arrives.
                LOGGER.warn("Far view: couldn't read {}", file, e);
            }
        }

        void save() {
            if (!dirty) {
                return;
            }
            // The whole file is rewritten. dirty is cleared only after every entry is written, so
            // a failed write is tried again on the next save.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                // Snapshot first, so the count written matches the entries that follow.
                List<Map.Entry<Long, byte[]>> all = new ArrayList<>(packed.entrySet());
                out.writeInt(all.size());
                for (Map.Entry<Long, byte[]> e : all) {
                    out.writeLong(e.getKey());
                    // A chunk without a stamp is written with 0.
                    out.writeInt(stamps.getOrDefault(e.getKey(), 0));
                    out.writeInt(e.getValue().length);
                    out.write(e.getValue());
                }
                dirty = false;
            } catch (IOException e) {
                LOGGER.warn("Far view: couldn't keep {}", file, e);
            }
        }
    }
}
