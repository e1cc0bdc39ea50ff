package net.cyrivio.farview;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.lwjgl.opengl.GL20C;
import org.slf4j.LoggerFactory;

/// Every far-view mesh the shader path draws, all of them packed in ONE [DhBuffer] with one offset uniform.
///
/// It holds three things. The BANDS around the player. The GROUND tiles at the LOD levels. The TREE squares. Band tiles
/// hold a solid part and a water part.
///
/// Ranges are drawn SUB-TILE. Each ground tile is cut into 64 slices and each band tile into 16 parts, every one its own
/// run of quads, and a piece that something else already draws is skipped. Contiguous runs are merged into one draw.
///
/// Ground also comes in two VARIANTS, crowned and bare, and which one a slice draws is a distance test against the tree
/// radius.
final class DhMeshes implements AutoCloseable {
    /**
     * The buffer holds every layer; each uploaded run is addressed by its start, and freed with
     * the same quad count it was put with.
     */
    private final DhBuffer buffer;
    private final FarColors colors;
    private final int levels;

    /// Trees drawn by the far view reach this far from the player. Zero means no trees at all. [#resetTrees] refreshes it.
    private float treeRadius;

    /// The band rings, solid and water held as separate runs.
    private Ring[] rings = new Ring[0];

    /// Ground tiles held by level and slot, per variant. The samples are held as well so a tile can be remeshed when a
    /// neighbor arrives or when what its level needs changes.
    private final FarSampler.Tile[][] samples;
    private static final int CROWNED = 0;
    private static final int BARE = 1;
    private final int[][][] groundStart;
    private final int[][][] groundQuads;

    /// Per tile, per variant, the drawable ranges of every slice.
    private final int[][][][] groundRanges;
    private final int[][][][] waterRanges;

    /// Per ground slot the mask the tile was last meshed for (see [#needs]); slots whose mask changed get remeshed by
    /// [#remesh].
    private final int[][] meshedNeeds;
    private int remeshAt;

    /// Tree squares, by slot.
    private int treeSide;
    private int[] treeX;
    private int[] treeZ;
    private int[] treeStart;
    private int[] treeQuads;
    private int[][] treeRanges;

    /// Diagnosis switch for pinning down visual artifacts: 1 = band, 2 = ground, 4 = trees. Default everything; mask to
    /// isolate a layer ("-Dsprezfarview.debugParts=2" draws the ground only).
    private static final int PARTS = Integer.getInteger("sprezfarview.debugParts", 7);

    private static final class Ring {
        final FarBand band;
        final int side;
        final int[] x;
        final int[] z;

        /// Per slot: the run in the big buffer, -1 if not uploaded.
        final int[] start;
        final int[] solid;
        final int[] water;
        /// Per slot the drawable sub-ranges (see [DhMesh.Band#ranges]).
        final int[][] ranges;
        /// Reused buffers for sorting the seen slots (see [DhMeshes#drawRing]).
        final int[] order;
        final double[] distance;

        Ring(FarBand band) {
            this.band = band;
            side = band.side;
            x = filled(band.slots, Integer.MIN_VALUE);
            z = filled(band.slots, Integer.MIN_VALUE);
            start = filled(band.slots, -1);
            solid = new int[band.slots];
            water = new int[band.slots];
            ranges = new int[band.slots][];
            order = new int[band.slots];
            distance = new double[band.slots];
        }

        /// The slot holds this tile, uploaded and ready.
        boolean drawn(int tx, int tz) {
            // floorMod keeps negative tile coordinates in range, e.g. tx = -1 with side 8 gives
            // column 7. Tiles far apart share a slot, so the stored x and z tell which tile is
            // actually held.
            int slot = Math.floorMod(tz, side) * side + Math.floorMod(tx, side);
            return band.ready[slot] && x[slot] == tx && z[slot] == tz && start[slot] >= 0;
        }
    }

