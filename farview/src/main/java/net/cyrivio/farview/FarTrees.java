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
 * The trees of the far view, fetched in square tiles on a thread pool and held in a window of slots that
 * wraps around the player.
 */
final class FarTrees {
    /** side of a tile in blocks */
    static final int TILE = 256;

    /** stride passed to the tree query */
    static final int STRIDE = 4;

    /** most trees kept per tile */
    static final int CAPACITY = 2048;

    /** floats per tree: x, y, z, three sizes and the palette slot, in the first seven */
    static final int GEOMETRY_FLOATS = 8;

    final int radius;
    final int side;
    final int slots;

    /** together with the drawn distance: tiles wholly inside it are not fetched */
    volatile int under;

    record Tile(int tx, int tz, int count, float[] geometry, int[] colors) {
    }

    private final FarSource world;
    private final FarColors colors;
    private final Executor pool;
    private final int threads;
    private final ConcurrentLinkedQueue<Tile> done = new ConcurrentLinkedQueue<>();
    /** keys of tiles whose read the world refused, for poll to take out of flight */
    private final ConcurrentLinkedQueue<Long> refused = new ConcurrentLinkedQueue<>();
    private volatile boolean closed;

    int windowX, windowZ;
    private final int[] heldX, heldZ, counts;
    /** whether each slot holds the tile the window currently wants there */
    final boolean[] ready;
    private final Set<Long> inFlight = new HashSet<>();
    /** which slots hold tiles marked out of date by an edit */
    private final Stale stale;
    private boolean placed;

    FarTrees(FarSource world, FarColors colors, Executor pool, int threads, int radius) {
        this.world = world;
        this.colors = colors;
        this.pool = pool;
        this.threads = threads;
        this.radius = radius;
        // Two tiles of slack on each side beyond what the radius needs, so the window can lag the
        // player by a tile. Radius 1000 gives ceilDiv 4, side 12, 144 slots.
        side = 2 * Math.ceilDiv(radius, TILE) + 4;
        slots = side * side;
        heldX = new int[slots];
        heldZ = new int[slots];
        counts = new int[slots];
        // No real tile x is Integer.MIN_VALUE, so every slot starts as not holding its wanted
        // tile.
        Arrays.fill(heldX, Integer.MIN_VALUE);
        ready = new boolean[slots];
        stale = new Stale(slots);
    }

    /**
     * Marks the held tiles touching the given block area as stale.
     */
    void stale(int x0, int z0, int x1, int z1) {
        // the area is widened by a margin on each side, as trees reach past the blocks they stand on
        for (int tz = Math.floorDiv(z0 - 1 - 15, TILE); tz <= Math.floorDiv(z1 + 15, TILE); tz++)
            for (int tx = Math.floorDiv(x0 - 1 - 15, TILE); tx <= Math.floorDiv(x1 + 15, TILE); tx++) {
                // A tile always maps to the same slot by floorMod. With side 12, tile (-1, 13)
                // goes to slot 1 * 12 + 11 = 23.
                int k = Math.floorMod(tz, side) * side + Math.floorMod(tx, side);
                if (heldX[k] == tx && heldZ[k] == tz)
                    stale.mark(k);
            }
    }

    int wantedX(int sx) {
        // This is the one tile x in windowX .. windowX + side - 1 that lands in slot column sx.
        return windowX + Math.floorMod(sx - windowX, side);
    }

    int wantedZ(int sz) {
        return windowZ + Math.floorMod(sz - windowZ, side);
    }

    /** how many trees slot k holds right now -- zero where its tile is not ready */
    int count(int k) {
        return ready[k] ? counts[k] : 0;
    }

