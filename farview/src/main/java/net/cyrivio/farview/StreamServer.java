package net.cyrivio.farview;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;
import java.util.zip.CRC32;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.cyrivio.farview.api.FarColumns;
import net.cyrivio.farview.api.FarSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams the far land to the players who ask for it.
 * <p>
 * Packed tiles are kept, in memory and on the disk, from one session to the next and from one
 * player to the next, so a tile is sampled once, until the world's fingerprint changes.
 * </p>
 */
final class StreamServer {

	private static final Logger LOGGER = LoggerFactory.getLogger("sprezfarview");

	/** The version of the wire format: the player and the server must agree on it. */
	private static final int FORMAT = 1;

	/**
	 * Each player may have at most this many tiles asked and not yet answered: beyond that, his
	 * asks are answered empty.
	 */
	private static final int MOST_ASKED = 2048;

	private static volatile StreamServer current;

	final MinecraftServer server;
	private final ServerLevel level;
	private final StreamSettings settings;
	private final FarSource source;
	/** What the numbers were made from: the edits' source, or the source, if there are no edits */
	private final FarSource numbering;
	private final EditedChunks edits;

	private final StreamPalette.Numbering palette;
	private final TileStore store;
	private final Memory memory;
	private final UUID world;
	/** What this far land was taken from, in words. */
	private final String describe;
	/** Reads tiles off the disk and the edits off the chunks */
	private final ExecutorService readers;
	private final List<Thread> workers = new ArrayList<>();

	/** The players streamed to, by their id. */
	private final Map<UUID, Viewer> viewers = new ConcurrentHashMap<>();

	/** The tiles being made: a tile asked again meanwhile is made once */
	private final ConcurrentHashMap<TileStore.Key, CompletableFuture<byte[]>> making =
			new ConcurrentHashMap<>();

	/** The bytes of every chunk edited, as they are sent, by the chunk's key. */
	private final ConcurrentHashMap<Long, byte[]> editBytes = new ConcurrentHashMap<>();
	private final LongConsumer editListener = this::editChanged;

	/** Every state's number plus one, once seen (0 when not yet): the source need not be asked again. */
	private final AtomicIntegerArray stateNumbers;
	private final ConcurrentHashMap<Integer, Integer> biomeNumbers = new ConcurrentHashMap<>();

	// Server thread, readers and workers
	private final Object jobsLock = new Object();
	private int turn;
	/** Set when the server stops: the workers then leave. */
	private volatile boolean closed;

	private final Stats stats = new Stats();
	private final AtomicLong seq = new AtomicLong();
	private long lastReport = System.nanoTime();
	private long reportedSent;

	private StreamServer(MinecraftServer server, ServerLevel level, FarSources.Found found, StreamSettings settings)
			throws IOException {
		this.server = server;
		this.level = level;
		this.settings = settings;
		this.source = found.source();

		var spawn = level.getRespawnData().pos();
		// Block coordinates to chunk coordinates: x = 100 gives chunk 6.
		var wrapped = EditedChunks.open(level, source, spawn.getX() >> 4, spawn.getZ() >> 4, false);
		edits = wrapped instanceof EditedSource && EditedChunks.current() != null
				? EditedChunks.current() : null;
		this.numbering = edits != null ? edits.source() : source;
		// At least one slot, even for a source with no states.
		this.stateNumbers = new AtomicIntegerArray(Math.max(1, numbering.stateCount()));
		this.describe = source.describe();

		var dir = server.getWorldPath(LevelResource.ROOT).resolve("sprezfarview").resolve("stream");
		Files.createDirectories(dir);
		// Runs before the palette and store are opened, since it may delete their files.
		this.world = identify(dir, fingerprint(found));
		this.palette = new StreamPalette.Numbering(dir.resolve("palette.txt"));
		this.store = new TileStore(dir.resolve("tiles.dat"),
				(long) settings.diskMegabytes << 20);
		this.memory = new Memory((long) settings.memoryMegabytes << 20);

		this.readers = Executors.newFixedThreadPool(2, r -> thread(r, "Far view stream reader"));

		for (int i = 0; i < settings.threadCount(); i++) {
			var t = thread(this::work, "Far view stream");
			workers.add(t);
			t.start();
		}

		if (edits != null) edits.listen(editListener);
		LOGGER.info("Far view: streaming the far land of {} to players ({} threads, at most {} bytes a second each; {} tiles kept, {} MB)",
				describe, workers.size(), settings.bytesPerSecond > 0 ? settings.bytesPerSecond : "any",
				store.count(), store.size() >> 20);
	}