    DhMeshes(FarColors colors, int levels, FarRings band, FarTrees trees, int most) {
        this.colors = colors;
        this.levels = levels;
        buffer = new DhBuffer(most);
        makeBand(band);
        samples = new FarSampler.Tile[levels][FarSampler.SLOTS];
        groundStart = new int[2][levels][FarSampler.SLOTS];
        groundQuads = new int[2][levels][FarSampler.SLOTS];
        groundRanges = new int[2][levels][FarSampler.SLOTS][];
        waterRanges = new int[2][levels][FarSampler.SLOTS][];
        meshedNeeds = new int[levels][FarSampler.SLOTS];
        // Only the starts need filling: -1 marks a variant not uploaded, and every draw test reads
        // start >= 0. The quad counts already start at 0.
        for (int[][] v : groundStart) for (int[] s : v) Arrays.fill(s, -1);
        makeTrees(trees);
    }

    private void makeBand(FarRings band) {
        // With no rings the band layer draws nothing, and bandCoversAll never reports coverage.
        rings = new Ring[band == null ? 0 : band.rings.length];
        for (int r = 0; r < rings.length; r++) rings[r] = new Ring(band.rings[r]);
    }

    private void makeTrees(FarTrees trees) {
        // With no trees there is one empty slot and radius 0, so variant() and needs() choose
        // crowned everywhere.
        treeSide = trees == null ? 1 : trees.side;
        treeRadius = trees == null ? 0 : trees.radius;
        int treeSlots = treeSide * treeSide;
        treeX = filled(treeSlots, Integer.MIN_VALUE);
        treeZ = filled(treeSlots, Integer.MIN_VALUE);
        treeStart = filled(treeSlots, -1);
        treeQuads = new int[treeSlots];
        treeRanges = new int[treeSlots][];
    }

    /// The band changed: old slots give their quads back and the rings are remade empty.
    void resetBand(FarRings band) {
        // Solid and water went up as one run, so the slot is freed once with their sum.
        for (Ring ring : rings) for (int slot = 0; slot < ring.start.length; slot++) buffer.free(ring.start[slot], ring.solid[slot] +
                ring.water[slot]);
        makeBand(band);
    }

    /// The trees changed: drop every square and remake the slots for the new trees.
    void resetTrees(FarTrees trees) {
        for (int slot = 0; slot < treeStart.length; slot++) buffer.free(treeStart[slot], treeQuads[slot]);
        makeTrees(trees);
    }

    private static int[] filled(int n, int value) {
        int[] a = new int[n];
        Arrays.fill(a, value);
        return a;
    }

    long bytes() {
        return buffer.bytes();
    }

    long quadsHeld() {
        return buffer.held;
    }

    /// Counts of meshes made, for the periodic log line.
    private int bandTiles;
    private int groundTiles;
    private int treeSquares;

    /// A band tile arrived: free its slot's old run and upload the new one.
    void band(FarRings.Made made) {
        Ring ring = null;
        // Rings are matched by identity with the band that made the tile; a tile from a replaced
        // band finds none and is dropped.
        for (Ring r : rings) if (r.band == made.ring()) ring = r;
        if (ring == null) return; // tile of a ring no longer held
        FarBand.Tile t = made.tile();
        int slot = Math.floorMod(t.tz(), ring.side) * ring.side + Math.floorMod(t.tx(), ring.side);
        buffer.free(ring.start[slot], ring.solid[slot] + ring.water[slot]);
        ring.start[slot] = -1;
        ring.solid[slot] = 0;
        ring.water[slot] = 0;

        DhMesh.Band dh = t.dh();
        if (dh == null) return;
        // One run holds the solid and the water quads together; the ranges from the mesh index
        // into this run.
        int start = buffer.put(dh.quads(), 0, dh.solid() + dh.water());
        // Logs once every 500 band tiles.
        if (++bandTiles % 500 == 0) LoggerFactory.getLogger("sprezfarview").info("Far view: shader meshes: {} band tiles, {} " +
                "ground tiles, {} tree squares made; {} quads held ({} MB of room)", bandTiles, groundTiles, treeSquares, buffer.held, buffer.bytes() >> 20);
        // The slot is stamped even when the upload fails; with no start it is never drawn.
        ring.x[slot] = t.tx();
        ring.z[slot] = t.tz();
        if (start < 0) return; // buffer full: the slot stays empty
        ring.start[slot] = start;
        ring.solid[slot] = dh.solid();
        ring.water[slot] = dh.water();
        ring.ranges[slot] = dh.ranges();
    }

