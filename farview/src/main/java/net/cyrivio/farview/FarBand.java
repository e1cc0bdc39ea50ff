package net.cyrivio.farview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.cyrivio.farview.api.FarColumns;
import net.cyrivio.farview.api.FarSource;

/**
 * One distance band of the far surface. The band keeps a square window of
 * {@code side * side} tile slots around the player, schedules missing or stale
 * tiles on the pool in priority order, and hands meshed tiles back through
 * {@link #poll()}.
 */
final class FarBand {
    static final int TILE = 64;
    /** Apron of extra columns read around each near tile. */
    private static final int BORDER = 16;
    /** Near (scale 1) tiles fetch per GROUP x GROUP block of tiles. */
    private static final int GROUP = 4;
    static final int PART = 16;
    /** Ints per face record the band meshers emit. */
    static final int FACE_INTS = 4;
    // Face directions.
    static final int UP = 0, DOWN = 1, NORTH = 2, SOUTH = 3, WEST = 4, EAST = 5;
    /** Flag bit: water surface face. */
    static final int FLAG_WATER = 1;
    /** At scale >= this, tiles are fetched one by one at scale spacing. */
    private static final int STRIDED_FROM = Integer.getInteger("sprezfarview.stridedFrom", 2);
    /** At scale >= this, leaf crowns reach down to the column's top. */
    private static final int CROWNS_DOWN_FROM = Integer.getInteger("sprezfarview.crownsDownFrom", 8);
    /** At scale >= this, ground walls draw as two strips instead of four. */
    private static final int TWO_STRIPS_FROM = Integer.getInteger("sprezfarview.twoStripsFrom", 4);
    /** No band exceeds this side. */
    static final int MAX_SIDE = 128;

    /** One tile's mesh. */
    record Tile(int tx, int tz, int[] faces, int count, int[] water,
                int low, int high, DhMesh.Band dh, int scale) {}

    private final ConcurrentLinkedQueue<Tile> done = new ConcurrentLinkedQueue<>();
    /** Keys of tiles whose read the source refused, for poll to take out of flight. */
    private final ConcurrentLinkedQueue<Long> refused = new ConcurrentLinkedQueue<>();
    /**
     * close only sets this flag. Queued jobs still run but return at their next check, and fetch
     * stops between tiles.
     */
    private volatile boolean closed;
    private final boolean meshing;

    final int scale, tileBlocks, index, inner, outer, side, slots;
    private final FarColors colors;
    private final Executor pool;
    private final int threads;
    int windowX, windowZ;
    private final int[] heldX, heldZ;
    final boolean[] ready;
    private final Set<Long> inFlight = new HashSet<>();
    private final FarSource world;
    private final Stale stale;
    private boolean placed;
    private boolean whole;

    FarBand(FarSource world, FarColors colors, Executor pool, int threads,
            int scale, int index, int inner, int outer, boolean meshing) {
        this.world = world;
        this.colors = colors;
        this.pool = pool;
        this.threads = threads;
        this.meshing = meshing;
        this.scale = scale;
        this.index = index;
        this.inner = inner;
        this.outer = outer;
        this.tileBlocks = TILE * scale;
        // The window spans the band's outer radius on both sides plus a
        // margin of two tiles each way, capped at MAX_SIDE.
        this.side = Math.min(MAX_SIDE, 2 * Math.ceilDiv(outer, tileBlocks) + 4);
        this.slots = side * side;
        heldX = new int[slots];
        heldZ = new int[slots];
        // heldX of MIN_VALUE marks a slot empty. heldZ needs no sentinel, since both coordinates
        // must match.
        Arrays.fill(heldX, Integer.MIN_VALUE);
        ready = new boolean[slots];
        stale = new Stale(slots);
    }

    /** Marks held tiles near a changed block area stale so they re-fetch. */
    void stale(int x0, int z0, int x1, int z1) {
        // Tiles read an apron around themselves, so neighbours within the
        // apron plus one block also see the change.
        int margin = 17 * scale;
        for (int tz = Math.floorDiv(z0 - margin, tileBlocks);
             tz <= Math.floorDiv(z1 - 1 + margin, tileBlocks); tz++) {
            for (int tx = Math.floorDiv(x0 - margin, tileBlocks);
                 tx <= Math.floorDiv(x1 - 1 + margin, tileBlocks); tx++) {
                // Same slot mapping as wantedX and wantedZ. A slot counts only if its held
                // coordinates match the tile, so slots that have since been reused are left alone.
                int k = Math.floorMod(tz, side) * side + Math.floorMod(tx, side);
                if (heldX[k] == tx && heldZ[k] == tz) stale.mark(k);
            }
        }
    }

    /** Rough face count of a fully loaded band. */
    long expectedFaces() {
        // Tile count of the band's ring, widened by one tile outward and two inward, times a
        // per-tile face guess. For outer 512, inner 0 at scale 1: π * 576² / 64² ≈ 254 tiles,
        // about 4.2 million faces.
        double out = outer + tileBlocks, in = Math.max(0, inner - 2.0 * tileBlocks);
        double tiles = Math.PI * (out * out - in * in) / ((double) tileBlocks * tileBlocks);
        return (long) (tiles * (scale == 1 ? 16384 : scale == 2 ? 12000 : 9000));
    }