    void schedule(double x, double z, double lookX, double lookZ, float drawn) {
        int tx = Math.floorDiv((int) Math.floor(x), TILE), tz = Math.floorDiv((int) Math.floor(z), TILE);
        // The window moves only when the player's tile leaves the two middle columns. Crossing one
        // tile edge back and forth does not shift it every time.
        if (!placed || tx < windowX + side / 2 - 1 || tx > windowX + side / 2)
            windowX = tx - side / 2;
        if (!placed || tz < windowZ + side / 2 - 1 || tz > windowZ + side / 2)
            windowZ = tz - side / 2;
        placed = true;

        // Recomputed on every call, since a window move changes which tile each slot wants.
        for (int k = 0; k < slots; k++)
            ready[k] = heldX[k] == wantedX(k % side) && heldZ[k] == wantedZ(k / side);

        // at most two fetches per thread in flight
        if (inFlight.size() >= 2 * threads)
            return;
        List<double[]> wanted = new ArrayList<>();
        for (int k = 0; k < slots; k++) {
            // Slots already holding their wanted tile are fetched again only when marked stale.
            if (ready[k] && !stale.is(k))
                continue;
            int sx = wantedX(k % side), sz = wantedZ(k / side);
            if (inFlight.contains(key(sx, sz)))
                continue;
            // These are the tile's bounds relative to the player.
            double x0 = sx * (double) TILE - x, x1 = x0 + TILE, z0 = sz * (double) TILE - z, z1 = z0 + TILE;
            // Distance from the player to the nearest point of the tile, zero inside it. Bounds x
            // 100..356 and z -50..206 give 100.
            double near = Math.hypot(Math.max(0, Math.max(x0, -x1)), Math.max(0, Math.max(z0, -z1)));
            if (near > radius)
                continue;
            // tiles wholly inside what is already drawn are skipped
            if (Math.hypot(Math.max(Math.abs(x0), Math.abs(x1)), Math.max(Math.abs(z0), Math.abs(z1))) < Math.max(drawn, under))
                continue;
            // nearer first, and tiles in the looking direction before those behind
            double cx = (x0 + x1) / 2, cz = (z0 + z1) / 2, len = Math.hypot(cx, cz);
            // The cosine between the look and the tile centre. A centre under a block away counts
            // as straight ahead instead of dividing by nearly zero.
            double cos = len < 1 ? 1 : (cx * lookX + cz * lookZ) / len;
            // The rank scales near by 1 straight ahead up to 2.5 straight behind. A tile 400
            // behind ranks 1000.
            wanted.add(new double[]{near * (1 + 0.75 * (1 - cos)), sx, sz});
        }
        wanted.sort((a, b) -> Double.compare(a[0], b[0]));
        // This counts wanted tiles not yet started as well as those in flight.
        missing = wanted.size() + inFlight.size();
        for (double[] w : wanted) {
            if (inFlight.size() >= 2 * threads)
                break;
            int sx = (int) w[1], sz = (int) w[2];
            inFlight.add(key(sx, sz));
            stale.asked(key(sx, sz));
            pool.execute(new Ranked(w[0], () -> {
                // Fetches still queued when close is called do nothing.
                if (closed)
                    return;
                try {
                    done.add(fetch(sx, sz));
                } catch (IllegalStateException gone) {
                    // asked for again
                    refused.add(key(sx, sz));
                }
            }));
        }
    }

    /** tiles still wanted or being fetched as of the last schedule; -1 before the first */
    int missing = -1;

    /**
     * The next fetched tile that still belongs in the window, now held in its slot; tiles whose square has
     * moved on are dropped.
     */
    Tile poll() {
        for (Long k = refused.poll(); k != null; k = refused.poll())
            inFlight.remove(k);
        for (Tile t = done.poll(); t != null; t = done.poll()) {
            // The tile leaves inFlight whether it is kept or dropped.
            inFlight.remove(key(t.tx(), t.tz()));
            int sx = Math.floorMod(t.tx(), side), sz = Math.floorMod(t.tz(), side);
            if (wantedX(sx) == t.tx() && wantedZ(sz) == t.tz()) {
                int k = sz * side + sx;
                // The last argument tells whether the slot already held this same tile, i.e. a
                // refetch.
                stale.came(k, key(t.tx(), t.tz()), heldX[k] == t.tx() && heldZ[k] == t.tz());
                heldX[k] = t.tx();
                heldZ[k] = t.tz();
                counts[k] = t.count();
                ready[k] = true;
                return t;
            }
            stale.forget(key(t.tx(), t.tz()));
        }
        return null;
    }

    private static long key(int tx, int tz) {
        // tx fills the high 32 bits. tz is masked so a negative tz cannot set them. (1, -1) gives
        // 0x1_FFFFFFFF.
        return (long) tx << 32 ^ (tz & 0xFFFFFFFFL);
    }

    private Tile fetch(int tx, int tz) {
        int x0 = tx * TILE, z0 = tz * TILE;
        int[] t = world.trees(x0, z0, 64, STRIDE);
        // ten ints per tree
        int n = Math.min(t.length / FarSource.TREE_INTS, CAPACITY);
        // The eighth float of each tree is left zero.
        float[] geometry = new float[n * GEOMETRY_FLOATS];
        int[] rgb = new int[n * 2];
        for (int i = 0; i < n; i++) {
            int k = i * FarSource.TREE_INTS, g = i * GEOMETRY_FLOATS;
            int x = t[k], y = t[k + 1], z = t[k + 2];
            // Positions are relative to the tile's corner, at the centre of the block.
            geometry[g] = x - x0 + 0.5f;
            geometry[g + 1] = y;
            geometry[g + 2] = z - z0 + 0.5f;
            // sizes come in tenths of a block
            geometry[g + 3] = t[k + 3] / 10f;
            geometry[g + 4] = t[k + 4] / 10f;
            geometry[g + 5] = t[k + 5] / 10f;
            // palette slot, moved up by 8 where the tree is flagged
            geometry[g + 6] = t[k + 6] + (t[k + 9] != 0 ? 8 : 0);

            Biome biome = world.biome(0);
            rgb[2 * i] = FarSampler.crown(colors.color(world, t[k + 7], biome, x, z));
            int wood = colors.color(world, t[k + 8], biome, x, z);
            // Flagged trees get their wood at 55% brightness.
            rgb[2 * i + 1] = t[k + 9] != 0 ? darken(wood, 0.55f) : wood;
        }
        return new Tile(tx, tz, n, geometry, rgb);
    }

    /** scales each channel of an RGB colour by f */
    private static int darken(int rgb, float f) {
        // Each channel becomes round(c * f), so 200 at 0.55 gives 110. Bits above the low 24 are
        // dropped.
        return (Math.round(((rgb >> 16) & 255) * f) << 16)
                | (Math.round(((rgb >> 8) & 255) * f) << 8)
                | Math.round((rgb & 255) * f);
    }

    void close() {
        closed = true;
    }
}