	// ===== Setup =====

	private static Thread thread(Runnable work, String name) {
		var t = new Thread(work, name);
		t.setDaemon(true);
		// Daemon, so they never keep the JVM alive, and at low priority.
		t.setPriority(2);
		return t;
	}

	/** What this run's tiles were taken from: if it changes, they are thrown away. */
	private String fingerprint(FarSources.Found found) {
		var b = new StringBuilder();
		b.append("format=").append(FORMAT);
		b.append(";farview=").append(version("sprezfarview"));
		b.append(";minecraft=").append(version("minecraft"));
		b.append(";source=").append(found.source().describe());
		b.append(";mod=").append(found.mod()).append('@').append(version(found.mod()));
		b.append(";seed=").append(level.getSeed());
		return b.toString();
	}

	private static String version(String mod) {
		return FarPlatform.get().version(mod);
	}

	/**
	 * The id of this world's far land: kept, so long as its fingerprint is not changed, and
	 * made again, with the kept tiles and palette thrown away, when it is.
	 */
	private static UUID identify(Path dir, String fingerprint) throws IOException {
		var file = dir.resolve("world.properties");
		var p = new Properties();
		if (Files.isRegularFile(file)) {
			try (var r = Files.newBufferedReader(file)) {
				p.load(r);
			}
		}
		var id = p.getProperty("world");
		// A stored id is kept only with an equal fingerprint. An id that does not parse is
		// replaced like a changed one.
		if (id != null && fingerprint.equals(p.getProperty("fingerprint"))) {
			try {
				return UUID.fromString(id);
			} catch (IllegalArgumentException ignored) {
			}
		}

		// Logged only when an id was kept before, not on the first run.
		if (id != null) LOGGER.info("Far view: the world's far land changed ({} from {}): what was kept is thrown away",
				fingerprint, p.getProperty("fingerprint"));
		Files.deleteIfExists(dir.resolve("tiles.dat"));
		Files.deleteIfExists(dir.resolve("palette.txt"));

		var world = UUID.randomUUID();
		p.setProperty("world", world.toString());
		p.setProperty("fingerprint", fingerprint);
		try (var w = Files.newBufferedWriter(file)) {
			p.store(w, "Sprez's Far View: the id of this world's streamed far land, and what it was made from");
		}
		return world;
	}

	// ===== Play =====

	static void register() {
		FarEvents.SERVER_STARTED.add(StreamServer::start);
		FarEvents.SERVER_STOPPING.add(server -> stop());
		FarEvents.SERVER_TICK.add(server -> {
			var s = current;
			// Only the server this instance was made for is ticked.
			if (s != null && s.server == server) s.tick();
		});
		FarEvents.PLAYER_LEAVE.add(player -> {
			var s = current;
			if (s != null) s.viewers.remove(player.getUUID());
		});

		FarPayloads.onServer(FarPayloads.Hi.TYPE, (p, player) -> {
			var s = current;
			if (s != null) s.hi(player, p);
		});
		FarPayloads.onServer(FarPayloads.Join.TYPE, (p, player) -> {
			var s = current;
			if (s != null) s.join(player, p);
		});
		FarPayloads.onServer(FarPayloads.Ask.TYPE, (p, player) -> {
			var s = current;
			if (s != null) s.ask(player, p);
		});
		FarPayloads.onServer(FarPayloads.AskEdits.TYPE, (p, player) -> {
			var s = current;
			if (s != null) s.askEdits(player, p);
		});
	}

	private static void start(MinecraftServer server) {
		var settings = StreamSettings.read();
		if (!settings.stream) return;

		var overworld = server.overworld();
		var found = overworld == null ? null : FarSources.find(overworld);
		if (found == null) {
			LOGGER.info("Far view: streaming is on, but this world's far land can't be read (no mod offers its generator's ground, nor is it the game's noise)");
			return;
		}

		try {
			current = new StreamServer(server, overworld, found, settings);
		} catch (IOException | RuntimeException e) {
			LOGGER.error("Far view: couldn't start streaming the far land", e);
		}
	}