    /** Tiles wanted or in flight at the last schedule, -1 before the first. */
    int missing() { return missing; }
    private int missing = -1;

    /**
     * Slot index sx holds the one tile coordinate in [windowX, windowX + side) whose floorMod by
     * side equals sx. With side 10 and windowX -3, slot 8 wants tile -2 and slot 2 wants tile 2.
     */
    int wantedX(int sx) { return windowX + Math.floorMod(sx - windowX, side); }
    int wantedZ(int sz) { return windowZ + Math.floorMod(sz - windowZ, side); }

    /** Scrolls the window to the player and keeps the fetch pipeline full in
     * priority order: distance, raised for tiles away from the look
     * direction (75 % at right angles, 150 % straight behind). */
    void schedule(double x, double z, double lookX, double lookZ, float own, boolean make) {
        int tx = Math.floorDiv((int) Math.floor(x), tileBlocks);
        int tz = Math.floorDiv((int) Math.floor(z), tileBlocks);
        // The window recentres only when the player's tile leaves the two middle tiles, so
        // stepping back and forth over a tile edge does not shift it. With side 20 and windowX 0,
        // tx 9 or 10 keeps the window, while tx 11 moves windowX to 1.
        if (!placed || tx < windowX + side / 2 - 1 || tx > windowX + side / 2) windowX = tx - side / 2;
        if (!placed || tz < windowZ + side / 2 - 1 || tz > windowZ + side / 2) windowZ = tz - side / 2;
        placed = true;
        for (int k = 0; k < slots; k++) {
            ready[k] = heldX[k] == wantedX(k % side) && heldZ[k] == wantedZ(k / side);
        }
        // Pipeline depth tracks the pool size.
        int group = group();
        // Cap on tiles in flight, e.g. at scale 1 with 4 threads it is 4 * 4 * 6 = 96. The check
        // below runs once per group, so the last group can push past the cap by up to group *
        // group - 1 tiles.
        int most = group * group * (threads + 2);
        if (inFlight.size() >= most || !make) return;
        // Tiles wholly nearer than this are left out.
        double from = index == 0 ? own - 64f : Math.max(own - 32f, inner - tileBlocks);
        List<double[]> wanted = new ArrayList<>();
        for (int k = 0; k < slots; k++) {
            if (ready[k] && !stale.is(k)) continue;
            int sx = wantedX(k % side), sz = wantedZ(k / side);
            if (inFlight.contains(key(sx, sz))) continue;
            double x0 = (double) sx * tileBlocks - x, x1 = x0 + tileBlocks;
            double z0 = (double) sz * tileBlocks - z, z1 = z0 + tileBlocks;
            // near is the distance to the closest point of the tile square, 0 when the player
            // stands in it. far is the distance to its farthest corner. A tile is wanted only when
            // it overlaps [from, outer].
            double near = Math.hypot(Math.max(0, Math.max(x0, -x1)), Math.max(0, Math.max(z0, -z1)));
            double far = Math.hypot(Math.max(Math.abs(x0), Math.abs(x1)), Math.max(Math.abs(z0), Math.abs(z1)));
            if (near > outer || far < from) continue;
            // Priority = distance, raised the further the tile sits from the
            // look direction, up to 150 % straight behind.
            double cx = (x0 + x1) / 2, cz = (z0 + z1) / 2, len = Math.hypot(cx, cz);
            // The centre's direction dotted with (lookX, lookZ). A tile centre within a block of
            // the player counts as straight ahead. With a unit look vector, a tile at right angles
            // ranks at 1.75 times its near distance.
            double cos = len < 1 ? 1 : (cx * lookX + cz * lookZ) / len;
            wanted.add(new double[] {near * (1 + 0.75 * (1 - cos)), sx, sz});
        }
        // Lowest value first. The LinkedHashMap keeps first-seen order, so groups go out in order
        // of their best member, and members.get(0)[0] is that best value.
        wanted.sort((p, q) -> Double.compare(p[0], q[0]));
        // Both counts are taken before this call's jobs are queued.
        whole = wanted.isEmpty() && inFlight.isEmpty();
        missing = wanted.size() + inFlight.size();
        Map<Long, List<double[]>> groups = new LinkedHashMap<>();
        for (double[] w : wanted) {
            groups.computeIfAbsent(
                key(Math.floorDiv((int) w[1], group), Math.floorDiv((int) w[2], group)),
                g -> new ArrayList<>()).add(w);
        }
        for (List<double[]> members : groups.values()) {
            if (inFlight.size() >= most) break;
            // All members share one group key, so the first member's group coordinates stand for
            // the whole group.
            int gx = Math.floorDiv((int) members.get(0)[1], group);
            int gz = Math.floorDiv((int) members.get(0)[2], group);
            int[][] tiles = new int[members.size()][];
            for (int i = 0; i < tiles.length; i++) {
                double[] w = members.get(i);
                tiles[i] = new int[] {(int) w[1], (int) w[2]};
                // Keys enter inFlight here and leave only in poll. Jobs touch only the done and
                // refused queues, so inFlight is used only by schedule and poll.
                inFlight.add(key(tiles[i][0], tiles[i][1]));
                stale.asked(key(tiles[i][0], tiles[i][1]));
            }
            pool.execute(new Ranked(members.get(0)[0], () -> {
                if (closed) return;
                try {
                    // With the default STRIDED_FROM of 2, only scale 1 takes the grouped path.
                    // Scale 2 takes it only when the property is set above 2.
                    if (scale < STRIDED_FROM) fetch(gx, gz, tiles);
                    else for (int[] t : tiles) fetchStrided(t[0], t[1]);
                } catch (IllegalStateException skipped) {
                    // The source refused the read; the job's tiles are asked for again.
                    for (int[] t : tiles) refused.add(key(t[0], t[1]));
                }
            }));
        }
    }