    /// A ground tile arrived: mesh it, then remesh the neighbors whose meshes read its samples.
    void ground(FarSampler.Tile t, FarSampler sampler) {
        int l = t.level();
        int slot = slot(t.tx(), t.tz());
        samples[l][slot] = t;
        groundTiles++;
        mesh(l, t.tx(), t.tz(), sampler);
        // A tile's mesh reads the tiles east, south and south-east of it, so the west, north and north-west ones change.
        mesh(l, t.tx() - 1, t.tz(), sampler);
        mesh(l, t.tx(), t.tz() - 1, sampler);
        mesh(l, t.tx() - 1, t.tz() - 1, sampler);
    }

    /// Tiles sit in an 8 by 8 grid of slots at every level.
    private static int slot(int tx, int tz) {
        return Math.floorMod(tz, FarSampler.TILES) * FarSampler.TILES + Math.floorMod(tx, FarSampler.TILES);
    }

    /// The held tile on the slot, or null: tiles share slots, so identity is the coordinates.
    private FarSampler.Tile held(int l, int tx, int tz) {
        FarSampler.Tile t = samples[l][slot(tx, tz)];
        return t != null && t.tx() == tx && t.tz() == tz ? t : null;
    }

    /// One tile, both variants, from whatever neighbors are held now.
    private void mesh(int l, int tx, int tz, FarSampler sampler) {
        FarSampler.Tile t = held(l, tx, tz);
        if (t == null) return;
        int slot = slot(tx, tz);
        // The needs are recorded even when an upload below fails, so remesh only retries a slot
        // after its needs change again or a neighbor arrives.
        int needs = needs(sampler, l);
        meshedNeeds[l][slot] = needs;
        for (int v = 0; v <= 1; v++) {
            // Both variants are freed first, even one no longer needed, so a variant dropped from
            // the needs gives its quads back.
            buffer.free(groundStart[v][l][slot], groundQuads[v][l][slot]);
            groundStart[v][l][slot] = -1;
            groundQuads[v][l][slot] = 0;
            if ((needs & (1 << v)) == 0) continue; // variant not needed at this level
            DhMesh.Terrain mesh = DhMesh.terrain(t, held(l, tx + 1, tz), held(l, tx, tz + 1), held(l, tx + 1, tz + 1), sampler.spacing(l),
                    v == CROWNED, colors);
            // Each quad takes 16 entries of the array, e.g. 160 entries make 10 quads.
            int quads = mesh.quads().length / DhMesh.QUAD_INTS;
            int start = buffer.put(mesh.quads(), 0, quads);
            if (start < 0) continue; // buffer full: the variant stays unmeshed
            groundStart[v][l][slot] = start;
            groundQuads[v][l][slot] = quads;
            groundRanges[v][l][slot] = mesh.ground();
            waterRanges[v][l][slot] = mesh.water();
        }
    }

    /// A tree square arrived: free its slot's old run and upload the new mesh.
    void trees(FarTrees.Tile t, Vec3 cam) {
        int slot = Math.floorMod(t.tz(), treeSide) * treeSide + Math.floorMod(t.tx(), treeSide);
        buffer.free(treeStart[slot], treeQuads[slot]);
        treeStart[slot] = -1;
        treeQuads[slot] = 0;

        // The square is 256 blocks wide; its center is measured from the camera only on arrival,
        // so the flag passed below stays as it was while the camera moves.
        double cx = (t.tx() + 0.5) * FarTrees.TILE - cam.x;
        double cz = (t.tz() + 0.5) * FarTrees.TILE - cam.z;
        DhMesh.Trees mesh = DhMesh.trees(t, Math.hypot(cx, cz) > 1024);
        treeSquares++;
        int quads = mesh.quads().length / DhMesh.QUAD_INTS;
        int start = buffer.put(mesh.quads(), 0, quads);
        treeX[slot] = t.tx();
        treeZ[slot] = t.tz();
        if (start < 0) return; // buffer full: the square stays empty
        treeStart[slot] = start;
        treeQuads[slot] = quads;
        treeRanges[slot] = mesh.ranges();
    }

    /// A ground draw needs its tile current AND meshed for at least one variant.
    private boolean groundDrawn(FarSampler sampler, int l, int tx, int tz) {
        int slot = slot(tx, tz);
        // ready holds one bit per slot. The wanted coordinates are asked by column (slot % 8) and
        // row (slot / 8).
        return (sampler.ready[l] >> slot & 1) != 0
                && sampler.wantedX(l, slot % FarSampler.TILES) == tx && sampler.wantedZ(l, slot / FarSampler.TILES) == tz
                && held(l, tx, tz) != null && (groundStart[CROWNED][l][slot] >= 0 || groundStart[BARE][l][slot] >= 0);
    }

