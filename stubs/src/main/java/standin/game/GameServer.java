// Part of the stand-in game: the server (integrated or dedicated) with its overworld and players.
package standin.game;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server with one overworld, made from the stand-in generator. It ticks 20 times a second on its
 * own thread, keeps the chunks within view of its players loaded (generating them), unloads the
 * rest, and fires the loader's server events.
 */
public final class GameServer {
    static final Logger LOG = LoggerFactory.getLogger("server");
    /** One connected player: where they stand and how far they see, in chunks. */
    public static final class Seat {
        public final ServerPlayer player;
        public final ServerGamePacketListenerImpl handler;
        public volatile double x, y, z;
        public volatile int view;

        Seat(ServerPlayer player, int view) {
            this.player = player;
            this.handler = new ServerGamePacketListenerImpl(player);
            this.view = view;
        }
    }

    public final MinecraftServer server;
    public final ServerLevel overworld;
    public final NoiseBasedChunkGenerator generator;
    public final Map<UUID, Seat> seats = new ConcurrentHashMap<>();
    /** Chunks the server holds, by packed position. */
    public final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    /** Tasks the server runs after its tick's own work (the game's, not the mods'). */
    private final List<Runnable> tickers = new CopyOnWriteArrayList<>();
    private final BiFunction<Level, ChunkPos, LevelChunk> maker;
    private final ChunkStore store;
    private volatile boolean running;
    /** Set by the client while a screen that pauses the game is open: tasks still run, ticks do not. */
    public volatile boolean paused;
    private Thread thread;
    private long ticks;

    public GameServer(MinecraftServerFactory factory, Path worldDir, long seed) {
        server = factory.make(worldDir);
        generator = NoiseBasedChunkGenerator.overworld(seed);
        RandomState random = generator.randomState();
        RegistryAccess access = new RegistryAccess(BuiltInRegistries.BLOCK, BuiltInRegistries.FLUID,
                generator.getBiomeSource().registry(), new Registry<>(Registries.STRUCTURE));
        ServerChunkCache cache = new ServerChunkCache(new ChunkMap(server.getWorldPath(LevelResource.ROOT).resolve("region")),
                generator, random);
        overworld = new ServerLevel(server, Level.OVERWORLD, access, generator.getMinY(), generator.getGenDepth(),
                generator.getSeaLevel(), cache, seed, new ServerLevel.RespawnData(BlockPos.ZERO));
        server.addLevel(overworld);
        store = new ChunkStore(overworld, server.getWorldPath(LevelResource.ROOT).resolve("region"));
        // A chunk saved before is read back; the others are generated.
        maker = (level, pos) -> { LevelChunk c = store.load(pos); return c != null ? c : generator.makeChunk(level, pos); };
        int y = generator.getBaseHeight(0, 0, Heightmap.Types.WORLD_SURFACE, overworld, random);
        overworld.setRespawnData(new ServerLevel.RespawnData(new BlockPos(0, y, 0)));
    }

    /** How the server object is made: an integrated one for the client, a dedicated one otherwise. */
    @FunctionalInterface
    public interface MinecraftServerFactory {
        MinecraftServer make(Path worldDir);
    }

    public void addTicker(Runnable r) {
        tickers.add(r);
    }

    /** Starts the server thread; the started event fires on it before the first tick. */
    public void start(String name) {
        running = true;
        thread = new Thread(() -> {
            ModLoader.get().serverStarted(server);
            LOG.info("server: started {}", name);
            long next = System.nanoTime();
            while (running) {
                tick();
                next += 50_000_000L;
                long sleep = next - System.nanoTime();
                if (sleep > 0) sleepNanos(sleep); else next = System.nanoTime();
            }
        }, "Server thread");
        thread.start();
    }