	private static void stop() {
		var s = current;
		// Cleared before closing, so the handlers stop reaching this instance.
		current = null;
		if (s != null) s.close();
	}

	private void close() {
		closed = true;
		// Wakes workers waiting for jobs so they see closed. Those busy making are interrupted
		// below.
		synchronized (jobsLock) {
			jobsLock.notifyAll();
		}
		// Later execute calls are rejected. ask and askEdits catch that.
		readers.shutdownNow();
		for (var t : workers) t.interrupt();
		if (edits != null) edits.unlisten(editListener);
		report(true);
		store.close();
		palette.close();
	}

	// ===== A watcher =====

	private final class Viewer {
		final ServerPlayer player;
		/** How many of the state and biome names he has been sent: new names go before any tile. */
		int statesSent;
		int biomesSent;

		/** what he asked, waiting for a worker: the best ranked first */
		final PriorityQueue<Job> asks = new PriorityQueue<>();
		/** what must be sent: read by the server thread, written by the readers and workers */
		final PriorityBlockingQueue<Out> out = new PriorityBlockingQueue<>();
		final AtomicInteger asked = new AtomicInteger();
		final AtomicBoolean flushing = new AtomicBoolean();

		double budget;
		long lastNanos = System.nanoTime();
		long bytes;
		long tiles;
		long edits;
		final long since = System.nanoTime();

		Viewer(ServerPlayer player) {
			this.player = player;
		}
	}

	/** A tile asked of the workers, best ranked first */
	private record Job(Viewer viewer, int id, TileStore.Key key, float rank, long seq)
			implements Comparable<Job> {
		@Override
		public int compareTo(Job o) {
			int c = Float.compare(rank, o.rank);
			// Equal ranks go by seq, first queued first.
			return c != 0 ? c : Long.compare(seq, o.seq);
		}
	}

	/** A tile or a chunk change, waiting to be flushed by the server thread */
	private record Out(int id, long key, int stamp, byte[] data, float rank, long seq,
			int states, int biomes, boolean edit) implements Comparable<Out> {
		@Override
		public int compareTo(Out o) {
			int c = Float.compare(rank, o.rank);
			return c != 0 ? c : Long.compare(seq, o.seq);
		}
	}

	// ===== Handshake =====

	/**
	 * A player says which protocol he speaks: one of the same is greeted. The singleplayer host
	 * is not streamed to.
	 */
	private void hi(ServerPlayer p, FarPayloads.Hi hi) {
		if (hi.protocol() != FORMAT) {
			LOGGER.info("Far view: {} speaks protocol {} (the server {}): not streamed to", p.getName().getString(), hi.protocol(), FORMAT);
			return;
		}
		// The singleplayer host is never sent a Hello.
		if (server.isSingleplayerOwner(p.nameAndId())) return;
		FarPlatform.get().toPlayer(p, new FarPayloads.Hello(FORMAT, world, describe));
	}

	/**
	 * A player says which far land he holds: he keeps it if it is this world's and his names
	 * agree with the palette; else he starts from nothing. He is then sent the stamps of the
	 * changed chunks.
	 */
	private void join(ServerPlayer p, FarPayloads.Join j) {
		// He keeps what he has only if he holds no more names than the palette and the hash of
		// that prefix of the palette matches his.
		boolean keep = j.world().equals(world) && j.states() <= palette.stateCount()
				&& j.biomes() <= palette.biomeCount()
				&& palette.hash(j.states(), j.biomes()) == j.hash();

		var v = new Viewer(p);
		// names() reads these counts under the same lock from the server thread.
		synchronized (v) {
			v.statesSent = keep ? j.states() : 0;
			v.biomesSent = keep ? j.biomes() : 0;
		}
		viewers.put(p.getUUID(), v);

		FarPlatform.get().toPlayer(p, new FarPayloads.Welcome(keep));
		LOGGER.info("Far view: streaming to {} ({}; {} names kept)", p.getName().getString(),
				keep ? "it keeps what it was sent" : "from nothing", j.states() + j.biomes());

		// The stamps of the changed chunks, so he can ask for those he holds otherwise
		readers.execute(() -> {
			var keys = edits == null ? List.<Long>of() : new ArrayList<>(edits.keys());
			var k = new long[keys.size()];
			var stamps = new int[keys.size()];
			int n = 0;
			for (long key : keys) {
				var b = editBytes(key);
				// A chunk whose edit is gone by now is left out, and the arrays are trimmed to
				// those kept.
				if (b == null) continue;
				k[n] = key;
				stamps[n] = stamp(b);
				n++;
			}
			var keptKeys = Arrays.copyOf(k, n);
			var keptStamps = Arrays.copyOf(stamps, n);
			server.execute(() -> {
				// Only if he has not left or rejoined meanwhile.
				if (viewers.get(p.getUUID()) == v) FarPlatform.get().toPlayer(p, new FarPayloads.EditIndex(keptKeys, keptStamps));
			});
		});
	}