    /// Does anything else already draw this square? Inside the far view's own reach, chunks the game draws, the next finer
    /// ground level, or the band.
    private boolean covered(FarView.Frame f, int l, int x0, int z0, int size) {
        // Distance to the farthest corner, so the square counts as inside the own reach only when
        // all of it is, with a 16-block margin.
        double dx = Math.max(Math.abs(x0 - f.cam().x), Math.abs(x0 + size - f.cam().x));
        double dz = Math.max(Math.abs(z0 - f.cam().z), Math.abs(z0 + size - f.cam().z));
        if (Math.hypot(dx, dz) < f.own() - 16) return true;
        if (gameDrawsAll(f, x0, z0, size)) return true;
        // Level 0 has no finer level under it; only the band can cover it.
        if (l == 0) return bandCoversAll(0, rings.length, f, x0, z0, size);
        // The next finer level, when its tile is drawn.
        int span = FarSampler.T * f.sampler().spacing(l - 1);
        if (groundDrawn(f.sampler(), l - 1, Math.floorDiv(x0, span), Math.floorDiv(z0, span))) return true;
        return bandCoversAll(0, rings.length, f, x0, z0, size);
    }

    /// The game side holds every chunk of the square AND draws every one.
    private static boolean gameDrawsAll(FarView.Frame f, int x0, int z0, int size) {
        int cx0 = Math.floorDiv(x0, 16), cz0 = Math.floorDiv(z0, 16);
        int cx1 = Math.floorDiv(x0 + size - 1, 16), cz1 = Math.floorDiv(z0 + size - 1, 16);
        // Any chunk outside the game's mask window counts as not drawn.
        if (cx0 < f.maskX() || cz0 < f.maskZ() || cx1 >= f.maskX() + f.maskSide() || cz1 >= f.maskZ() + f.maskSide()) return false;
        for (int cz = cz0; cz <= cz1; cz++) for (int cx = cx0; cx <= cx1; cx++) if (!f.gameDraws(cx, cz)) return false;
        return true;
    }

    /// Some ring from first up to below draws every tile under the square.
    private boolean bandCoversAll(int first, int below, FarView.Frame f, int x0, int z0, int size) {
        // Distance to the nearest point of the square; 0 when the camera is over it.
        double near = Math.hypot(Math.max(0, Math.max(x0 - f.cam().x, f.cam().x - x0 - size)), Math.max(0, Math.max(z0 - f.cam().z, f.cam().z -
                z0 - size)));
        // drawRing passes r - 3, which can be negative; only the rings below the one drawing are
        // asked.
        for (int r = Math.max(0, first); r < below; r++) {
            Ring ring = rings[r];
            int tb = ring.band.tileBlocks;
            if (near > ring.band.outer + tb || size > 2 * tb) continue; // out of the ring's reach, or too big for its tiles
            boolean all = true;
            for (int bz = Math.floorDiv(z0, tb); all && bz <= Math.floorDiv(z0 + size - 1, tb); bz++) for (int bx =
                    Math.floorDiv(x0, tb); bx <= Math.floorDiv(x0 + size - 1, tb); bx++) if (!ring.drawn(bx, bz)) {
                all = false;
                break;
            }
            if (all) return true;
        }
        return false;
    }

    /// Frustum test of a camera-relative box, grown by 4 blocks each way.
    private static boolean seen(FrustumIntersection view, double x0, double y0, double z0, double x1, double y1, double z1) {
        // Mask 0b1111 tests only JOML's left, right, bottom and top planes, so the near and far
        // planes never cull.
        int r = view.intersectAab((float) x0 - 4, (float) y0 - 4, (float) z0 - 4, (float) x1 + 4, (float) y1 + 4, (float) z1 + 4, 0b1111);
        return r == FrustumIntersection.INSIDE || r == FrustumIntersection.INTERSECT;
    }