    static void sleepNanos(long nanos) {
        try {
            Thread.sleep(nanos / 1_000_000L, (int) (nanos % 1_000_000L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void tick() {
        if (paused) {
            server.runAllTasks();
            return;
        }
        ticks++;
        ModLoader.get().serverTickStart(server);
        server.runAllTasks();
        loadAndUnload();
        for (LevelChunk c : chunks.values()) c.setInhabitedTime(c.getInhabitedTime() + 1);
        for (Runnable r : tickers) r.run();
        ModLoader.get().serverTick(server);
    }

    /** Hears of each block the server changes (server thread): its players' connections send it on. */
    public final List<BiConsumer<BlockPos, BlockState>> blockChanged = new CopyOnWriteArrayList<>();

    public long ticks() {
        return ticks;
    }

    /** Loads the chunks in view of each player, nearest first within a time budget, and unloads the rest. */
    private void loadAndUnload() {
        long until = System.nanoTime() + 30_000_000L;
        for (Seat s : seats.values()) {
            int cx = Math.floorDiv((int) Math.floor(s.x), 16), cz = Math.floorDiv((int) Math.floor(s.z), 16);
            for (int r = 0; r <= s.view && System.nanoTime() < until; r++) {
                for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    long k = ChunkPos.pack(cx + dx, cz + dz);
                    if (!chunks.containsKey(k)) chunks.put(k, maker.apply(overworld, new ChunkPos(cx + dx, cz + dz)));
                }
            }
        }
        for (Long k : chunks.keySet()) {
            boolean wanted = false;
            for (Seat s : seats.values()) {
                int cx = Math.floorDiv((int) Math.floor(s.x), 16), cz = Math.floorDiv((int) Math.floor(s.z), 16);
                wanted |= Math.max(Math.abs(ChunkPos.getX(k) - cx), Math.abs(ChunkPos.getZ(k) - cz)) <= s.view + 1;
            }
            if (!wanted) {
                LevelChunk c = chunks.remove(k);
                ModLoader.get().chunkUnload(overworld, c);
                store.save(c);
            }
        }
    }

    /** A player joins at the world's spawn. */
    public Seat join(String name, int view) {
        ServerPlayer player = new ServerPlayer(new NameAndId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
        Seat seat = new Seat(player, view);
        BlockPos spawn = overworld.getRespawnData().pos();
        seat.x = spawn.getX() + 0.5;
        seat.y = spawn.getY();
        seat.z = spawn.getZ() + 0.5;
        seats.put(player.getUUID(), seat);
        LOG.info("server: {} joined", name);
        return seat;
    }

    /** A player leaves; the loader's disconnect event fires on the server thread. */
    public void leave(Seat seat) {
        server.execute(() -> {
            seats.remove(seat.player.getUUID(), seat);
            ModLoader.get().playerLeft(seat.handler, server);
            LOG.info("server: {} left", seat.player.getName().getString());
        });
    }

    /** Saves every chunk held to the region files (on the server thread). */
    public String save() {
        for (LevelChunk c : chunks.values()) store.save(c);
        return "saved " + chunks.size() + " chunks";
    }

    /** Puts a block in a loaded chunk (on the server thread); clients in this JVM share the chunk. */
    public String setBlock(int x, int y, int z, String name) {
        Identifier id = Identifier.tryParse(name);
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
        if (block == null) return "no such block: " + name;
        LevelChunk c = chunks.get(ChunkPos.pack(x >> 4, z >> 4));
        if (c == null) return "that position is not loaded";
        BlockState old = c.setBlockState(new BlockPos(x, y, z), block.defaultBlockState());
        if (old != null) for (BiConsumer<BlockPos, BlockState> l : blockChanged) l.accept(new BlockPos(x, y, z), block.defaultBlockState());
        return old == null ? "that position is out of the world"
                : "set " + x + " " + y + " " + z + " to " + id + " (was " + BuiltInRegistries.BLOCK.getKey(old.getBlock()) + ")";
    }

    /** Runs a command's work on the server thread and gives back its answer. */
    public String onThread(Callable<String> work) throws Exception {
        if (!running) return "the server is not running";
        CompletableFuture<String> answer = new CompletableFuture<>();
        server.execute(() -> {
            try {
                answer.complete(work.call());
            } catch (Exception e) {
                answer.completeExceptionally(e);
            }
        });
        return answer.get(30, TimeUnit.SECONDS);
    }

    /** Stops the server: the stopping event, then the thread ends. */
    public void stop() {
        if (!running) return;
        server.execute(() -> {
            ModLoader.get().serverStopping(server);
            save();
            running = false;
        });
        try {
            thread.join(30_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        LOG.info("server: stopped");
    }
}
