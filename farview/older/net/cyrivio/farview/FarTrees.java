package net.cyrivio.farview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.world.level.biome.Biome;
import net.cyrivio.farview.api.FarSource;

/**
 * The trees of the far view, fetched from the world in square tiles on a worker pool and held in a window of slots
 * that follows the camera.
 */
final class FarTrees {

    /**
     * Side of a square in blocks; a square's coordinate is the block coordinate floor-divided by
     * this.
     */
    static final int TILE = 256;
    /** Sampling stride passed to the tree scan. */
    static final int STRIDE = 4;
    /** Most trees kept per square. */
    static final int CAPACITY = 2048;
    /** Floats each tree takes in its geometry. */
    static final int GEOMETRY_FLOATS = 8;

    /**
     * In blocks; squares whose nearest point lies past it are never fetched.
     */
    final int radius;
    /** Slots along each side of the window, enough to cover the radius. */
    final int side;
    final int slots;
    /** Distance inside which squares are not fetched, along with what is drawn already. */
    volatile int under;

    /**
     * Per tree, geometry holds GEOMETRY_FLOATS floats, and colors holds two ints: the crown first,
     * then the wood.
     */
    record Tile(int tx, int tz, int count, float[] geometry, int[] colors) {}

    /** Squares not built yet, last measured: -1 before the first schedule. */
    int missing = -1;

    private final FarSource world;
    private final FarColors colors;
    private final Executor pool;
    private final int threads;
    /**
     * Filled by pool threads and drained by poll, so it must be a concurrent queue.
     */
    private final ConcurrentLinkedQueue<Tile> done = new ConcurrentLinkedQueue<>();
    /** Keys of squares whose scan the world refused, for poll to take out of flight. */
    private final ConcurrentLinkedQueue<Long> refused = new ConcurrentLinkedQueue<>();
    /**
     * Volatile so that tasks on the pool see close() once it has been called.
     */
    private volatile boolean closed;
    /** The lowest square the window holds along each axis; a square's slot is its coordinate modulo the side. */
    int windowX;
    int windowZ;
    /**
     * heldX starts at Integer.MIN_VALUE so that no slot matches a wanted square until one has been
     * stored.
     */
    private final int[] heldX, heldZ, counts;
    /** Whether each slot holds the square the window wants this frame. */
    final boolean[] ready;
    /**
     * Used only by schedule and poll, and not thread-safe, so both must run on the same thread.
     */
    private final Set<Long> inFlight = new HashSet<>();
    private boolean placed;

    FarTrees(FarSource world, FarColors colors, Executor pool, int threads, int radius) {
        this.world = world;
        this.colors = colors;
        this.pool = pool;
        this.threads = threads;
        this.radius = radius;
        // Two squares of margin on each side of the radius. For example, a radius of 4096 gives
        // ceilDiv 16, so side is 36 and there are 1296 slots.
        side = 2 * Math.ceilDiv(radius, TILE) + 4;
        slots = side * side;
        heldX = new int[slots];
        heldZ = new int[slots];
        counts = new int[slots];
        Arrays.fill(heldX, Integer.MIN_VALUE);
        ready = new boolean[slots];
    }

    /** The square a slot shows while the window sits there. */
    int wantedX(int sx) { return windowX + Math.floorMod(sx - windowX, side); }
    int wantedZ(int sz) { return windowZ + Math.floorMod(sz - windowZ, side); }

    /**
     * Stale slots count as empty, so trees from a square the window has left are never drawn.
     */
    int count(int k) { return ready[k] ? counts[k] : 0; }

