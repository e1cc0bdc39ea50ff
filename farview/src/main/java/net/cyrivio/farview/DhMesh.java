package net.cyrivio.farview;

import java.util.Arrays;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds the quad lists for the far mesh: block materials, band faces, terrain
 * tiles with their skirts and water, and tree boxes.
 *
 * <p>Every quad is 16 ints, four per vertex: x+512 | (y+64)&lt;&lt;16,
 * z+512 | sky light 15&lt;&lt;16, colour, material id | facing&lt;&lt;8.</p>
 */
final class DhMesh {
    static final int VERTEX_INTS = 4;
    static final int QUAD_INTS = VERTEX_INTS * 4;
    /** Coordinate bias: world y+64 so heights stay positive, x/z+512. */
    static final int BOTTOM = -64;
    static final int PAD = 512;
    // material ids
    static final int MAT_UNKNOWN = 0, MAT_LEAVES = 1, MAT_STONE = 2, MAT_WOOD = 3,
            MAT_METAL = 4, MAT_DIRT = 5, MAT_LAVA = 6, MAT_DEEPSLATE = 7,
            MAT_SNOW = 8, MAT_SAND = 9, MAT_TERRACOTTA = 10, MAT_NETHER = 11,
            MAT_WATER = 12, MAT_GRASS = 13, MAT_ILLUMINATED = 15;
    // facing ids (u3 high byte)
    static final int DOWN = 0, UP = 1, NORTH = 2, SOUTH = 3, WEST = 4, EAST = 5;
    /** Full sky light. */
    private static final int LIGHT = 15;
    static final int WATER_ALPHA = 180;

    /** Band sections per side. */
    static final int BAND_CHUNKS = 4;
    /** Terrain tile subsection grid: 8x8 subsections of 4x4 cells. */
    static final int SUBS = 8, SUB_CELLS = 4;
    /** Tree sections per side, each a 64-block square. */
    static final int TREE_SUBS = 4;

    private DhMesh() {
    }