    /// Camera-relative offset of a mesh origin, shifted by 512 on x and z.
    private static void offset(int uniform, double x, double y, double z, Vec3 cam) {
        // The subtraction runs in double before the float cast, so distant coordinates keep their
        // precision in the uniform.
        GL20C.glUniform3f(uniform, (float) (x - DhMesh.PAD - cam.x), (float) (y - cam.y), (float) (z - DhMesh.PAD - cam.z));
    }

    /// One pass, solid or water: the band rings, then the trees (solid pass only), then the ground tiles slice by slice.
    void draw(boolean water, int offsetUniform, FarView.Frame f) {
        Vec3 cam = f.cam();
        buffer.bind();

        if ((PARTS & 1) != 0) for (int r = 0; r < rings.length; r++) drawRing(r, water, offsetUniform, f);
        if (!water) drawTrees(offsetUniform, f);
        FarSampler sampler = f.sampler();
        // When the ground bit is off the level loop has no iterations.
        for (int l = 0; l < ((PARTS & 2) != 0 ? levels : 0); l++) {
            int s = sampler.spacing(l);
            int span = FarSampler.T * s;
            // For example spacing 4 gives a 128-block tile and 16-block slices.
            int sub = span / DhMesh.SUBS; // 8 by 8 slices per tile
            for (int slot = 0; slot < FarSampler.SLOTS; slot++) {
                FarSampler.Tile t = samples[l][slot];
                if (t == null || !groundDrawn(sampler, l, t.tx(), t.tz())) continue;
                int x0 = t.tx() * span, z0 = t.tz() * span;
                // The box reaches one spacing past the tile because the mesh also uses the samples
                // of the tiles east and south.
                if (!seen(f.view(), x0 - cam.x, -64 - cam.y, z0 - cam.z, x0 + span + s - cam.x, 1024 - cam.y, z0 + span + s -
                        cam.z)) continue;
                int runFirst = -1, runCount = 0, runVariant = -1;
                boolean placed = false;
                for (int k = 0; k < DhMesh.SUBS * DhMesh.SUBS; k++) {
                    // Slice k sits in column k % 8 and row k / 8.
                    int sx = x0 + k % DhMesh.SUBS * sub, sz = z0 + k / DhMesh.SUBS * sub;
                    // Water draws from the crowned variant when it is meshed; solid picks the variant per slice.
                    int v = water ? (groundStart[CROWNED][l][slot] >= 0 ? CROWNED : BARE) : variant(l, slot, f.cam(), sx, sz, sub);
                    int[] ranges = water ? waterRanges[v][l][slot] : groundRanges[v][l][slot];
                    // The ranges hold a pair per slice, first and count, relative to that
                    // variant's start.
                    int count = ranges == null ? 0 : ranges[2 * k + 1];
                    boolean drawn = count > 0 && !covered(f, l, sx, sz, sub);
                    // Coalesce with the previous run when the ranges are contiguous in the same variant.
                    if (drawn && runCount > 0 && runVariant == v && runFirst + runCount == ranges[2 * k]) runCount += count;
                    else {
                        if (runCount > 0) {
                            if (!placed) {
                                // The offset is set once per tile, and only when that tile
                                // actually draws something.
                                offset(offsetUniform, x0, DhMesh.BOTTOM, z0, cam);
                                placed = true;
                            }
                            buffer.draw(groundStart[runVariant][l][slot] + runFirst, runCount);
                            runCount = 0;
                        }
                        if (drawn) {
                            runFirst = ranges[2 * k];
                            runCount = count;
                            runVariant = v;
                        }
                    }
                }
                if (runCount > 0) {
                    if (!placed) offset(offsetUniform, x0, DhMesh.BOTTOM, z0, cam);
                    buffer.draw(groundStart[runVariant][l][slot] + runFirst, runCount);
                }
            }
        }
        buffer.unbind();
    }