    /** Tiles per fetch job side: GROUP at scale 1, 2 below STRIDED_FROM,
     * otherwise one tile per job. */
    private int group() {
        return scale == 1 ? GROUP : scale < STRIDED_FROM ? 2 : 1;
    }

    /** Nothing was wanted or in flight at the last schedule. */
    boolean whole() { return whole; }

    Tile poll() {
        for (Long k = refused.poll(); k != null; k = refused.poll()) inFlight.remove(k);
        for (Tile t = done.poll(); t != null; t = done.poll()) {
            inFlight.remove(key(t.tx(), t.tz()));
            int sx = Math.floorMod(t.tx(), side), sz = Math.floorMod(t.tz(), side);
            // The loop drops tiles the window has left and returns the first tile that still fits,
            // so each call hands back at most one tile.
            if (wantedX(sx) != t.tx() || wantedZ(sz) != t.tz()) {
                // The window moved past this tile while its job ran.
                stale.forget(key(t.tx(), t.tz()));
                continue;
            }
            int k = sz * side + sx;
            // The last argument tells whether the slot already held this same tile, i.e. a refresh
            // rather than a new placement.
            stale.came(k, key(t.tx(), t.tz()), heldX[k] == t.tx() && heldZ[k] == t.tz());
            heldX[k] = t.tx();
            heldZ[k] = t.tz();
            ready[k] = true;
            return t;
        }
        return null;
    }

    /**
     * tz is masked to 32 bits so a negative tz cannot sign-extend over tx's bits, and every (tx,
     * tz) pair gets its own key. For example, (-1, -1) gives 0xFFFFFFFF_FFFFFFFF and (0, -1) gives
     * 0x00000000_FFFFFFFF.
     */
    private static long key(int tx, int tz) { return ((long) tx << 32) ^ (tz & 0xFFFFFFFFL); }

    final AtomicLong lodNanos = new AtomicLong();
    final AtomicLong meshNanos = new AtomicLong();
    final AtomicLong quadNanos = new AtomicLong();
    final AtomicLong made = new AtomicLong();

    private void fetch(int gx, int gz, int[][] tiles) {
        int group = group();
        // At scale 1: span = 4 * 64 = 256 blocks, m = 256 + 32 = 288 columns a side, and each tile
        // crop is sub = 64 + 32 = 96 columns. w is the 16 ints of one column record.
        int span = group * tileBlocks, m = span + 2 * BORDER, sub = tileBlocks + 2 * BORDER, w = FarColumns.INTS;
        long t0 = System.nanoTime();
        FarColumns lod = world.lod(gx * span - BORDER, gz * span - BORDER, m, 1);
        lodNanos.addAndGet(System.nanoTime() - t0);
        int[] c = lod.columns();
        for (int[] t : tiles) {
            if (closed) return;
            // Block offset of the tile inside its group. The read starts BORDER before the group,
            // so a crop taken at ox reaches BORDER past each side of the tile.
            int ox = (t[0] - gx * group) * tileBlocks, oz = (t[1] - gz * group) * tileBlocks;
            // Crop this tile's (tileBlocks + 2*BORDER)-square out of the
            // group read, one arraycopy per row.
            int[] columns = new int[sub * sub * w];
            for (int j = 0; j < sub; j++) {
                System.arraycopy(c, ((oz + j) * m + ox) * w, columns, j * sub * w, sub * w);
            }
            long t1 = System.nanoTime();
            // Scale 2 meshes a 2x2 supersample at half resolution.
            Mesher mesher;
            if (scale == 2) {
                int[][] coarse = coarse(columns, lod.runs(), sub);
                // At scale 2, sub 160 halves to 80 = TILE + 2 * 8, hence border 8. Mesher needs m
                // == TILE + 2 * border: 96 with 16 at scale 1, 66 with 1 for strided reads.
                mesher = new Mesher(coarse[0], coarse[1], sub / 2, t[0] * tileBlocks, t[1] * tileBlocks, 8);
            } else {
                mesher = new Mesher(columns, lod.runs(), sub, t[0] * tileBlocks, t[1] * tileBlocks, BORDER);
            }
            done.add(make(t[0], t[1], mesher, t1));
        }
    }

    /** A scale >= STRIDED_FROM tile: one read of (TILE + 2) columns a side
     * at scale spacing, with a one-column apron. */
    private void fetchStrided(int tx, int tz) {
        if (closed) return;
        int m = TILE + 2;
        long t0 = System.nanoTime();
        // The read starts one scale step before the tile, so the 66 columns give the 64 cells a
        // one-column ring.
        FarColumns lod = world.lod(tx * tileBlocks - scale, tz * tileBlocks - scale, m, scale);
        lodNanos.addAndGet(System.nanoTime() - t0);
        long t1 = System.nanoTime();
        int[][] s = strided(lod.columns(), m, scale);
        done.add(make(tx, tz, new Mesher(s[0], s[1], m, tx * tileBlocks, tz * tileBlocks, 1), t1));
    }