	/**
	 * A player asks for a tile: one in memory is answered at once; a reader looks for one on the
	 * disk; one not made yet is queued for a worker.
	 */
	private void ask(ServerPlayer p, FarPayloads.Ask a) {
		var v = viewers.get(p.getUUID());
		if (v == null) return;
		if (!valid(a)) {
			// An invalid ask was never counted in asked, so it is queued without freeing a place.
			queue(v, a.id(), new byte[0], a.rank());
			return;
		}
		// Too many asked and not answered: this one is answered empty
		if (v.asked.incrementAndGet() > MOST_ASKED) {
			// Answering also decrements, so a refused ask leaves the count where it was.
			answer(v, a.id(), new byte[0], a.rank());
			return;
		}

		var key = a.key();
		var b = memory.get(key);
		if (b != null) {
			stats.memory.incrementAndGet();
			answer(v, a.id(), b, a.rank());
			return;
		}

		try {
			readers.execute(() -> {
				var d = store.get(key);
				if (d != null) {
					stats.disk.incrementAndGet();
					memory.put(key, d);
					answer(v, a.id(), d, a.rank());
					return;
				}
				synchronized (jobsLock) {
					v.asks.add(new Job(v, a.id(), key, a.rank(), seq.incrementAndGet()));
					jobsLock.notify();
				}
			});
		} catch (RejectedExecutionException e) {
			// The readers are shut down
		}
	}

	/** Whether the numbers a player gives make sense. */
	private static boolean valid(FarPayloads.Ask a) {
		int stride = a.stride();
		// Coordinates are widened to long first, since Math.abs of Integer.MIN_VALUE is still
		// negative. The stride must be a power of two from 1 to 1024.
		return (a.kind() == TileCodec.COLUMNS || a.kind() == TileCodec.TREES)
				&& a.n() >= 1 && a.n() <= 512
				&& stride >= 1 && stride <= 1024 && Integer.bitCount(stride) == 1
				&& Math.abs((long) a.x0()) < 40_000_000L && Math.abs((long) a.z0()) < 40_000_000L
				&& Float.isFinite(a.rank());
	}

	/** Answers an ask, freeing its place among those asked. */
	private void answer(Viewer v, int id, byte[] data, float rank) {
		v.asked.decrementAndGet();
		queue(v, id, data, rank);
	}

	private void queue(Viewer v, int id, byte[] data, float rank) {
		// The palette's counts are taken after the tile was packed, so they cover every name the
		// tile uses.
		v.out.add(new Out(id, 0L, 0, data, rank, seq.incrementAndGet(), palette.stateCount(), palette.biomeCount(), false));
		wake(v);
	}

	// ===== Workers =====

