package net.cyrivio.farview;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.LevelResource;
import net.cyrivio.farview.api.FarColumns;
import net.cyrivio.farview.api.FarSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the chunks players have changed since the world generated, from the chunk files
 * themselves: a background scan reads the world's region files, nearest the player's
 * first position first, and looks only at chunks that were inhabited a while or hold a
 * surface structure.
 *
 * Chunks are also looked at as they unload (CHUNK_UNLOAD), from their sections, off the
 * server thread.
 */
final class EditedChunks implements EditedSource.Edits {
    private static final Logger LOGGER = LoggerFactory.getLogger("sprezfarview");
    /**
     * This is in ticks. At 20 ticks per second, 3600 means three minutes inhabited.
     */
    private static final long INHABITED = Long.getLong("sprezfarview.editedTicks", 3600L);
    private static final int MOST = 8192;
    private static final int MAGIC = 0x53465645; // "SFVE"

    private static final int VERSION = 1;
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    private static final boolean DEBUG = Boolean.getBoolean("sprezfarview.debugEdits");
    private final AtomicLong unloads = new AtomicLong();
    private final AtomicLong lookedAt = new AtomicLong();

    private static volatile EditedChunks current;

    final ServerLevel level;
    private final Path file;
    private final Path regions;
    private final ConcurrentHashMap<Long, EditedColumns.Edit> edits = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Long> changed = new ConcurrentLinkedQueue<>();
    private volatile boolean local;
    private final List<LongConsumer> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService worker = thread("Far view edits");
    private final ExecutorService scanner = thread("Far view edits scan");
    private volatile EditedSource source;
    private volatile boolean closed;
    private final int centerX, centerZ;