    /**
     * Moves the window with the camera, marks which slots are ready, and queues the missing squares within the radius,
     * nearest and most in view first, with at most twice the thread count in flight.
     */
    void schedule(double x, double z, double lookX, double lookZ, float drawn) {
        // floor before floorDiv sends negative positions to the lower square: x = -1 falls in
        // square -1, not square 0.
        int tx = Math.floorDiv((int) Math.floor(x), TILE);
        int tz = Math.floorDiv((int) Math.floor(z), TILE);
        // The window recentres only when the camera's square leaves the two middle squares, so
        // stepping back and forth over one border does not move it.
        if (!placed || tx < windowX + side / 2 - 1 || tx > windowX + side / 2) windowX = tx - side / 2;
        if (!placed || tz < windowZ + side / 2 - 1 || tz > windowZ + side / 2) windowZ = tz - side / 2;
        placed = true;
        for (int k = 0; k < slots; k++) {
            ready[k] = heldX[k] == wantedX(k % side) && heldZ[k] == wantedZ(k / side);
        }
        // Returning early here leaves missing at its last measured value.
        if (inFlight.size() >= 2 * threads) return;
        List<double[]> wanted = new ArrayList<>();
        for (int k = 0; k < slots; k++) {
            if (ready[k]) continue;
            int sx = wantedX(k % side), sz = wantedZ(k / side);
            if (inFlight.contains(key(sx, sz))) continue;
            double x0 = sx * (double) TILE - x, x1 = x0 + TILE;
            double z0 = sz * (double) TILE - z, z1 = z0 + TILE;
            // Distance to the nearest point of the square; an axis counts as zero when the camera
            // lies inside the square's span on it. For example, x0 = -100 and x1 = 156 give 0.
            double near = Math.hypot(Math.max(0, Math.max(x0, -x1)), Math.max(0, Math.max(z0, -z1)));
            if (near > radius) continue;
            // Wholly inside what is drawn already: nothing there to show.
            double far = Math.hypot(Math.max(Math.abs(x0), Math.abs(x1)), Math.max(Math.abs(z0), Math.abs(z1)));
            if (far < Math.max(drawn, under)) continue;
            // Squares away from the look direction rank as farther.
            double cx = (x0 + x1) / 2, cz = (z0 + z1) / 2;
            double len = Math.hypot(cx, cz);
            // This is a true cosine only when (lookX, lookZ) has unit length; in that case the
            // factor runs from 1 ahead to 2.5 directly behind. A square centred within a block of
            // the camera counts as straight ahead.
            double cos = len < 1 ? 1 : (cx * lookX + cz * lookZ) / len;
            wanted.add(new double[] { near * (1 + 0.75 * (1 - cos)), sx, sz });
        }
        // Lowest rank first, so the nearest squares most in view are queued first.
        wanted.sort((a, b) -> Double.compare(a[0], b[0]));
        // Counted before queuing, so squares about to be queued are included.
        missing = wanted.size() + inFlight.size();
        for (double[] w : wanted) {
            if (inFlight.size() >= 2 * threads) break;
            final int sx = (int) w[1], sz = (int) w[2];
            // Marked before the task runs, so the next schedule does not queue the same square
            // again.
            inFlight.add(key(sx, sz));
            pool.execute(new Ranked(w[0], () -> {
                // Tasks that start after close() skip the fetch; tasks already running still add
                // their result.
                if (closed) return;
                try {
                    done.add(fetch(sx, sz));
                } catch (IllegalStateException ignored) {
                    // The square is asked for again.
                    refused.add(key(sx, sz));
                }
            }));
        }
    }

    /** Takes the next finished square that still fits the window, or null. */
    Tile poll() {
        for (Long k = refused.poll(); k != null; k = refused.poll()) inFlight.remove(k);
        for (Tile t = done.poll(); t != null; t = done.poll()) {
            // The key is cleared even for a result that is thrown away below, so that square can
            // be queued again later.
            inFlight.remove(key(t.tx(), t.tz()));
            int sx = Math.floorMod(t.tx(), side), sz = Math.floorMod(t.tz(), side);
            // The window moved while this square was fetched, and its slot now wants a different
            // square.
            if (wantedX(sx) != t.tx() || wantedZ(sz) != t.tz()) continue;
            // Same layout as schedule: k % side is the x slot and k / side is the z slot.
            int k = sz * side + sx;
            heldX[k] = t.tx();
            heldZ[k] = t.tz();
            counts[k] = t.count();
            ready[k] = true;
            return t;
        }
        return null;
    }

    private static long key(int tx, int tz) {
        // tz is masked so its sign does not spread over tx. For example, tx = 1 and tz = -1 give
        // 0x00000001FFFFFFFF.
        return ((long) tx << 32) ^ (tz & 0xFFFFFFFFL);
    }

    // Runs on the pool.
    private Tile fetch(int tx, int tz) {
        int x0 = tx * TILE, z0 = tz * TILE;
        int[] t = world.trees(x0, z0, TILE / 4, STRIDE);
        // The scan returns ten ints per tree; any trailing ints short of a full record are
        // ignored, and trees past CAPACITY are cut.
        int n = Math.min(t.length / FarSource.TREE_INTS, CAPACITY);
        float[] geometry = new float[n * GEOMETRY_FLOATS];
        int[] rgb = new int[n * 2];
        for (int i = 0; i < n; i++) {
            int k = i * FarSource.TREE_INTS, g = i * GEOMETRY_FLOATS;
            int x = t[k], y = t[k + 1], z = t[k + 2];
            // Positions are relative to the square's corner.
            geometry[g] = x - x0 + 0.5f; // centred on its column
            geometry[g + 1] = y;
            geometry[g + 2] = z - z0 + 0.5f;
            // These three come in tenths.
            geometry[g + 3] = t[k + 3] / 10f;
            geometry[g + 4] = t[k + 4] / 10f;
            geometry[g + 5] = t[k + 5] / 10f;
            // Entries whose field 9 is set have 8 added here, and their wood is darkened below.
            geometry[g + 6] = t[k + 6] + (t[k + 9] != 0 ? 8 : 0);
            Biome biome = world.biome(0);
            rgb[2 * i] = FarSampler.crown(colors.color(world, t[k + 7], biome, x, z));
            int wood = colors.color(world, t[k + 8], biome, x, z);
            rgb[2 * i + 1] = (t[k + 9] != 0 ? darken(wood, 0.55f) : wood);
        }
        return new Tile(tx, tz, n, geometry, rgb);
    }

    /** Scales each colour channel by f. */
    private static int darken(int rgb, float f) {
        // The alpha byte is dropped. For example, 0x806040 at 0.55 gives 0x463523. Any f above 1
        // can carry a channel into the next one.
        return Math.round(((rgb >> 16) & 0xFF) * f) << 16 | Math.round(((rgb >> 8) & 0xFF) * f) << 8 | Math.round((rgb & 0xFF) * f);
    }

    /** Stops queued fetches that have not started yet. */
    void close() { closed = true; }
}