    /** Block state -> material id. */
    static int material(BlockState s) {
        // Checks run in order and the first match wins. Water, lava and leaves come before the
        // light test, and the broad stone and pickaxe test runs last so the narrower groups above
        // keep their own ids. Any exception from a state lookup yields MAT_UNKNOWN.
        try {
            if (s.is(Blocks.WATER)) return MAT_WATER;
            if (s.is(Blocks.LAVA) || s.is(Blocks.MAGMA_BLOCK)) return MAT_LAVA;
            if (s.is(BlockTags.LEAVES) || s.getBlock() instanceof LeavesBlock) return MAT_LEAVES;
            // Any light-emitting state not matched above becomes illuminated, even a log or stone.
            if (s.getLightEmission() > 0) return MAT_ILLUMINATED;
        if (s.is(BlockTags.LOGS) || s.is(BlockTags.PLANKS) || s.is(BlockTags.WOODEN_FENCES)
                    || s.is(BlockTags.WOODEN_STAIRS) || s.is(BlockTags.WOODEN_SLABS)) return MAT_WOOD;
        if (s.is(Blocks.SNOW) || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.POWDER_SNOW) || s.is(BlockTags.ICE)) return MAT_SNOW;
        if (s.is(BlockTags.SAND) || s.is(Blocks.SANDSTONE) || s.is(Blocks.RED_SANDSTONE) || s.is(Blocks.GRAVEL)) return MAT_SAND;
        if (s.is(BlockTags.TERRACOTTA)) return MAT_TERRACOTTA;
        if (s.is(Blocks.DEEPSLATE) || s.is(Blocks.COBBLED_DEEPSLATE) || s.is(Blocks.TUFF)) return MAT_DEEPSLATE;
        if (s.is(Blocks.GRASS_BLOCK) || s.is(BlockTags.FLOWERS) || s.is(Blocks.SHORT_GRASS) || s.is(Blocks.TALL_GRASS) || s.is(Blocks.FERN) || s.is(Blocks.MOSS_BLOCK)) return MAT_GRASS;
            if (s.is(BlockTags.DIRT) || s.is(Blocks.MUD) || s.is(Blocks.CLAY)) return MAT_DIRT;
            if (s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.MINEABLE_WITH_PICKAXE)) return MAT_STONE;
        } catch (RuntimeException ignored) {
            // fall through to unknown
        }
        return MAT_UNKNOWN;
    }

    static int rgba(int rgb, int alpha) {
        // Swaps the red and blue bytes and puts alpha on top: rgba(0x112233, 255) is 0xFF332211.
        // alpha is expected in 0..255.
        return ((rgb >> 16) & 0xFF) | (((rgb >> 8) & 0xFF) << 8) | ((rgb & 0xFF) << 16) | (alpha << 24);
    }

    static int times(int a, int b) {
        // Per-channel product over 255, truncated, with the top byte dropped. 0x808080 times
        // 0xFF0000 gives 0x800000.
        return ((((a >> 16) & 0xFF) * ((b >> 16) & 0xFF) / 255) << 16)
                | ((((a >> 8) & 0xFF) * ((b >> 8) & 0xFF) / 255) << 8)
                | ((a & 0xFF) * (b & 0xFF) / 255);
    }

    static int scaled(int rgb, float f) {
        // Per-channel scale, rounded and clamped to 0..255: 0x646464 at 0.7 gives 0x464646.
        return (Math.clamp(Math.round(((rgb >> 16) & 0xFF) * f), 0, 255) << 16)
                | (Math.clamp(Math.round(((rgb >> 8) & 0xFF) * f), 0, 255) << 8)
                | Math.clamp(Math.round((rgb & 0xFF) * f), 0, 255);
    }

    static int mix(int a, int b, float t) {
        // Linear blend per channel with no clamp, so t is expected within 0..1. t=0 gives a and
        // t=1 gives b.
        return (Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t) << 16)
                | (Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t) << 8)
                | Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
    }

    /** Desaturate and darken the sprite-average canopy colour. */
    static int leaves(int rgb) {
        final float r = (rgb >> 16) & 0xFF;
        final float g = (rgb >> 8) & 0xFF;
        final float b = rgb & 0xFF;
        final float grey = 0.299f * r + 0.587f * g + 0.114f * b;
        // Keeps 90% of each channel's distance from the luma grey, then darkens to 72%: (100, 200,
        // 50) becomes (76, 141, 43).
        return (Math.clamp(Math.round((grey + (r - grey) * 0.9f) * 0.72f), 0, 255) << 16)
                | (Math.clamp(Math.round((grey + (g - grey) * 0.9f) * 0.72f), 0, 255) << 8)
                | Math.clamp(Math.round((grey + (b - grey) * 0.9f) * 0.72f), 0, 255);
    }

    static final class Quads {
        int[] data;
        int count;

        Quads(int capacity) {
            // At least 16 quads, whatever the request.
            this.data = new int[QUAD_INTS * Math.max(16, capacity)];
        }

        private int next() {
            // count is in quads. The array doubles when the next quad would not fit, so data is
            // usually longer than count quads, and only the first count are valid.
            if (QUAD_INTS * (this.count + 1) > this.data.length) {
                this.data = Arrays.copyOf(this.data, this.data.length * 2);
            }
            return QUAD_INTS * this.count++;
        }

        void add(int x0, int y0, int z0, int c0,
                 int x1, int y1, int z1, int c1,
                 int x2, int y2, int z2, int c2,
                 int x3, int y3, int z3, int c3,
                 int material, int facing) {
            final int at = this.next();
            // Material is cut to 8 bits. Facing sits from bit 8 up and is not masked.
            final int extra = (material & 0xFF) | (facing << 8);
            vertex(at, x0, y0, z0, c0, extra);
            vertex(at + VERTEX_INTS, x1, y1, z1, c1, extra);
            vertex(at + 2 * VERTEX_INTS, x2, y2, z2, c2, extra);
            vertex(at + 3 * VERTEX_INTS, x3, y3, z3, c3, extra);
        }

        private void vertex(int at, int x, int y, int z, int color, int extra) {
            // Coordinates are biased, then clamped to 16 bits: x=-10 stores 502 and y=-64 stores
            // 0. Anything below those flattens to 0.
            this.data[at] = Math.clamp(x + PAD, 0, 65535) | (Math.clamp(y - BOTTOM, 0, 65535) << 16);
            this.data[at + 1] = Math.clamp(z + PAD, 0, 65535) | (LIGHT << 16); // u1,v1: z + sky 15
            this.data[at + 2] = color;
            this.data[at + 3] = extra;
        }

        /** 5 faces of an axis-aligned box (no bottom): min/max corners, one colour. */
        void box(int x0, int y0, int z0, int x1, int y1, int z1, int color, int material) {
            this.add(x0, y1, z0, color, x0, y1, z1, color, x1, y1, z1, color, x1, y1, z0, color, material, UP);
            this.add(x0, y0, z0, color, x0, y1, z0, color, x1, y1, z0, color, x1, y0, z0, color, material, NORTH);
            this.add(x0, y0, z1, color, x1, y0, z1, color, x1, y1, z1, color, x0, y1, z1, color, material, SOUTH);
            this.add(x0, y0, z0, color, x0, y0, z1, color, x0, y1, z1, color, x0, y1, z0, color, material, WEST);
            this.add(x1, y0, z0, color, x1, y1, z0, color, x1, y1, z1, color, x1, y0, z1, color, material, EAST);
        }

        int[] trimmed() {
            return Arrays.copyOf(this.data, QUAD_INTS * this.count);
        }
    }

    /**
     * One band's quads: the opaque quads of all 16 sections, then the water
     * quads of all sections; {@code ranges} holds an offset and a count per
     * section, opaque first.
     */
    record Band(int[] quads, int solid, int water, int[] ranges) {
    }

    /**
     * faces holds count faces of 4 ints each. floors is a 64x64 grid, row by z. The result is
     * split into 16 sections.
     */
    static Band band(int[] faces, int count, int[] floors, FarColors colors, int scale) {
        final int chunks = BAND_CHUNKS * BAND_CHUNKS;
        Quads[] solid = new Quads[chunks];
        Quads[] water = new Quads[chunks];
        for (int k = 0; k < chunks; k++) {
            solid[k] = new Quads(count / chunks + 16);
            water[k] = new Quads(16);
        }
        for (int f = 0; f < count; f++) {
            final int q0 = faces[4 * f];
            final int q1 = faces[4 * f + 1];
            final int q2 = faces[4 * f + 2];
            final int q3 = faces[4 * f + 3];
            // Each face is four ints. q0 holds x (7 bits), z (7 bits), direction (3 bits at 14)
            // and flags (3 bits at 17). q1 holds y+64 (12 bits), width (9 bits at 12) and height
            // (11 bits from 21). q2 holds the sprite (16 bits) and the material (4 bits at 16),
            // and q3 holds a 24-bit tint.
            final int x = q0 & 0x7F;
            final int z = (q0 >> 7) & 0x7F;
            final int dir = (q0 >> 14) & 0x7;
            final int flags = (q0 >> 17) & 0x7;
            final int y = (q1 & 0xFFF) - 64;
            int w = (q1 >> 12) & 0x1FF;
            int h = (q1 >>> 21) & 0x7FF;
            // face position -> one of the 4x4 sections
            final int chunk = Math.min(BAND_CHUNKS - 1, x / 16) + BAND_CHUNKS * Math.min(BAND_CHUNKS - 1, z / 16);
            int sx = x;
            int sz = z;
            // Only the horizontal position and extents are scaled; y never is. h is scaled only
            // for up and down faces, where it runs along z rather than upward.
            if (scale != 1) {
                sx *= scale;
                sz *= scale;
                w *= scale;
                if (dir == FarBand.UP || dir == FarBand.DOWN) h *= scale;
            }
            final int sprite = q2 & 0xFFFF;
            final int material = (q2 >> 16) & 0xF;
            final int tint = q3 & 0xFFFFFF;
            final boolean wet = (flags & FarBand.FLAG_WATER) != 0;
            final int rgb = times(colors.spriteColor(sprite), tint);
            // Water uses only the tint, at alpha 180 of 255 (about 71%). Solid faces multiply
            // the sprite average by the tint, and leaves are muted further.
            final int color = wet ? rgba(tint, WATER_ALPHA)
                    : rgba(material == MAT_LEAVES ? leaves(rgb) : rgb, 255);
            final Quads out = wet ? water[chunk] : solid[chunk];
            // underwater floor: a sand-material quad at the shallowest depth found under the face
            if (wet && dir == FarBand.UP) {
                final int aw = (q1 >> 12) & 0x1FF;
                final int ah = (q1 >>> 21) & 0x7FF;
                // Only strictly smaller depths replace the start of 255. If no cell is read,
                // or every depth is 255, the floor comes out black and 255 blocks below y.
                int depth = 255;
                int under = 0;
                for (int zy = z; zy < Math.min(64, z + ah); zy++) {
                    for (int zx = x; zx < Math.min(64, x + aw); zx++) {
                        // Each floors entry holds the depth in bits 16..23 and an RGB565
                        // colour in the low 16 bits. The probe uses the unscaled face
                        // rectangle, clipped to the 64x64 grid.
                        final int c = floors[64 * zy + zx];
                        if ((c >> 16 & 255) < depth) {
                            depth = c >> 16 & 255;
                            under = c;
                        }
                    }
                }
                // RGB565 to 8-bit channels: red 31, green 63 and blue 31 each become 255, so
                // 0xFFFF gives white.
                final int fc = rgba(((under >> 11 & 31) * 255 / 31) << 16
                        | ((under >> 5 & 63) * 255 / 63) << 8 | ((under & 31) * 255 / 31), 255);
                // The floor sits at least one block below the water face, even at depth 0.
                final int fy = y - Math.max(1, depth);
                solid[chunk].add(sx, fy, sz, fc, sx, fy, sz + h, fc, sx + w, fy, sz + h, fc, sx + w, fy, sz, fc, MAT_SAND, UP);
            }
            // south and east faces sit one scaled block further out
            switch (dir) {
                case FarBand.UP -> out.add(sx, y, sz, color, sx, y, sz + h, color, sx + w, y, sz + h, color, sx + w, y, sz, color, wet ? MAT_WATER : material, UP);
                case FarBand.DOWN -> out.add(sx, y, sz, color, sx + w, y, sz, color, sx + w, y, sz + h, color, sx, y, sz + h, color, material, DOWN);
                case FarBand.NORTH -> out.add(sx, y, sz, color, sx, y + h, sz, color, sx + w, y + h, sz, color, sx + w, y, sz, color, material, NORTH);
                case FarBand.SOUTH -> out.add(sx, y, sz + scale, color, sx + w, y, sz + scale, color, sx + w, y + h, sz + scale, color, sx, y + h, sz + scale, color, material, SOUTH);
                case FarBand.WEST -> out.add(sx, y, sz, color, sx, y, sz + w, color, sx, y + h, sz + w, color, sx, y + h, sz, color, material, WEST);
                default -> out.add(sx + scale, y, sz, color, sx + scale, y + h, sz, color, sx + scale, y + h, sz + w, color, sx + scale, y, sz + w, color, material, EAST);
            }
        }
        int solidTotal = 0;
        int waterTotal = 0;
        for (int k = 0; k < chunks; k++) {
            solidTotal += solid[k].count;
            waterTotal += water[k].count;
        }
        final int[] all = new int[QUAD_INTS * (solidTotal + waterTotal)];
        final int[] ranges = new int[4 * chunks];
        int at = 0;
        // Offsets and counts are in quads, not ints. Water offsets start after the last opaque
        // quad, so ranges[32..63] point past solidTotal.
        for (int k = 0; k < chunks; k++) { // opaque of all sections
            ranges[2 * k] = at;
            ranges[2 * k + 1] = solid[k].count;
            System.arraycopy(solid[k].data, 0, all, QUAD_INTS * at, QUAD_INTS * solid[k].count);
            at += solid[k].count;
        }
        for (int k = 0; k < chunks; k++) { // then water of all sections
            ranges[2 * chunks + 2 * k] = at;
            ranges[2 * chunks + 2 * k + 1] = water[k].count;
            System.arraycopy(water[k].data, 0, all, QUAD_INTS * at, QUAD_INTS * water[k].count);
            at += water[k].count;
        }
        return new Band(all, solidTotal, waterTotal, ranges);
    }

    /**
     * A tile mesh: ground quads, then water quads, plus one range per 4x4-cell
     * subsection in {@code ground} and in {@code water} (64 subsections,
     * {@code [2*s]} offset, {@code [2*s+1]} count).
     */
    record Terrain(int[] quads, int[] ground, int[] water) {
    }

    /**
     * Meshes one 32x32 tile. The east and south edge points, and the south-east
     * corner, are read from the neighbouring tiles when those are given. With
     * {@code crowns}, tree canopy raises and tints the surface.
     */
    static Terrain terrain(FarSampler.Tile tile, FarSampler.Tile east, FarSampler.Tile south,
            FarSampler.Tile southEast, int s, boolean crowns, FarColors colors) {
        final int n = 32;
        final int m = n + 1;
        final float[] y = new float[m * m];       // surface height (terrain, water floor or canopy top)
        final float[] yLiquid = new float[m * m]; // water surface height (-infinity = none)
        final int[] c = new int[m * m];           // surface colour
        final int[] r = new int[m * m];           // rock colour for steep faces
        final int[] bc = new int[m * m];          // water body colour
        final int[] mat = new int[m * m];         // material id
        for (int gy = 0; gy < m; gy++) {
            for (int gx = 0; gx < m; gx++) {
                // edge points come from the neighbouring tile when there is one
                FarSampler.Tile tile2 = tile;
                int gx2 = gx;
                int gz2 = gy;
                // The south-east corner is tested first. Without that neighbour it falls through
                // to the plain clamp below, not to east or south.
                if (gx == n && gy == n && southEast != null) {
                    tile2 = southEast;
                    gx2 = 0;
                    gz2 = 0;
                } else if (gx == n && gy < n && east != null) {
                    tile2 = east;
                    gx2 = 0;
                } else if (gy == n && gx < n && south != null) {
                    tile2 = south;
                    gz2 = 0;
                }
                // A coordinate of 32 reaches here only when no neighbour was used. It clamps to
                // 31, repeating the tile's last row or column.
                final int cx = Math.min(gx2, n - 1);
                final int cz = Math.min(gz2, n - 1);
                final int at = cz * n + cx;
                final int ti = gy * m + gx;
                final int info = tile2.info()[at];
                final float h = tile2.heights()[at];
                final int ground = times(colors.spriteColor(info & 0xFFFF), tile2.ground()[at]);
                r[ti] = colors.spriteColor(tile2.rock()[at] & 0xFFFF);
                mat[ti] = (info >>> 25) & 0xF;
                // info packs the sprite in the low 16 bits, the water depth in bits 16..23, the
                // wet flag in bit 24 and the material in bits 25..28.
                if ((info & FarSampler.FLAG_WATER) != 0) {
                    // water: the surface is the floor, depth blocks below the water
                    final int depth = (info >> 16) & 0xFF;
                    yLiquid[ti] = h;
                    // y becomes the floor, at least one block below the surface. The water colour
                    // comes from the low 24 bits of canopy.
                    y[ti] = h - Math.max(1, depth);
                    bc[ti] = tile2.canopy()[at] & 0xFFFFFF;
                    c[ti] = ground;
                } else {
                    yLiquid[ti] = Float.NEGATIVE_INFINITY;
                    final int canopy = tile2.canopy()[at];
                    // The top byte of canopy is cover. The mix reaches the full canopy colour at
                    // cover 1/1.4, about 0.71, and cover 0.5 gives t=0.7. Only cover above 0.5
                    // switches the material to leaves.
                    final float cover = (canopy >>> 24) / 255f;
                    if (crowns && cover > 0f) {
                        y[ti] = h + tile2.crowns()[at];
                        c[ti] = mix(ground, canopy & 0xFFFFFF, Math.min(1f, cover * 1.4f));
                        if (cover > 0.5f) {
                            mat[ti] = MAT_LEAVES;
                        }
                    } else {
                        y[ti] = h;
                        c[ti] = ground;
                    }
                }
            }
        }
        // ---- subsection passes: 64 leaves of 4x4 cells ----
        final Quads out = new Quads(n * n + 4 * n * SUBS);
        final Quads water = new Quads(64);
        final int[] groundRanges = new int[2 * SUBS * SUBS];
        final int[] waterRanges = new int[2 * SUBS * SUBS];
        final int skirt = Math.max(4, s); // skirt depth below the lower edge end
        for (int zb = 0; zb < SUBS; zb++) {
            for (int xb = 0; xb < SUBS; xb++) {
                final int sub = zb * SUBS + xb;
                groundRanges[2 * sub] = out.count;
                waterRanges[2 * sub] = water.count;
                final int bx = xb * SUB_CELLS;
                final int bz = zb * SUB_CELLS;
                for (int gy = bz; gy < bz + SUB_CELLS; gy++) {
                    for (int gx = bx; gx < bx + SUB_CELLS; gx++) {
                        cell(gx, gy, m, s, y, yLiquid, c, r, bc, mat, out, water);
                    }
                }
                // skirts along all four edges of the subsection
                for (int k = 0; k < SUB_CELLS; k++) {
                    skirtWest(bx, bz + k, m, s, skirt, y, c, out);
                    skirtEast(bx + SUB_CELLS, bz + k, m, s, skirt, y, c, out);
                    skirtNorth(bx + k, bz, m, s, skirt, y, c, out);
                    skirtSouth(bx + k, bz + SUB_CELLS, m, s, skirt, y, c, out);
                }
                groundRanges[2 * sub + 1] = out.count - groundRanges[2 * sub];
                waterRanges[2 * sub + 1] = water.count - waterRanges[2 * sub];
            }
        }
        // ground quads first, then the water quads
        final int[] all = Arrays.copyOf(out.data, QUAD_INTS * (out.count + water.count));
        System.arraycopy(water.data, 0, all, QUAD_INTS * out.count, QUAD_INTS * water.count);
        for (int i = 0; i < 2 * SUBS * SUBS; i += 2) {
            // Water quads were appended after every ground quad, so each water offset shifts by
            // the ground count. The loop steps over offsets only.
            waterRanges[i] += out.count;
        }
        return new Terrain(all, groundRanges, waterRanges);
    }

    /** Tile grid coordinate -> block offset, centred in its cell. */
    private static int at(int gi, int s) {
        // With s=4, point 3 sits at 14 and point 32 at 130, exactly one tile width of 128 past
        // point 0, so edge points line up with point 0 of the neighbouring tile.
        return gi * s + s / 2;
    }

    /** One cell: slope-shaded ground quad, plus a flat water quad when a corner is wet. */
    private static void cell(int gx, int gy /* tile grid, 0..31 */, int m, int s,
                             float[] y, float[] yLiquid, int[] c, int[] r, int[] bc, int[] mat,
                             Quads out, Quads water) {
        final int i = gy * m + gx;
        final int ne = i + 1;
        final int sw = i + m;
        final int se = sw + 1;
        final float y0 = y[i];
        final float y1 = y[ne];
        final float y2 = y[se];
        final float y3 = y[sw];
        // slope from the four corners
        final float dx = ((y1 - y0) + (y2 - y3)) / (2f * s);
        final float dz = ((y3 - y0) + (y2 - y1)) / (2f * s);
        // This is the y part of the unit normal, 1 on flat ground. Below 0.6 means a slope steeper
        // than about 1.33 blocks per block.
        float ny = (float) (1.0 / Math.sqrt(dx * dx + dz * dz + 1.0));
        // steep cells become rock faces facing downhill
        final boolean steep = ny < 0.6f;
        // The larger slope axis decides the facing. Height falling toward +x (dx < 0) faces EAST,
        // and falling toward +z faces SOUTH.
        final int f = steep ? (Math.abs(dx) > Math.abs(dz) ? (dx < 0 ? EAST : WEST)
                : (dz < 0 ? SOUTH : NORTH)) : UP;
        final int c0;
        final int c1;
        final int c2;
        final int c3;
        final int m0;
        if (steep) {
            // rock face: rock colours, stone material
            c0 = rgba(r[i], 255);
            c1 = rgba(r[ne], 255);
            c2 = rgba(r[se], 255);
            c3 = rgba(r[sw], 255);
            m0 = MAT_STONE;
        } else {
            // Shade runs from 1.0 on flat ground down to 0.872 at the steep threshold ny=0.6.
            final float shade = 0.8f + 0.2f * ny * ny;
            c0 = rgba(scaled(c[i], shade), 255);
            c1 = rgba(scaled(c[ne], shade), 255);
            c2 = rgba(scaled(c[se], shade), 255);
            c3 = rgba(scaled(c[sw], shade), 255);
            m0 = mat[i];
        }
        final int xw = at(gx, s);
        final int xe = at(gx + 1, s);
        final int zn = at(gy, s);
        final int zs = at(gy + 1, s);
        // Corners go north-west, south-west, south-east, north-east.
        out.add(xw, Math.round(y0), zn, c0, xw, Math.round(y3), zs, c3,
                xe, Math.round(y2), zs, c2, xe, Math.round(y1), zn, c1, m0, f);
        // flat water quad at the highest wet corner
        float ml = Math.max(Math.max(yLiquid[i], yLiquid[ne]), Math.max(yLiquid[sw], yLiquid[se]));
        if (ml != Float.NEGATIVE_INFINITY) {
            final int waterY = Math.round(ml);
            // colour of the first wet corner
            int body = bc[yLiquid[i] == Float.NEGATIVE_INFINITY ? (yLiquid[ne] != Float.NEGATIVE_INFINITY ? ne : yLiquid[se] != Float.NEGATIVE_INFINITY ? se : sw) : i];
            final int wc = rgba(body, WATER_ALPHA);
            water.add(xw, waterY, zn, wc, xw, waterY, zs, wc, xe, waterY, zs, wc, xe, waterY, zn, wc, MAT_WATER, UP);
        }
    }

    /** Curtain walls along cell edges: darkened, reaching skirt blocks below the lower end. */
    private static void skirtWest(int ci, int gj, int m, int s, int skirt, float[] y, int[] c, Quads out) {
        final int a = gj * m + ci;
        final int b = a + m;
        final int x = at(ci, s);
        final int z0 = at(gj, s);
        final int z1 = at(gj + 1, s);
        final int y0 = Math.round(y[a]);
        final int y1 = Math.round(y[b]);
        // The wall runs from each end's own height down to skirt blocks below the lower end.
        final int low = Math.min(y0, y1) - skirt;
        final int ca = rgba(scaled(c[a], 0.7f), 255);
        final int cb = rgba(scaled(c[b], 0.7f), 255);
        out.add(x, low, z0, ca, x, low, z1, cb, x, y1, z1, cb, x, y0, z0, ca, MAT_DIRT, WEST);
    }

    private static void skirtEast(int ci, int gj, int m, int s, int skirt, float[] y, int[] c, Quads out) {
        final int a = gj * m + ci;
        final int b = a + m;
        final int x = at(ci, s);
        final int z0 = at(gj, s);
        final int z1 = at(gj + 1, s);
        final int y0 = Math.round(y[a]);
        final int y1 = Math.round(y[b]);
        final int low = Math.min(y0, y1) - skirt;
        final int ca = rgba(scaled(c[a], 0.7f), 255);
        final int cb = rgba(scaled(c[b], 0.7f), 255);
        out.add(x, low, z0, ca, x, y0, z0, ca, x, y1, z1, cb, x, low, z1, cb, MAT_DIRT, EAST);
    }

    private static void skirtNorth(int gi, int cj, int m, int s, int skirt, float[] y, int[] c, Quads out) {
        final int a = cj * m + gi;
        final int b = a + 1;
        final int z = at(cj, s);
        final int x0 = at(gi, s);
        final int x1 = at(gi + 1, s);
        final int y0 = Math.round(y[a]);
        final int y1 = Math.round(y[b]);
        final int low = Math.min(y0, y1) - skirt;
        final int ca = rgba(scaled(c[a], 0.7f), 255);
        final int cb = rgba(scaled(c[b], 0.7f), 255);
        out.add(x0, low, z, ca, x0, y0, z, ca, x1, y1, z, cb, x1, low, z, cb, MAT_DIRT, NORTH);
    }

    private static void skirtSouth(int gi, int cj, int m, int s, int skirt, float[] y, int[] c, Quads out) {
        final int a = cj * m + gi;
        final int b = a + 1;
        final int z = at(cj, s);
        final int x0 = at(gi, s);
        final int x1 = at(gi + 1, s);
        final int y0 = Math.round(y[a]);
        final int y1 = Math.round(y[b]);
        final int low = Math.min(y0, y1) - skirt;
        final int ca = rgba(scaled(c[a], 0.7f), 255);
        final int cb = rgba(scaled(c[b], 0.7f), 255);
        out.add(x0, low, z, ca, x1, low, z, cb, x1, y1, z, cb, x0, y0, z, ca, MAT_DIRT, SOUTH);
    }

    /**
     * A tile's tree quads, grouped by 64-block square in a 4x4 grid, with an
     * offset and a count per square in {@code ranges}.
     */
    record Trees(int[] quads, int[] ranges) {
    }

    static Trees trees(FarTrees.Tile tile, boolean simple) {
        final int n = tile.count();
        final int subs = TREE_SUBS * TREE_SUBS;
        final int[][] bySub = new int[subs][];
        final int[] counts = new int[subs];
        for (int t = 0; t < n; t++) {
            final float[] g = tile.geometry();
            final int b = t * FarTrees.GEOMETRY_FLOATS;
            // Each tree is 8 floats: x, y, z, height, crown base, radius and form code. x and z
            // pick one of 4x4 squares of 64 blocks, clamped so that outside positions fall into
            // the edge squares.
            final int sx = Math.clamp((int) (g[b] / 64f), 0, TREE_SUBS - 1);
            final int sz = Math.clamp((int) (g[b + 2] / 64f), 0, TREE_SUBS - 1);
            final int k = sz * TREE_SUBS + sx;
            if (bySub[k] == null) {
                bySub[k] = new int[16];
            } else if (counts[k] == bySub[k].length) {
                bySub[k] = Arrays.copyOf(bySub[k], counts[k] * 2);
            }
            bySub[k][counts[k]++] = t;
        }
        // This is an estimate. A full tree can emit four boxes, 20 quads, and out then grows past
        // it.
        final Quads out = new Quads(n * (simple ? 5 : 15));
        final int[] ranges = new int[2 * subs];
        for (int k = 0; k < subs; k++) {
            ranges[2 * k] = out.count;
            for (int c = 0; c < counts[k]; c++) {
                tree(tile, bySub[k][c], simple, out);
            }
            ranges[2 * k + 1] = out.count - ranges[2 * k];
        }
        return new Trees(out.trimmed(), ranges);
    }

    /** One tree as boxes: a trunk and crown columns, or a single crown column when simple. */
    private static void tree(FarTrees.Tile tile, int t, boolean simple, Quads out) {
        final float[] g = tile.geometry();
        final int b = t * FarTrees.GEOMETRY_FLOATS;
        final float fx = g[b];
        final float fy = g[b + 1];
        final float fz = g[b + 2];
        final float h = g[b + 3];
        final float base = g[b + 4];
        final float radius = Math.max(g[b + 5], 0.5f);
        final int raw = (int) g[b + 6];
        // crown form in the low 3 bits; 8 and up marks a dead tree
        final int crown = raw & 7;
        final boolean dead = raw >= 8;
        final int leaves = rgba(tile.colors()[2 * t], 255);
        final int wood = rgba(tile.colors()[2 * t + 1], 255);
        final float crownH = Math.max(h - base, 1f);
        // dead trees and form 2: plain stem only
        if (dead || crown == 2) {
            // In simple mode, bare stems of 6 blocks or less are dropped.
            if (simple && h <= 6f) {
                return;
            }
            // Stems start 2 blocks below the tree's y.
            column(out, fx, fy - 2f, fz, 0.5f, fy + h, wood, MAT_WOOD);
            return;
        }
        if (simple) {
            // simple: one leaf column for the crown
            final float radiusQ = crown == 1 ? radius * 0.7f : radius;
            final float lowQ = crown == 3 ? h - Math.max(1.5f, 0.2f * h) : base;
            column(out, fx, fy + lowQ, fz, radiusQ, fy + h, leaves, MAT_LEAVES);
            return;
        }
        // trunk, then the crown columns
        final float trunkTop = crown == 3 ? h : base + 0.3f * crownH;
        // Trees taller than 18 get a trunk of radius 1, otherwise 0.5. For form 3 the trunk reaches the top.
        column(out, fx, fy - 2f, fz, h > 18f ? 1f : 0.5f, fy + trunkTop, wood, MAT_WOOD);
        // The layers overlap: with base 4 and h 14 they span 4 to 8.5, 7.5 to 11.5 and 10.5 to 14
        // above fy.
        if (crown == 1) {        // three stacked, narrowing layers
            column(out, fx, fy + base, fz, radius, fy + base + 0.45f * crownH, leaves, MAT_LEAVES);
            column(out, fx, fy + base + 0.35f * crownH, fz, radius * 0.65f, fy + base + 0.75f * crownH, leaves, MAT_LEAVES);
            column(out, fx, fy + base + 0.65f * crownH, fz, radius * 0.3f + 0.5f, fy + h, leaves, MAT_LEAVES);
        } else if (crown == 3) { // short crown at the trunk top
            column(out, fx, fy + h - Math.max(1.5f, 0.15f * h), fz, radius, fy + h, leaves, MAT_LEAVES);
        } else {                 // two-tier crown
            column(out, fx, fy + base, fz, radius, fy + base + 0.7f * crownH, leaves, MAT_LEAVES);
            column(out, fx, fy + base + 0.5f * crownH, fz, radius * 0.65f, fy + h, leaves, MAT_LEAVES);
        }
    }

    /** Vertical box between two heights, the radius wide. */
    private static void column(Quads out, float x, float y0, float z, float r, float y1, int color, int material) {
        // Half-width is at least 0.5 and the box at least one block each way: x=10.5, r=0.5 gives
        // 10..11, and x=10.3 gives 9..11.
        final int x0 = (int) Math.floor(x - Math.max(r, 0.5f));
        final int x1 = Math.max(x0 + 1, (int) Math.ceil(x + Math.max(r, 0.5f)));
        final int z0 = (int) Math.floor(z - Math.max(r, 0.5f));
        final int z1 = Math.max(z0 + 1, (int) Math.ceil(z + Math.max(r, 0.5f)));
        final int b = Math.round(y0);
        // The top is at least one above the rounded bottom.
        final int top = Math.max(b + 1, Math.round(y1));
        out.box(x0, b, z0, x1, top, z1, color, material);
    }
}