    /** Builds per-column runs for a strided read from its trunk and crown
     * fields: a trunk run (up to scale 4) and a leaf crown run, at most one
     * of each per column. */
    private static int[][] strided(int[] c, int m, int scale) {
        int w = FarColumns.INTS;
        // At most one trunk and one crown run per column at 3 ints each, hence 6 ints per column.
        int[] runs = new int[6 * m * m];
        int count = 0;
        for (int k = 0; k < m * m; k++) {
            // Column fields as used here: 0 ground y, 1 state on top or negative, 2 water level,
            // 9..13 crown foot, crown top, leaf state, trunk state, trunk foot, 14 and 15 first
            // run index and run count. top is the first y above the column.
            int b = k * w, top = c[b + FarColumns.CAP] >= 0 ? c[b] + 1 : c[b];
            // Run index fields are written into the caller's read array in place.
            c[b + FarColumns.RUNS_FROM] = count;
            int crownFoot = c[b + FarColumns.CROWN_BOTTOM], crownTop = c[b + FarColumns.CROWN_TOP], leaves = c[b + FarColumns.FOLIAGE];
            boolean crown = crownFoot != Integer.MIN_VALUE && crownTop > crownFoot && leaves >= 0;
            int trunk = c[b + FarColumns.TRUNK], trunkFoot = c[b + FarColumns.TRUNK_FOOT];
            // Trunks only up to scale 4; they run from the top to the crown.
            if (scale <= 4 && trunk >= 0 && trunkFoot != Integer.MIN_VALUE) {
                int from = Math.max(trunkFoot, top);
                // Without a crown, to equals from and no trunk run is made.
                int to = crown ? Math.max(from, crownFoot) : from;
                if (to > from) {
                    runs[3 * count] = from;
                    runs[3 * count + 1] = to;
                    runs[3 * count + 2] = trunk;
                    count++;
                }
            }
            if (crown) {
                // Below CROWNS_DOWN_FROM the crown starts at its foot. From that scale on, it
                // fills down to the top, leaving no gap under the leaves.
                int from = scale >= CROWNS_DOWN_FROM ? top : Math.max(crownFoot, top);
                if (crownTop > from) {
                    runs[3 * count] = from;
                    runs[3 * count + 1] = crownTop;
                    runs[3 * count + 2] = leaves;
                    count++;
                }
            }
            c[b + FarColumns.RUNS] = count - c[b + FarColumns.RUNS_FROM];
        }
        return new int[][] {c, Arrays.copyOf(runs, 3 * count)};
    }