	private void work() {
		while (!closed) {
			Job j;
			synchronized (jobsLock) {
				j = next();
				if (j == null) {
					try {
						jobsLock.wait(1000L);
					} catch (InterruptedException e) {
						return;
					}
					continue;
				}
			}
			// A job whose viewer left, or rejoined as a new Viewer, is dropped.
			if (viewers.get(j.viewer().player.getUUID()) != j.viewer()) continue;

			var mine = new CompletableFuture<byte[]>();
			// Only the first worker for a key makes it; others wait on its future.
			var was = making.putIfAbsent(j.key(), mine);
			if (was != null) {
				// This tile is being made already: it is answered when it is done
				stats.shared.incrementAndGet();
				was.thenAccept(b -> answer(j.viewer(), j.id(), b, j.rank()));
				continue;
			}

			// It may have been made between the reader's miss and this job.
			byte[] b = memory.get(j.key());
			if (b == null) b = store.get(j.key()); // It came, meanwhile
			try {
				if (b == null) b = make(j.key());
			} catch (RuntimeException | LinkageError e) {
				// A tile that can't be sampled is answered empty
				if (closed) return;
				stats.failed.incrementAndGet();
				LOGGER.warn("Far view: couldn't sample the far land's tile {}", j.key(), e);
				b = new byte[0];
			} finally {
				// Removed even on failure, so a later ask for this key is made afresh rather than
				// left waiting.
				making.remove(j.key());
			}

			// Completed after its entry is removed: a job arriving later either finds the future
			// or finds the tile in memory or on the disk.
			mine.complete(b);
			answer(j.viewer(), j.id(), b, j.rank());
		}
	}

	/** Round robin, from viewer to viewer: each gets his turn */
	private Job next() {
		var list = new ArrayList<>(viewers.values());
		for (int k = 0; k < list.size(); k++) {
			// The modulo keeps turn in range after viewers leave. With no viewers, the loop does
			// not run.
			var v = list.get((turn + k) % list.size());
			var j = v.asks.poll();
			if (j != null) {
				// The next turn starts after the viewer served: with 3 viewers, turn 0, and a job
				// found at k = 1, turn becomes 2.
				turn = (turn + k + 1) % list.size();
				return j;
			}
		}
		return null;
	}

	/** Samples a tile of the far land, packs it, and keeps it: in memory and on the disk. */
	private byte[] make(TileStore.Key k) {
		long t0 = System.nanoTime();
		byte[] b;
		long t1;
		if (k.kind() == TileCodec.COLUMNS) {
			var cols = source.lod(k.x0(), k.z0(), k.n(), k.stride());
			t1 = System.nanoTime();
			b = TileCodec.columns(cols, this::stateNumber, this::biomeNumber);
		} else {
			var trees = source.trees(k.x0(), k.z0(), k.n(), k.stride());
			t1 = System.nanoTime();
			b = TileCodec.trees(trees, k.x0(), k.z0(), this::stateNumber);
		}
		long t2 = System.nanoTime();
		store.put(k, b);
		memory.put(k, b);
		stats.made(k, t1 - t0, t2 - t1, b.length);
		return b;
	}

	// ===== Names, and chunks =====

	/** A state's number in the stream's palette */
	private int stateNumber(int i) {
		// Indexes outside the source's states are not cached.
		if (i < 0 || i >= stateNumbers.length()) return palette.state(null);
		int n = stateNumbers.get(i);
		if (n == 0) {
			// Stored as the number plus one, so 0 stays free to mean "not yet seen".
			stateNumbers.set(i, n = palette.state(numbering.state(i)) + 1);
		}
		return n - 1;
	}

	private int biomeNumber(int i) {
		return biomeNumbers.computeIfAbsent(i, k -> {
			var b = numbering.biome(k);
			var id = b == null ? null : level.registryAccess().lookupOrThrow(Registries.BIOME).getKey(b);
			// A biome with no registry key is numbered as "minecraft:plains".
			return palette.biome(id == null ? "minecraft:plains" : id.toString());
		});
	}

	/**
	 * The bytes of a chunk's redraw, as they are sent to a player: the same, to all, and not
	 * made again, once made. {@code null} if the chunk has no edit.
	 */
	private byte[] editBytes(long key) {
		var b = editBytes.get(key);
		if (b == null && edits != null) {
			// Made under the map's hold on the key, so editChanged's remove waits for it and bytes
			// of an older edit never land after.
			b = editBytes.computeIfAbsent(key, k -> {
				var e = edits.get(k);
				return e == null ? null : TileCodec.columns(new FarColumns(e.columns(), e.runs()), this::stateNumber, this::biomeNumber);
			});
		}
		return b;
	}

	/** The stamp of a chunk's redraw: the CRC32 of its bytes. */
	private static int stamp(byte[] b) {
		var c = new CRC32();
		c.update(b);
		// The CRC's 32 bits are kept as an int, which may be negative.
		return (int) c.getValue();
	}