    /// One band ring: gather the in-frustum slots, sort them near to far, and draw each slot in 16 parts, skipping the
    /// parts something else already draws.
    private void drawRing(int r, boolean water, int offsetUniform, FarView.Frame f) {
        Vec3 cam = f.cam();
        Ring ring = rings[r];
        int tb = ring.band.tileBlocks;

        int seenCount = 0;
        for (int slot = 0; slot < ring.start.length; slot++) {
            int n = water ? ring.water[slot] : ring.solid[slot];
            if (n == 0 || !ring.drawn(ring.x[slot], ring.z[slot])) continue;
            double x0 = (double) ring.x[slot] * tb, z0 = (double) ring.z[slot] * tb;
            // Band boxes reach up to 512, the ground boxes to 1024.
            if (!seen(f.view(), x0 - cam.x, -64 - cam.y, z0 - cam.z, x0 + tb - cam.x, 512 - cam.y, z0 + tb - cam.z)) continue;
            ring.order[seenCount++] = slot;
            // Distances are stored by slot, not by position in the order, because the comparator
            // looks them up by slot.
            ring.distance[slot] = Math.hypot(x0 + tb / 2.0 - cam.x, z0 + tb / 2.0 - cam.z);
        }
        // Near to far by tile center.
        Integer[] sorted = new Integer[seenCount];
        for (int k = 0; k < seenCount; k++) sorted[k] = ring.order[k];
        Arrays.sort(sorted, (a, b) -> Double.compare(ring.distance[a], ring.distance[b]));

        // The parts form a 4 by 4 grid of 16 * scale blocks each, e.g. scale 2 gives 32-block
        // parts.
        int parts = 16, part = 16 * ring.band.scale;
        for (int slot : sorted) {
            offset(offsetUniform, (double) ring.x[slot] * tb, DhMesh.BOTTOM, (double) ring.z[slot] * tb, cam);
            int[] ranges = ring.ranges[slot];
            // The 16 water pairs follow the 16 solid pairs in the same array.
            int base = water ? 2 * parts : 0;
            int runFirst = -1, runCount = 0;
            for (int k = 0; k < parts; k++) {
                int first = ranges[base + 2 * k], count = ranges[base + 2 * k + 1];
                int px = ring.x[slot] * tb + k % 4 * part, pz = ring.z[slot] * tb + k / 4 * part;
                // Ring 0 asks only about the chunk at the part's corner. Outer rings skip a part
                // when the game draws all of its chunks or one of up to three inner rings covers
                // it.
                boolean drawn = count > 0 && (r == 0
                        ? !f.gameDraws(Math.floorDiv(px, 16), Math.floorDiv(pz, 16))
                        : !(gameDrawsAll(f, px, pz, part) || bandCoversAll(r - 3, r, f, px, pz, part)));
                // Contiguous runs coalesce into one draw.
                if (drawn && runCount > 0 && runFirst + runCount == first) runCount += count;
                else {
                    if (runCount > 0) {
                        buffer.draw(ring.start[slot] + runFirst, runCount);
                        runCount = 0;
                    }
                    if (drawn) {
                        runFirst = first;
                        runCount = count;
                    }
                }
            }
            if (runCount > 0) buffer.draw(ring.start[slot] + runFirst, runCount);
        }
    }

    /// Whether the finest drawn ground level under this 64-block square's center draws its bare variant there, so the tree
    /// square belongs on it.
    private boolean crownless(FarView.Frame f, int bx, int bz) {
        FarSampler sampler = f.sampler();
        // The center of the 64-block square, e.g. bx = -1 gives x = -32.
        int x = bx * 64 + 32, z = bz * 64 + 32;
        // Levels are tried from 0 upward, and the first drawn one decides.
        for (int l = 0; l < levels; l++) {
            int span = FarSampler.T * sampler.spacing(l);
            int tx = Math.floorDiv(x, span), tz = Math.floorDiv(z, span);
            if (!groundDrawn(sampler, l, tx, tz)) continue;
            int sub = span / DhMesh.SUBS;
            // Asked for the slice holding the center, the same one the ground draw decided.
            return variant(l, slot(tx, tz), f.cam(), Math.floorDiv(x, sub) * sub, Math.floorDiv(z, sub) * sub, sub) == BARE;
        }
        return false; // no ground drawn here
    }

    /// The variant a slice draws: bare within the tree radius, crowned beyond it, and the other one when the wanted one is
    /// not meshed.
    private int variant(int l, int slot, Vec3 cam, int x0, int z0, int size) {
        // The farthest corner is measured, so a slice is bare only when all of it lies within the
        // tree radius.
        double dx = Math.max(Math.abs(x0 - cam.x), Math.abs(x0 + size - cam.x));
        double dz = Math.max(Math.abs(z0 - cam.z), Math.abs(z0 + size - cam.z));
        int want = treeRadius > 0 && Math.hypot(dx, dz) <= treeRadius ? BARE : CROWNED;
        // Callers check groundDrawn first, so at least one variant is meshed here.
        return groundStart[want][l][slot] >= 0 ? want : 1 - want;
    }