    /** Downsamples an m-square read to half resolution: each cell takes the
     * highest of its 2x2 parents for ground, the max water level, ice if any
     * parent has it, and runs voted per block height from the parents' runs
     * (the two most common states per height compete), kept from the floor up. */
    private static int[][] coarse(int[] c, int[] runs, int m) {
        int n = m / 2, w = FarColumns.INTS;
        int[] out = new int[n * n * w];
        int[] outRuns = new int[256];
        int runCount = 0;
        // Scratch arrays are shared by all cells and grown only for a taller span. count and votes
        // are cleared per cell. kind needs no clearing, since a slot with zero votes gets
        // overwritten.
        int[] count = new int[0], kind = new int[0], votes = new int[0];
        for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
            int best = -1, bestTop = Integer.MIN_VALUE, water = Integer.MIN_VALUE;
            boolean ice = false;
            int lowY = Integer.MAX_VALUE, highY = Integer.MIN_VALUE;
            for (int d = 0; d < 4; d++) {
                // d walks the 2x2 parents: d / 2 picks the row and d % 2 the column.
                int k = ((2 * j + d / 2) * m + 2 * i + d % 2) * w;
                int top = c[k + FarColumns.CAP] >= 0 ? c[k] + 1 : c[k];
                // The comparison is strict, so on equal tops the earliest parent wins.
                if (top > bestTop) { bestTop = top; best = k; }
                water = Math.max(water, c[k + FarColumns.WATER]);
                ice |= c[k + FarColumns.ICE] != 0;
                for (int r = c[k + FarColumns.RUNS_FROM]; r < c[k + FarColumns.RUNS_FROM] + c[k + FarColumns.RUNS]; r++) {
                    lowY = Math.min(lowY, runs[3 * r]);
                    highY = Math.max(highY, runs[3 * r + 1]);
                }
            }
            int o = (j * n + i) * w;
            // Ground fields follow the highest parent.
            out[o + FarColumns.GROUND] = c[best];
            out[o + FarColumns.CAP] = c[best + FarColumns.CAP];
            out[o + FarColumns.WATER] = water;
            out[o + FarColumns.ICE] = ice ? 1 : 0;
            out[o + FarColumns.SURFACE] = c[best + FarColumns.SURFACE];
            out[o + FarColumns.SOIL] = c[best + FarColumns.SOIL];
            out[o + FarColumns.ROCK] = c[best + FarColumns.ROCK];
            out[o + FarColumns.SOIL_DEPTH] = c[best + FarColumns.SOIL_DEPTH];
            out[o + FarColumns.BIOME] = c[best + FarColumns.BIOME];
            // No crown or trunk fields; the voted runs carry them.
            out[o + FarColumns.CROWN_BOTTOM] = Integer.MIN_VALUE;
            out[o + FarColumns.CROWN_TOP] = Integer.MIN_VALUE;
            out[o + FarColumns.FOLIAGE] = -1;
            out[o + FarColumns.TRUNK] = -1;
            out[o + FarColumns.TRUNK_FOOT] = Integer.MIN_VALUE;
            out[o + FarColumns.RUNS_FROM] = runCount;
            out[o + FarColumns.RUNS] = 0;
            if (lowY <= highY) {
                int len = highY - lowY;
                if (count.length < len) {
                    count = new int[len];
                    kind = new int[2 * len];
                    votes = new int[2 * len];
                }
                Arrays.fill(count, 0, len, 0);
                Arrays.fill(votes, 0, 2 * len, 0);
                for (int d = 0; d < 4; d++) {
                    int k = ((2 * j + d / 2) * m + 2 * i + d % 2) * w;
                    for (int r = c[k + FarColumns.RUNS_FROM]; r < c[k + FarColumns.RUNS_FROM] + c[k + FarColumns.RUNS]; r++) {
                        int state = runs[3 * r + 2];
                        for (int y = runs[3 * r]; y < runs[3 * r + 1]; y++) {
                            int cell = y - lowY;
                            count[cell]++;
                            // Each height keeps two candidate states. A third distinct state at
                            // that height adds to count but casts no vote.
                            if (votes[2 * cell] == 0 || kind[2 * cell] == state) {
                                kind[2 * cell] = state;
                                votes[2 * cell]++;
                            } else if (votes[2 * cell + 1] == 0 || kind[2 * cell + 1] == state) {
                                kind[2 * cell + 1] = state;
                                votes[2 * cell + 1]++;
                            }
                        }
                    }
                }
                // Heights below the chosen ground top lie inside the coarse column and are
                // dropped. Heights no parent run covers are skipped.
                int floor = c[best + FarColumns.CAP] >= 0 ? c[best] + 1 : c[best];
                int start = runCount;
                for (int cell = 0; cell < len; cell++) {
                    int y = lowY + cell;
                    if (count[cell] == 0 || y < floor) continue;
                    // On a tie the first candidate wins.
                    int state = votes[2 * cell + 1] > votes[2 * cell] ? kind[2 * cell + 1] : kind[2 * cell];
                    // Consecutive heights with the same state extend the last run. start keeps
                    // this from joining onto the previous cell's runs.
                    if (runCount > start && outRuns[3 * (runCount - 1) + 1] == y
                        && outRuns[3 * (runCount - 1) + 2] == state) {
                        outRuns[3 * (runCount - 1) + 1] = y + 1;
                    } else {
                        if (3 * (runCount + 1) > outRuns.length) {
                            outRuns = Arrays.copyOf(outRuns, outRuns.length * 2);
                        }
                        outRuns[3 * runCount] = y;
                        outRuns[3 * runCount + 1] = y + 1;
                        outRuns[3 * runCount + 2] = state;
                        runCount++;
                    }
                }
                out[o + FarColumns.RUNS] = runCount - start;
            }
        }
        return new int[][] {out, Arrays.copyOf(outRuns, 3 * runCount)};
    }

    private Tile make(int tx, int tz, Mesher mesher, long t1) {
        mesher.mesh();
        int[] faces = mesher.out();
        long t2 = System.nanoTime();
        // DH quads are built here, off the render thread.
        DhMesh.Band dh = meshing ? DhMesh.band(faces, mesher.count, mesher.water, colors, scale) : null;
        long t3 = System.nanoTime();
        meshNanos.addAndGet(t2 - t1);
        quadNanos.addAndGet(t3 - t2);
        made.incrementAndGet();
        return new Tile(tx, tz, faces, mesher.count, mesher.water, mesher.low, mesher.high, dh, scale);
    }

    void close() { closed = true; }

    /** Meshes one tile's columns: greedy top rects, ground walls against
     * lower neighbours, and run tops, bottoms and sides clipped against the
     * neighbours' runs, joined into longer faces within chunk edges. The
     * read carries a border ring around the tile's cells for neighbour data. */
    private final class Mesher {
        private final int[] c;
        private final int[] runs;
        private final int m, x0, z0, cells, border, scale, chunk = 16;
        private final int[] top, wet;
        private int[] faces = new int[16384];
        int count;
        /**
         * One entry per tile cell holding floor RGB565 and water depth. It stays 0 where no open
         * water is drawn.
         */
        final int[] water = new int[TILE * TILE];
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;

        Mesher(int[] columns, int[] runs, int m, int x0, int z0, int border) {
            this.cells = TILE;
            this.border = border;
            this.scale = FarBand.this.scale;
            this.c = columns;
            this.runs = runs;
            this.m = m;
            this.x0 = x0;
            this.z0 = z0;
            top = new int[m * m];
            wet = new int[m * m];
            for (int k = 0; k < m * m; k++) {
                int b = k * FarColumns.INTS;
                top[k] = c[b + FarColumns.CAP] >= 0 ? c[b] + 1 : c[b];
                wet[k] = Math.max(top[k], c[b + FarColumns.WATER]);
            }
        }

        int[] out() { return Arrays.copyOf(faces, count * FACE_INTS); }

        private int base(int k) { return k * FarColumns.INTS; }
        private Biome biome(int k) { return FarBand.this.world.biome(c[base(k) + FarColumns.BIOME]); }

        private void emit(int dir, int x, int z, int y, int w, int h, int flags, int sprite, int material, int tint, int depth) {
            if ((count + 1) * FACE_INTS > faces.length) faces = Arrays.copyOf(faces, faces.length * 2);
            int f = count++ * FACE_INTS;
            low = Math.min(low, y);
            high = Math.max(high, dir >= NORTH ? y + h : y);
            // Packs a face into four ints. x and z keep 7 bits (0..127), dir takes 3 bits from bit
            // 14, and flags start at bit 17.
            faces[f] = (x & 127) | ((z & 127) << 7) | (dir << 14) | (flags << 17);
            // y is stored as y + 64 in 12 bits, so only y from -64 to 4031 survives. w keeps 9
            // bits (0..511) and h keeps 11 bits (0..2047); larger values wrap.
            faces[f + 1] = ((y + 64) & 0xFFF) | ((w & 511) << 12) | ((h & 2047) << 21);
            faces[f + 2] = (sprite & 0xFFFF) | (material << 16);
            // Tint keeps 24 RGB bits, and depth is capped at 255 in the top byte.
            faces[f + 3] = (tint & 0xFFFFFF) | (Math.min(depth, 255) << 24);
        }

        /** Tops first, then ground walls and runs per cell, then the staged
         * sides and flats are joined and emitted. */
        void mesh() {
            tops();
            for (int j = 0; j < cells; j++) {
                for (int i = 0; i < cells; i++) {
                    groundSides(i, j);
                    runFaces(i, j);
                }
            }
            joinSides();
            joinFlats();
        }

        private int at(int i, int j) { return (j + border) * m + i + border; }

        /** Adjacent column in the read for a side direction. */
        private int neighbour(int k, int dir) {
            return switch (dir) {
                case NORTH -> k - m;
                case SOUTH -> k + m;
                case WEST -> k - 1;
                default -> k + 1;
            };
        }

        private boolean runStarts(int k, int y) {
            int b = base(k), first = c[b + FarColumns.RUNS_FROM], n = c[b + FarColumns.RUNS];
            for (int r = first; r < first + n; r++) {
                if (runs[3 * r] == y && solid(runs[3 * r + 2])) return true;
            }
            return false;
        }

        private boolean runEnds(int k, int y) {
            int b = base(k), first = c[b + FarColumns.RUNS_FROM], n = c[b + FarColumns.RUNS];
            for (int r = first; r < first + n; r++) {
                if (runs[3 * r + 1] == y && solid(runs[3 * r + 2])) return true;
            }
            return false;
        }

        /** Whether a state id draws faces: not air, not a lily pad. */
        private boolean solid(int state) {
            if (state < 0) return false;
            BlockState s = FarBand.this.world.state(state);
            return !s.isAir() && !s.is(Blocks.LILY_PAD);
        }

        private void tops() {
            var face = new int[cells * cells][];
            for (int j = 0; j < cells; j++) for (int i = 0; i < cells; i++) {
                int k = at(i, j), b = base(k);
                double x = x0 + i * scale, z = z0 + j * scale;
                var biome = biome(k);
                int ground = c[b + FarColumns.CAP] >= 0 ? c[b + FarColumns.CAP] : c[b + FarColumns.SURFACE];
                int[] f;
                // Ice is drawn as a plain top at the water level. Open water gets FLAG_WATER and
                // records its floor colour and depth for the cell.
                if (wet[k] > top[k]) {
                    if (c[b + FarColumns.ICE] != 0) {
                        f = new int[] {wet[k], 0,
                            FarBand.this.colors.sprite(Blocks.ICE.defaultBlockState()), 8, 0xFFFFFF, 0};
                    } else {
                        // Floor colour as RGB565 plus water depth.
                        int floor = FarBand.this.colors.color(FarBand.this.world, ground, biome, x, z);
                        int depth = Math.min(wet[k] - top[k], 255);
                        // The top 5, 6 and 5 bits of a 0xRRGGBB colour form RGB565 in bits 0..15,
                        // with depth in bits 16..23. For 0xFF8040 and depth 3: (31 << 11) | (32 <<
                        // 5) | 8 = 64520, plus 3 << 16 gives 261128.
                        water[j * TILE + i] = ((floor >> 19 & 31) << 11) | ((floor >> 10 & 63) << 5)
                            | (floor >> 3 & 31) | (depth << 16);
                        f = new int[] {wet[k], FLAG_WATER, 0, 12,
                            FarBand.this.colors.color(Blocks.WATER.defaultBlockState(), biome, x, z), 0};
                    }
                } else if (runStarts(k, top[k])) {
                    continue; // a run stands on this top
                } else {
                    f = new int[] {top[k], 0,
                        FarBand.this.colors.sprite(FarBand.this.world, ground),
                        FarBand.this.colors.material(FarBand.this.world, ground),
                        FarBand.this.colors.tint(FarBand.this.world, ground, biome, x, z), 0};
                }
                face[j * cells + i] = f;
            }
            // Greedy: one rect per block of equal neighbouring tops.
            var used = new boolean[cells * cells];
            for (int j = 0; j < cells; j++) for (int i = 0; i < cells; i++) {
                int k = j * cells + i;
                if (used[k] || face[k] == null) continue;
                int[] f = face[k];
                // Rects stop at chunk edges.
                int w = 1;
                while (i + w < cells && (i + w) % chunk != 0 && !used[k + w] && same(face[k + w], f)) w++;
                int h = 1;
                grow:
                while (j + h < cells && (j + h) % chunk != 0) {
                    for (int d = 0; d < w; d++) {
                        int n = (j + h) * cells + i + d;
                        if (used[n] || !same(face[n], f)) break grow;
                    }
                    h++;
                }
                for (int dj = 0; dj < h; dj++) for (int di = 0; di < w; di++) used[(j + dj) * cells + i + di] = true;
                emit(UP, i, j, f[0], w, h, f[1], f[2], f[3], f[4], f[5]);
            }
        }

        /**
         * null never matches, so cells without a top never join a rect.
         */
        private boolean same(int[] p, int[] q) { return p != null && Arrays.equals(p, q); }

        /** Walls down to each lower neighbour's top or water level. */
        private void groundSides(int i, int j) {
            int k = at(i, j), b = base(k), g = c[b];
            int soil = Math.max(0, c[b + FarColumns.SOIL_DEPTH]);
            var biome = biome(k);
            double x = x0 + i * scale, z = z0 + j * scale;
            for (int dir = NORTH; dir <= EAST; dir++) {
                // A wall is needed only where the neighbour's ground or water sits below this top.
                // From the top down, the strips are: top block [g, g + 1), the c[b + FarColumns.SURFACE] layer [g -
                // 1, g), soil of c[b + FarColumns.SOIL_DEPTH] blocks, then c[b + FarColumns.ROCK] down to low. Each strip is clipped
                // at low, and empty ones are dropped in side.
                int low = wet[neighbour(k, dir)];
                if (low >= top[k]) continue;
                // Two strips: c[b + FarColumns.SURFACE] from the soil's foot up to the top, and c[b + FarColumns.ROCK] below it.
                if (scale >= TWO_STRIPS_FROM) {
                    side(dir, i, j, Math.max(g - 1 - soil, low), top[k], c[b + FarColumns.SURFACE], biome, x, z);
                    side(dir, i, j, low, g - 1 - soil, c[b + FarColumns.ROCK], biome, x, z);
                    continue;
                }
                if (c[b + FarColumns.CAP] >= 0) side(dir, i, j, Math.max(g, low), g + 1, c[b + FarColumns.CAP], biome, x, z);
                side(dir, i, j, Math.max(g - 1, low), g, c[b + FarColumns.SURFACE], biome, x, z);
                side(dir, i, j, Math.max(g - 1 - soil, low), g - 1, c[b + FarColumns.SOIL], biome, x, z);
                side(dir, i, j, low, g - 1 - soil, c[b + FarColumns.ROCK], biome, x, z);
            }
        }

        private final List<int[]> sides = new ArrayList<>();
        private final List<int[]> flats = new ArrayList<>();

        /** Staged for joining; records are {dir, u, v, y0, y1, sprite, tint}. */
        private void side(int dir, int i, int j, int y0, int y1, int state, Biome biome, double x, double z) {
            if (y1 <= y0 || !solid(state)) return;
            boolean ns = dir == NORTH || dir == SOUTH;
            // For north and south faces, u and v swap so that v always runs along the face's
            // width, the axis joinSides merges.
            sides.add(new int[] {dir, ns ? j : i, ns ? i : j, y0, y1,
                FarBand.this.colors.sideSprite(FarBand.this.world, state)
                    | (FarBand.this.colors.material(FarBand.this.world, state) << 16),
                FarBand.this.colors.sideTint(FarBand.this.world, state, biome, x, z)});
        }

        /** Stages a column's run tops, bottoms and uncovered sides. */
        private void runFaces(int i, int j) {
            int k = at(i, j), b = base(k), first = c[b + FarColumns.RUNS_FROM], n = c[b + FarColumns.RUNS];
            var biome = biome(k);
            double x = x0 + i * scale, z = z0 + j * scale;
            for (int r = first; r < first + n; r++) {
                int y0 = runs[3 * r], y1 = runs[3 * r + 1], state = runs[3 * r + 2];
                if (!solid(state) || y1 <= y0) continue;
                // A run's top is drawn only when no solid run starts right on it. Its bottom is
                // drawn only when it sits above this column's ground or water and no solid run
                // ends under it.
                if (!runStarts(k, y1)) flats.add(new int[] {UP, y1,
                    FarBand.this.colors.sprite(FarBand.this.world, state)
                        | (FarBand.this.colors.material(FarBand.this.world, state) << 16),
                    FarBand.this.colors.tint(FarBand.this.world, state, biome, x, z), j, i});
                if (y0 > wet[k] && !runEnds(k, y0)) flats.add(new int[] {DOWN, y0,
                    FarBand.this.colors.sprite(FarBand.this.world, state)
                        | (FarBand.this.colors.material(FarBand.this.world, state) << 16),
                    FarBand.this.colors.tint(FarBand.this.world, state, biome, x, z), j, i});
                for (int dir = NORTH; dir <= EAST; dir++) {
                    int nk = neighbour(k, dir), from = Math.max(y0, wet[nk]);
                    // Start above the neighbour's top or water, then cut out
                    // the neighbour's solid runs.
                    var open = new ArrayList<int[]>();
                    if (from < y1) open.add(new int[] {from, y1});
                    int nb = base(nk), nFirst = c[nb + FarColumns.RUNS_FROM], nCount = c[nb + FarColumns.RUNS];
                    for (int nr = nFirst; nr < nFirst + nCount && !open.isEmpty(); nr++) {
                        if (!solid(runs[3 * nr + 2])) continue;
                        // Each solid neighbour run splits the open ranges around itself, e.g. [10,
                        // 20) minus [12, 15) leaves [10, 12) and [15, 20).
                        int ny0 = runs[3 * nr], ny1 = runs[3 * nr + 1];
                        var left = new ArrayList<int[]>();
                        for (int[] o : open) {
                            if (ny1 <= o[0] || ny0 >= o[1]) {
                                left.add(o);
                                continue;
                            }
                            if (ny0 > o[0]) left.add(new int[] {o[0], ny0});
                            if (ny1 < o[1]) left.add(new int[] {ny1, o[1]});
                        }
                        open = left;
                    }
                    for (int[] o : open) side(dir, i, j, o[0], o[1], state, biome, x, z);
                }
            }
        }

        private void joinSides() {
            sides.sort((p, q) -> {
                // v is compared last, so faces that differ only in v sit next to each other in
                // order.
                for (int f : new int[] {0, 1, 3, 4, 5, 6, 2}) {
                    int d = Integer.compare(p[f], q[f]);
                    if (d != 0) return d;
                }
                return 0;
            });
            int[] run = null;
            int length = 0;
            for (int[] s : sides) {
                // A face extends the strip only when every other field matches and its v follows
                // on directly. A v on a chunk edge starts a new strip.
                if (run != null && s[0] == run[0] && s[1] == run[1] && s[3] == run[3] && s[4] == run[4]
                    && s[5] == run[5] && s[6] == run[6] && s[2] == run[2] + length && s[2] % chunk != 0) {
                    length++;
                } else {
                    flush(run, length);
                    run = s;
                    length = 1;
                }
            }
            flush(run, length);
        }

        private void joinFlats() {
            flats.sort((p, q) -> {
                // Flats sort by dir, y, sprite, tint, j, i, so faces of one row merge along i.
                // Rows then sort with j last and stack into rects of equal i0 and width, never
                // across a chunk edge.
                for (int f = 0; f < 6; f++) {
                    int d = Integer.compare(p[f], q[f]);
                    if (d != 0) return d;
                }
                return 0;
            });
            var rows = new ArrayList<int[]>(); // {dir, plane, sprite, tint, j, i0, w}
            int[] run = null;
            for (int[] f : flats) {
                if (run != null && f[0] == run[0] && f[1] == run[1] && f[2] == run[2] && f[3] == run[3]
                    && f[4] == run[4] && f[5] == run[5] + run[6] && f[5] % chunk != 0) {
                    run[6]++;
                } else {
                    run = new int[] {f[0], f[1], f[2], f[3], f[4], f[5], 1};
                    rows.add(run);
                }
            }
            rows.sort((p, q) -> {
                for (int f : new int[] {0, 1, 2, 3, 5, 6, 4}) {
                    int d = Integer.compare(p[f], q[f]);
                    if (d != 0) return d;
                }
                return 0;
            });
            int[] rect = null;
            int height = 0;
            for (int[] r : rows) {
                if (rect != null && r[0] == rect[0] && r[1] == rect[1] && r[2] == rect[2] && r[3] == rect[3]
                    && r[5] == rect[5] && r[6] == rect[6] && r[4] == rect[4] + height && r[4] % chunk != 0) {
                    height++;
                } else {
                    if (rect != null) emit(rect[0], rect[5], rect[4], rect[1], rect[6], height, 0,
                        rect[2] & 0xFFFF, rect[2] >>> 16, rect[3], 0);
                    rect = r;
                    height = 1;
                }
            }
            if (rect != null) emit(rect[0], rect[5], rect[4], rect[1], rect[6], height, 0,
                rect[2] & 0xFFFF, rect[2] >>> 16, rect[3], 0);
        }

        /** s = {dir, u, v, y0, y1, sprite, tint}. */
        private void flush(int[] s, int length) {
            if (s == null) return;
            int dir = s[0];
            boolean ns = dir == NORTH || dir == SOUTH;
            int i = ns ? s[2] : s[1], j = ns ? s[1] : s[2];
            // The merged length becomes the width and y1 - y0 the height.
            emit(dir, i, j, s[3], length, s[4] - s[3], 0, s[5] & 0xFFFF, s[5] >>> 16, s[6], 0);
        }
    }
}