    private static ExecutorService thread(String name) {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            // Daemon threads don't keep the JVM running on exit.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    private EditedChunks(ServerLevel level, int centerX, int centerZ) {
        this.level = level;
        this.centerX = centerX;
        this.centerZ = centerZ;
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        this.file = root.resolve("sprezfarview").resolve("edited.dat");
        Identifier id = level.dimension().identifier();
        // Other dimensions keep their regions under dimensions/<namespace>/<path>. When that
        // folder is absent, the root region folder is used.
        Path dimension = root.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath()).resolve("region");
        this.regions = Files.isDirectory(dimension) ? dimension : root.resolve("region");
    }

    /** Hooked once: unloading chunks become what to look at, and a stopping server closes the list. */
    static void register() {
        FarEvents.CHUNK_UNLOAD.add((level, chunk) -> {
            EditedChunks e = current;
            // Unloads from other worlds are ignored.
            if (e != null && e.level == level) {
                e.unloaded(chunk);
            }
        });
        FarEvents.SERVER_STOPPING.add(server -> closeCurrent());
    }

    /**
     * Wraps the generated source so players' changes show over it; one list per world,
     * started with a scan of its region files. Returns the inner source unchanged when
     * there is none or edits are turned off.
     */
    static FarSource open(ServerLevel w, FarSource inner, int centerX, int centerZ, boolean local) {
        if (inner == null || Boolean.getBoolean("sprezfarview.noEdits")) {
            return inner;
        }
        EditedChunks e = current;
        // For the same world only the source is replaced. The held edits are kept and no new scan
        // starts.
        if (e != null && e.level == w) {
            e.source = new EditedSource(inner, e);
        } else {
            // A different world closes the previous list first, which also saves it.
            closeCurrent();
            e = new EditedChunks(w, centerX, centerZ);
            e.source = new EditedSource(inner, e);
            current = e;
            EditedChunks started = e;
            e.scanner.execute(() -> {
                try {
                    started.scan();
                } catch (RuntimeException x) {
                    LOGGER.warn("Far view: couldn't look over the world for chunks players changed", x);
                }
            });
        }
        // This is OR'd, so once any caller asks for local it stays on for this world.
        e.local |= local;
        return e.source;
    }

    static EditedChunks current() {
        return current;
    }

    /** Asks to hear of a changed chunk's key from now on, no states involved. */
    void listen(LongConsumer listener) {
        listeners.add(listener);
    }

    void unlisten(LongConsumer listener) {
        listeners.remove(listener);
    }

    /** Every changed chunk's key at this moment. */
    Set<Long> keys() {
        // This returns a copy, so later changes to the edits don't show in it.
        return new HashSet<>(edits.keySet());
    }

    EditedSource source() {
        return source;
    }

    /** Takes this world's list down: stop its threads and write what there is. */
    private static synchronized void closeCurrent() {
        EditedChunks e = current;
        current = null;
        if (e != null) {
            e.closed = true;
            e.worker.shutdownNow();
            e.scanner.shutdownNow();
            // This runs after the threads are told to stop. Unless a scan has completed, nothing
            // is written.
            e.save();
        }
    }

    @Override
    public Long changed() {
        // Returns null when no change is queued.
        return changed.poll();
    }

    @Override
    public boolean isEmpty() {
        return edits.isEmpty();
    }

    @Override
    public EditedColumns.Edit get(int cx, int cz) {
        return edits.get(ChunkPos.pack(cx, cz));
    }

    EditedColumns.Edit get(long key) {
        return edits.get(key);
    }

    private void tell(long key) {
        // The polled queue only fills when some caller opened this as local. Listeners are told
        // either way.
        if (local) {
            changed.add(key);
        }
        for (LongConsumer l : listeners) {
            try {
                l.accept(key);
            } catch (RuntimeException e) {
                LOGGER.warn("Far view: telling of a changed chunk failed", e);
            }
        }
    }

    /**
     * A chunk is leaving memory: if it was inhabited long enough or holds a surface
     * structure, take its sections' block states now and look at them on the worker.
     */
    private void unloaded(LevelChunk chunk) {
        // With debugging on, a summary is logged every 200 unloads.
        if (DEBUG && unloads.incrementAndGet() % 200 == 0) {
            LOGGER.info("Far view: {} chunks unloaded, {} looked at; this one inhabited {} ticks",
                    unloads.get(), lookedAt.get(), chunk.getInhabitedTime());
        }
        // Chunks below the inhabited-time threshold count only if a surface structure starts in or
        // references them.
        if (closed || (chunk.getInhabitedTime() < INHABITED && !surfaceStructure(chunk))) {
            return;
        }
        LevelChunkSection[] sections = chunk.getSections();
        PalettedContainer<BlockState>[] copy = new PalettedContainer[sections.length];
        for (int s = 0; s < sections.length; s++) {
            // Missing and all-air sections stay null in the array.
            if (sections[s] != null && !sections[s].hasOnlyAir()) {
                copy[s] = sections[s].getStates();
            }
        }
        EditedColumns.Blocks16 blocks = new EditedColumns.Blocks16(copy, level.getMinY());
        long key = ChunkPos.pack(chunk.getPos().x(), chunk.getPos().z());
        try {
            worker.execute(() -> look(key, blocks));
        } catch (RejectedExecutionException e) {
        }
    }

    /**
     * Whether a surface structure starts in or references this loaded chunk.
     */
    private static boolean surfaceStructure(LevelChunk chunk) {
        for (Map.Entry<Structure, LongSet> e : chunk.getAllReferences().entrySet()) {
            if (!e.getValue().isEmpty() && e.getKey().step() == GenerationStep.Decoration.SURFACE_STRUCTURES) {
                return true;
            }
        }
        for (Map.Entry<Structure, StructureStart> e : chunk.getAllStarts().entrySet()) {
            if (e.getValue().isValid() && e.getKey().step() == GenerationStep.Decoration.SURFACE_STRUCTURES) {
                return true;
            }
        }
        return false;
    }

    /** The same, read off a saved chunk's structures; starts marked INVALID don't count. */
    private boolean surfaceStructures(CompoundTag structures) {
        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (String part : new String[] { "References", "starts" }) {
            CompoundTag t = structures.getCompoundOrEmpty(part);
            for (String id : t.keySet()) {
                Identifier rid = Identifier.tryParse(id);
                Structure s = rid == null ? null : registry.getValue(rid);
                if (s != null && s.step() == GenerationStep.Decoration.SURFACE_STRUCTURES
                        && (!part.equals("starts") || !t.getCompoundOrEmpty(id).getStringOr("id", "").equals("INVALID"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holds a chunk against what the source would generate there, and adds, updates or
     * drops its edit. A source that is not vanilla is compared exactly, trees included;
     * against vanilla only built, unnatural blocks count.
     */
    private void look(long key, EditedColumns.Blocks16 blocks) {
        EditedSource s = source;
        // A closed list ignores looks still queued on the worker.
        if (s == null || closed) {
            return;
        }
        int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
        try {
            // The chunk's block origin is passed, for example cx=-2 gives x=-32.
            FarColumns gen = s.inner.lod(cx * 16, cz * 16, 16, 1);
            EditedColumns.Edit e = EditedColumns.convert(blocks, gen, s::id);
            boolean exactTrees = !(s.inner instanceof VanillaSource);
            boolean differs = exactTrees
                    ? EditedColumns.differs(e, gen, true, s::tree, s::solid)
                    : EditedColumns.built(e, gen, s::tree, s::solid, s::natural);
            lookedAt.incrementAndGet();
            if (DEBUG && differs) {
                LOGGER.info("Far view: chunk {}, {} changed:{}", cx, cz,
                        exactTrees
                                ? EditedColumns.explain(e, gen, true, s::tree, s::solid, blocks)
                                : EditedColumns.unnatural(e, s::tree, s::solid, s::natural, s::state));
            }
            if (differs) {
                // Once MOST edits are held, new chunks are dropped. Chunks already held still get
                // updated.
                if (edits.size() < MOST || edits.containsKey(key)) {
                    edits.put(key, e);
                    tell(key);
                }
            } else if (edits.remove(key) != null) {
                tell(key);
            }
        } catch (IllegalStateException e) {
            // the source couldn't answer; skipped
        }
    }

    /**
     * Reads the region files' headers and looks at the chunks known from last time or
     * saved since the last scan, nearest the first position first. Chunks not known
     * before are first checked by a partial read for being full and inhabited long
     * enough or holding a surface structure. A chunk that fails to read is skipped.
     */
    private void scan() {
        // This is taken before any file is read and in seconds, like the region timestamps. Chunks
        // saved while the scan runs are then newer than it and are picked up next time.
        long started = System.currentTimeMillis() / 1000;
        long t0 = System.nanoTime();
        Set<Long> known = new HashSet<>();
        long last = load(known);
        // {order, key, known before}
        List<long[]> wanted = new ArrayList<>();
        // With no region directory there is nothing to read, but the scan still counts as
        // complete.
        if (!Files.isDirectory(regions)) {
            save(started);
            return;
        }
        try (DirectoryStream<Path> list = Files.newDirectoryStream(regions, "r.*.mca")) {
            ByteBuffer header = ByteBuffer.allocate(2 * 4096);
            for (Path p : list) {
                Matcher m = REGION.matcher(p.getFileName().toString());
                if (!m.matches()) {
                    continue;
                }
                int rx = Integer.parseInt(m.group(1)), rz = Integer.parseInt(m.group(2));
                header.clear();
                try (FileChannel ch = FileChannel.open(p, StandardOpenOption.READ)) {
                    // A single read may return fewer bytes than asked for, so this loops until the
                    // 8 KiB header is full or the file ends.
                    while (header.hasRemaining() && ch.read(header) > 0) {
                    }
                }
                // A file shorter than both tables, such as a freshly created empty region, is
                // skipped.
                if (header.position() < 2 * 4096) {
                    continue;
                }
                for (int i = 0; i < 1024; i++) {
                    if (header.getInt(4 * i) == 0) {
                        continue;
                    }
                    // Header slot i holds x offset i & 31 and z offset i >> 5 within the 32x32
                    // region. For example, i=33 in region rx=-1 gives cx = -32 + 1 = -31.
                    int cx = rx * 32 + (i & 31), cz = rz * 32 + (i >> 5);
                    long key = ChunkPos.pack(cx, cz);
                    // Region headers are read as two 4096-byte tables of 1024 big-endian ints. A
                    // chunk is revisited if it was known last time, or if its save timestamp
                    // (unsigned seconds, hence the mask) is no more than 60 s before the last
                    // completed scan. That slack picks up chunks written around the moment the
                    // last scan started.
                    if (known.contains(key) || (header.getInt(4096 + 4 * i) & 0xFFFFFFFFL) >= last - 60) {
                        long dx = cx - centerX, dz = cz - centerZ;
                        boolean knownBefore = known.contains(key);
                        // ones not known before sort after, nearest first within each
                        wanted.add(new long[] { (knownBefore ? 0 : 1L << 40) + dx * dx + dz * dz, key, knownBefore ? 1 : 0 });
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Far view: couldn't look over the world's region files in {}", regions, e);
            // Returning without saving leaves scanned at -1, so a later close doesn't overwrite
            // the file from the previous run.
            return;
        }
        wanted.sort((a, b) -> Long.compare(a[0], b[0]));
        Codec<PalettedContainer<BlockState>> codec = level.palettedContainerFactory().blockStatesContainerCodec();
        int looked = 0;
        for (long[] w : wanted) {
            // Stopping here also skips save(started). The scan isn't marked complete, and these
            // chunks are looked at again next time.
            if (closed) {
                return;
            }
            try {
                ChunkPos pos = new ChunkPos(ChunkPos.getX(w[1]), ChunkPos.getZ(w[1]));
                if (w[2] == 0) {
                    // Read only the few fields needed first, so chunks that don't
                    // qualify aren't read whole.
                    CollectFields fields = new CollectFields(
                            new FieldSelector(LongTag.TYPE, "InhabitedTime"),
                            new FieldSelector(StringTag.TYPE, "Status"),
                            new FieldSelector(CompoundTag.TYPE, "structures"));
                    level.getChunkSource().chunkMap.chunkScanner().scanChunk(pos, fields).join();
                    // This partial read keeps chunks that are not yet full, briefly inhabited and
                    // structure-free from being read whole. A missing or non-compound result is
                    // skipped too.
                    if (!(fields.getResult() instanceof CompoundTag few)
                            || (few.getLongOr("InhabitedTime", 0L) < INHABITED
                                    && !surfaceStructures(few.getCompoundOrEmpty("structures")))
                            || !few.getStringOr("Status", "").equals("minecraft:full")) {
                        continue;
                    }
                }
                // The scanner thread blocks on each read, so chunks are read one after another.
                Optional<CompoundTag> tag = level.getChunkSource().chunkMap.read(pos).join();
                if (tag.isEmpty()) {
                    continue;
                }
                CompoundTag c = tag.get();
                if (!c.getStringOr("Status", "").equals("minecraft:full")) {
                    continue;
                }
                // The same rule is applied to the full tag for chunks not known before; keys known
                // before are looked at again whatever their inhabited time, so what was built or
                // taken away since is picked up.
                if (w[2] == 0 && c.getLongOr("InhabitedTime", 0L) < INHABITED
                        && !surfaceStructures(c.getCompoundOrEmpty("structures"))) {
                    continue;
                }
                EditedColumns.Blocks16 blocks = decode(c, codec);
                if (blocks != null) {
                    look(w[1], blocks); // synchronous: one at a time
                    looked++;
                }
            } catch (RuntimeException e) {
                // a chunk that fails to read is skipped
            }
        }
        save(started);
        LOGGER.info("Far view: {} chunks players changed ({} looked at of {} saved since last, in {} s)", edits.size(),
                looked, wanted.size(), String.format("%.1f", (System.nanoTime() - t0) / 1e9));
    }

    @SuppressWarnings("unchecked")
    private EditedColumns.Blocks16 decode(CompoundTag chunk, Codec<PalettedContainer<BlockState>> codec) {
        int min = level.getMinSectionY(), count = level.getSectionsCount();
        PalettedContainer<BlockState>[] sections = new PalettedContainer[count];
        ListTag list = chunk.getListOrEmpty("sections");
        for (int i = 0; i < list.size(); i++) {
            Optional<CompoundTag> section = list.getCompound(i);
            if (section.isEmpty()) {
                continue;
            }
            // Section Y is stored as a byte and turned into an array index. With a lowest section
            // of -4, Y=-4 lands at index 0. Sections outside the level's range are ignored.
            int s = section.get().getByteOr("Y", (byte) 0) - min;
            if (s < 0 || s >= count) {
                continue;
            }
            Optional<CompoundTag> states = section.get().getCompound("block_states");
            if (states.isPresent()) {
                // A section that fails to parse is left null, the same as an absent one.
                sections[s] = codec.parse(NbtOps.INSTANCE, states.get()).result().orElse(null);
            }
        }
        return new EditedColumns.Blocks16(sections, level.getMinY());
    }

    /** Reads the saved keys back, returning when the last completed scan was. */
    private long load(Set<Long> known) {
        if (!Files.isRegularFile(file)) {
            return 0;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            // A wrong magic or version is treated like no file: last becomes 0, so every chunk in
            // the headers is a candidate.
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                return 0;
            }
            long last = in.readLong();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                known.add(in.readLong());
            }
            return last;
        } catch (IOException e) {
            LOGGER.warn("Far view: couldn't read {}", file, e);
            return 0;
        }
    }

    /**
     * This stays -1 until a scan completes, and save() writes nothing while it does.
     */
    private long scanned = -1;

    private void save(long started) {
        scanned = started;
        save();
    }

    private synchronized void save() {
        if (scanned < 0) {
            return; // the region scan hasn't finished — writing now would mark none read
        }
        try {
            Files.createDirectories(file.getParent());
            // Opening this way truncates the old file.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeLong(scanned);
                // Keys are copied first so the count written matches the keys that follow, even
                // while edits change.
                ArrayList<Long> keys = new ArrayList<>(edits.keySet());
                out.writeInt(keys.size());
                for (long k : keys) {
                    out.writeLong(k);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Far view: couldn't keep {}", file, e);
        }
    }

}