    /// Which variants a level needs, as bits 1 << variant: bare where the level reaches inside the tree radius, crowned
    /// where it reaches past it.
    private int needs(FarSampler sampler, int l) {
        // The inner edge is 96 spacings of the finer level. The outer edge is 160 spacings to the
        // corner, e.g. spacing 4 gives about 905 blocks.
        double inner = l == 0 ? 0 : 96.0 * sampler.spacing(l - 1);
        double outer = 160.0 * sampler.spacing(l) * Math.sqrt(2);
        // Bit 2 is 1 << BARE and bit 1 is 1 << CROWNED.
        int n = (treeRadius > 0 && inner < treeRadius ? 2 : 0) | (outer > treeRadius ? 1 : 0);
        return n == 0 ? 1 : n; // at least the crowned variant
    }

    /// Remeshes up to most ground tiles whose needs changed, continuing round robin from the last call.
    void remesh(FarSampler sampler, int most) {
        // The cursor moves before it is used, so each call starts after the last slot it handled,
        // and it visits each slot at most once per call.
        for (int n = 0; n < levels * FarSampler.SLOTS && most > 0; n++) {
            remeshAt = (remeshAt + 1) % (levels * FarSampler.SLOTS);
            int l = remeshAt / FarSampler.SLOTS, slot = remeshAt % FarSampler.SLOTS;
            FarSampler.Tile t = samples[l][slot];
            if (t == null || meshedNeeds[l][slot] == needs(sampler, l)) continue;
            mesh(l, t.tx(), t.tz(), sampler);
            most--;
        }
    }

    /// Tree squares, in 64-block parts: within the tree radius, not entirely inside the far view's own reach, not covered
    /// by the band, and over ground drawn bare.
    private void drawTrees(int offsetUniform, FarView.Frame f) {
        Vec3 cam = f.cam();
        FarTrees trees = f.trees();
        if (trees == null || (PARTS & 4) == 0) return;
        for (int slot = 0; slot < treeStart.length; slot++) {
            if (treeStart[slot] < 0 || !trees.ready[slot] || trees.wantedX(slot % treeSide) != treeX[slot] || trees.wantedZ(slot / treeSide) !=
                    treeZ[slot]) continue;
            // A tree square spans 256 blocks, in a 4 by 4 grid of 64-block parts.
            int x0 = treeX[slot] * FarTrees.TILE, z0 = treeZ[slot] * FarTrees.TILE;
            if (!seen(f.view(), x0 - cam.x, -64 - cam.y, z0 - cam.z, x0 + FarTrees.TILE - cam.x, 512 - cam.y, z0 + FarTrees.TILE - cam.z)) continue;
            boolean placed = false;
            int[] ranges = treeRanges[slot];
            for (int k = 0; k < 16; k++) {
                int count = ranges[2 * k + 1];
                if (count == 0) continue;
                int bx = Math.floorDiv(x0, 64) + k % 4, bz = Math.floorDiv(z0, 64) + k / 4;
                // Nearest and farthest points of the part, not its center.
                double sx0 = bx * 64 - cam.x, sz0 = bz * 64 - cam.z;
                double near = Math.hypot(Math.max(0, Math.max(sx0, -(sx0 + 64))), Math.max(0, Math.max(sz0, -(sz0 + 64))));
                double far = Math.hypot(Math.max(Math.abs(sx0), Math.abs(sx0 + 64)), Math.max(Math.abs(sz0), Math.abs(sz0 + 64)));
                // Parts wholly beyond the tree radius, or wholly inside the own reach, are
                // skipped.
                if (near > treeRadius || far < f.own()) continue;
                if (bandCoversAll(0, rings.length, f, bx * 64, bz * 64, 64)) continue;
                if (!crownless(f, bx, bz)) continue;
                if (!placed) {
                    offset(offsetUniform, x0, DhMesh.BOTTOM, z0, cam);
                    placed = true;
                }
                buffer.draw(treeStart[slot] + ranges[2 * k], count);
            }
        }
    }

    @Override
    public void close() {
        buffer.close();
    }
}