	/** The far land of a chunk has changed: every player is sent its new bytes. */
	private void editChanged(long key) {
		// The cached bytes are dropped first, so they are made again from the present edit. No
		// edit left means empty data and stamp 0.
		editBytes.remove(key);
		var b = editBytes(key);
		var data = b == null ? new byte[0] : b;
		var stamp = b == null ? 0 : stamp(b);
		for (var v : viewers.values()) {
			// Rank -1 puts chunk changes ahead of tiles ranked 0 or more; equal ranks go in the
			// order they were queued.
			v.out.add(new Out(0, key, stamp, data, -1, seq.incrementAndGet(), palette.stateCount(), palette.biomeCount(), true));
			wake(v);
		}
		if (DEBUG) LOGGER.info("Far view: chunk {}, {} changed: sent to {} players", ChunkPos.getX(key), ChunkPos.getZ(key), viewers.size());
	}

	private static final boolean DEBUG = Boolean.getBoolean("sprezfarview.debugEdits");

	/** A player asks for the present bytes of these changed chunks. */
	private void askEdits(ServerPlayer p, FarPayloads.AskEdits a) {
		var v = viewers.get(p.getUUID());
		if (v == null || edits == null) return;
		// Copied, so the reader works on the keys as they were asked.
		var keys = a.keys().clone();
		try {
			readers.execute(() -> {
				for (long key : keys) {
					var b = editBytes(key);
					var data = b == null ? new byte[0] : b;
					v.out.add(new Out(0, key, b == null ? 0 : stamp(b), data, -1, seq.incrementAndGet(), palette.stateCount(), palette.biomeCount(), true));
				}
				wake(v);
			});
		} catch (RejectedExecutionException e) {
			// The readers are shut down
		}
	}

	// ===== Flushing =====

	private void tick() {
		for (var v : viewers.values()) flush(v);
		// Reports at most once a minute.
		if (System.nanoTime() - lastReport > 60_000_000_000L) report(false);
	}

	/** Has the server thread flush this player's waiting bytes, once */
	private void wake(Viewer v) {
		// At most one flush is pending per viewer, however many readers and workers wake him.
		if (v.flushing.compareAndSet(false, true)) {
			server.execute(() -> {
				// Cleared before flushing, so an Out added during this flush schedules another run
				// rather than being left waiting.
				v.flushing.set(false);
				if (viewers.get(v.player.getUUID()) == v) flush(v);
			});
		}
	}

	/** Sends what is waiting, as far as his byte budget allows. */
	private void flush(Viewer v) {
		long now = System.nanoTime();
		double rate = settings.bytesPerSecond;
		if (rate > 0) {
			// Refills his budget by the time passed, capped at a quarter second's worth: at
			// 1,000,000 bytes a second, 0.1 s adds 100,000 bytes and the cap is 250,000.
			v.budget = Math.min(v.budget + rate * (now - v.lastNanos) / 1e9, rate / 4);
		}
		v.lastNanos = now;

		Out o;
		// A message is sent while any budget is left, so one large tile can drive the budget below
		// zero; the debt is paid off by later refills before anything more is sent.
		while ((rate <= 0 || v.budget > 0) && (o = v.out.poll()) != null) {
			names(v, o.states(), o.biomes());
			if (o.edit()) {
				FarPlatform.get().toPlayer(v.player, new FarPayloads.Edit(o.key(), o.stamp(), o.data()));
				v.edits++;
			} else {
				FarPlatform.get().toPlayer(v.player, new FarPayloads.Tile(o.id(), o.data()));
				v.tiles++;
			}
			// Each message is counted as its data plus 16 bytes.
			v.bytes += o.data().length + 16;
			stats.sent.addAndGet(o.data().length + 16);
			if (rate > 0) v.budget -= o.data().length + 16;
		}
	}

	/** Sends him those of the names he has not had: always, before the bytes that use them */
	private void names(Viewer v, int states, int biomes) {
		synchronized (v) {
			// Sends every name from what he has to the palette's present count, which may be more
			// than this Out needs: with 10 states sent, an Out needing 12 and a palette of 15,
			// names 10 to 14 go.
			if (states <= v.statesSent && biomes <= v.biomesSent) return;
			int s = palette.stateCount(), b = palette.biomeCount();
			FarPlatform.get().toPlayer(v.player, new FarPayloads.Palette(v.statesSent, palette.states(v.statesSent, s), v.biomesSent, palette.biomes(v.biomesSent, b)));
			v.statesSent = s;
			v.biomesSent = b;
		}
	}

	// ===== Reporting =====

	private void report(boolean last) {
		lastReport = System.nanoTime();
		var made = stats.describe();
		long sent = stats.sent.get();
		// Nothing new is reported, except at the last report.
		if (made == null && sent == reportedSent && !last) return;
		reportedSent = sent;

		LOGGER.info("Far view: streamed: {}; in all {} tiles sampled ({} s of the samplers' time), from memory {}, disk {}, shared {}, failed {}; {} MB sent; {} tiles kept ({} MB)",
				made == null ? "nothing sampled since" : made,
				stats.madeAll.get(), stats.nanosAll.get() / 1_000_000_000, stats.memory.get(), stats.disk.get(), stats.shared.get(), stats.failed.get(), "%.1f".formatted(stats.sent.get() / 1e6), store.count(), store.size() >> 20);
		for (var v : viewers.values()) {
			LOGGER.info("Far view:   to {}: {} tiles, {} changed chunks, {} MB in {} s", v.player.getName().getString(), v.tiles, v.edits, "%.1f".formatted(v.bytes / 1e6), (System.nanoTime() - v.since) / 1_000_000_000);
		}
	}

	/** Counts of what was served and sent, and what each kind of tile costs to make. */
	private static final class Stats {
		final AtomicLong memory = new AtomicLong();
		final AtomicLong disk = new AtomicLong();
		final AtomicLong shared = new AtomicLong();
		final AtomicLong failed = new AtomicLong();
		final AtomicLong sent = new AtomicLong();

		/** Tiles made in all, since the start */
		final AtomicLong madeAll = new AtomicLong();
		/** Sampled and packed, in all: nanoseconds */
		final AtomicLong nanosAll = new AtomicLong();

		/** What is sampled, not yet told of, by kind: count, sampling and packing nanoseconds, bytes. */
		private final Map<String, long[]> made = new LinkedHashMap<>();

		synchronized void made(TileStore.Key k, long sampleNanos, long packNanos, int bytes) {
			var what = (k.kind() == TileCodec.TREES ? "trees " : "columns ") + k.n() + "x" + k.n() + " at " + k.stride();
			madeAll.incrementAndGet();
			nanosAll.addAndGet(sampleNanos + packNanos);
			var m = made.computeIfAbsent(what, w -> new long[4]);
			m[0]++;
			m[1] += sampleNanos;
			m[2] += packNanos;
			m[3] += bytes;
		}

		synchronized String describe() {
			if (made.isEmpty()) return null;
			var b = new StringBuilder();
			for (var e : made.entrySet()) {
				var m = e.getValue();
				b.append(b.isEmpty() ? "" : "; ").append(m[0]).append(" of ").append(e.getKey())
						.append(" (%.1f ms sampled, %.1f packed, %.1f kB)".formatted(m[1] / 1e6 / m[0], m[2] / 1e6 / m[0], m[3] / 1e3 / m[0]));
			}
			made.clear();
			return b.toString();
		}
	}

	/** The most recently used tiles, kept in memory up to a size. */
	private static final class Memory {
		private final long most;
		private long size;
		/**
		 * Access order: iteration starts at the least recently used tile.
		 */
		private final LinkedHashMap<TileStore.Key, byte[]> map = new LinkedHashMap<>(256, 0.75f, true);

		Memory(long most) {
			this.most = most;
		}

		synchronized byte[] get(TileStore.Key k) {
			return map.get(k);
		}

		synchronized void put(TileStore.Key k, byte[] b) {
			var was = map.put(k, b);
			// Replacing a tile adjusts the size by the difference.
			size += b.length - (was == null ? 0 : was.length);
			var it = map.entrySet().iterator();
			// Evicts the least recently used first. A tile larger than the whole limit ends up
			// evicting everything, itself too.
			while (size > most && it.hasNext()) {
				size -= it.next().getValue().length;
				it.remove();
			}
		}
	}
}
