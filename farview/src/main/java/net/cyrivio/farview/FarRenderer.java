/*
 * Keeps GPU texel buffers for a distant-terrain view and draws it into a render target's colour
 * and depth. Ground sampler tiles, tree tiles and band ring tiles arrive through the three upload
 * overloads. Each is written at a toroidal slot, so a moving window overwrites old slots instead
 * of shifting data; band faces also take spans from paged buffers whose page count is shared by
 * all rings. When any sampler level has a ready tile, draw fills the std140 FarInfo block and
 * culls trees, band tiles and ground tiles against the frustum. It then issues band rings, trees,
 * ground tiles and the close floor in that order, all from one sequential quad index buffer.
 * resetBand and resetTrees rebuild their buffer sets, and close frees every GPU resource.
 */
package net.cyrivio.farview;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/**
 * Draws the far view: ground tiles, tree billboards and the band's rings, from texel buffers.
 */
final class FarRenderer implements AutoCloseable {

    /** The most window levels the buffers hold. */
    static final int MAX_LEVELS = 8;

    /** The widest chunk mask side, in chunks. */
    static final int MAX_MASK = 131;

    /**
     * T is a tile's side in samples: a ground tile at spacing s spans T*s blocks and is drawn as
     * T*T quads, so 6*T*T indices per tile.
     */
    private static final int N = FarSampler.N;
    private static final int T = FarSampler.T;
    /**
     * Each level's window is 8 by 8 slots, so a slot index floorMod(tz, 8) * 8 + floorMod(tx, 8)
     * runs 0 to 63 and fits one bit of the long readiness mask. Every slot holds TEXELS_PER_SLOT
     * values in each of the six sampler buffers.
     */
    private static final int SLOTS = 64;
    private static final int TEXELS_PER_SLOT = 1024;

    /**
     * One RGBA32F rect per sprite, 16 bytes each, so the sprite buffer is 8192 * 16 = 131,072
     * bytes; sprites past this count are never uploaded.
     */
    private static final int MAX_SPRITES = 8192;

    /** std140 Info block: 36 vec4s. */
    private static final int INFO_SIZE = 576;

    /** Developer toggles: -Dsprezfarview.debugParts is a bitmask
     *  (1 band, 2 ground, 4 trees, 8 close floor) and -Dsprezfarview.debugRings a band bitmask. */
    private static final int PARTS = Integer.getInteger("sprezfarview.debugParts", 15);
    /**
     * The default 127 sets seven bits, one per ring index, and draw tests bit r before drawing
     * ring r; the PARTS default of 15 turns on all four parts.
     */
    private static final int RINGS = Integer.getInteger("sprezfarview.debugRings", 127);

    /** How long a band tile takes to fade in after it arrives. */
    private static final long FADE_NANOS = 400_000_000L;

    /** Quads per tree for near tree tiles, and for the rest. */
    private static final int TREE_QUADS = 20;
    /**
     * placeTrees picks 20 or 5 quads per tree by distance, but each slot's vertex range in
     * drawTrees is always sized for TREE_QUADS.
     */
    private static final int TREE_QUADS_AFAR = 5;

    /**
     * Ground tiles: reads all six per-level sampler buffers plus sprites, chunk mask and band
     * mask, with both faces kept and no vertex buffer, since draw binds none.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(
                    RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("sprezfarview", "pipeline/far_view"))
            .withVertexShader(Identifier.fromNamespaceAndPath("sprezfarview", "core/farview"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("sprezfarview", "core/farview"))
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("FarInfo", UniformType.UNIFORM_BUFFER)
                    .withUniform("FarHeight", UniformType.TEXEL_BUFFER, GpuFormat.R32_FLOAT)
                    .withUniform("FarCrown", UniformType.TEXEL_BUFFER, GpuFormat.R32_FLOAT)
                    .withUniform("FarGround", UniformType.TEXEL_BUFFER, GpuFormat.RGBA8_UNORM)
                    .withUniform("FarCanopy", UniformType.TEXEL_BUFFER, GpuFormat.RGBA8_UNORM)
                    .withUniform("FarSample", UniformType.TEXEL_BUFFER, GpuFormat.R32_UINT)
                    .withUniform("FarRock", UniformType.TEXEL_BUFFER, GpuFormat.R32_UINT)
                    .withUniform("FarSprites", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
                    .withUniform("FarChunks", UniformType.TEXEL_BUFFER, GpuFormat.R8_UINT)
                    .withUniform("FarBandMask", UniformType.TEXEL_BUFFER, GpuFormat.R8_UINT)
                    .withUniform("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("Sampler2", UniformType.COMBINED_IMAGE_SAMPLER)
                    .build())
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(false)
            .build();

    /** Tree billboards, from per-tree geometry words. */
    private static final RenderPipeline TREES = RenderPipeline.builder(
                    RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("sprezfarview", "pipeline/far_view_trees"))
            .withVertexShader(Identifier.fromNamespaceAndPath("sprezfarview", "core/farview_trees"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("sprezfarview", "core/farview_trees"))
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("FarInfo", UniformType.UNIFORM_BUFFER)
                    .withUniform("FarTreeGeometry", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
                    .withUniform("FarTreeColors", UniformType.TEXEL_BUFFER, GpuFormat.RGBA8_UNORM)
                    .withUniform("FarTreeTiles", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
                    .withUniform("FarChunks", UniformType.TEXEL_BUFFER, GpuFormat.R8_UINT)
                    .withUniform("FarBandMask", UniformType.TEXEL_BUFFER, GpuFormat.R8_UINT)
                    .withUniform("Sampler2", UniformType.COMBINED_IMAGE_SAMPLER)
                    .build())
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(false)
            .build();

    /** The band's rings of block faces. */
    private static final RenderPipeline BAND = RenderPipeline.builder(
                    RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("sprezfarview", "pipeline/far_view_band"))
            .withVertexShader(Identifier.fromNamespaceAndPath("sprezfarview", "core/farview_band"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("sprezfarview", "core/farview_band"))
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("FarInfo", UniformType.UNIFORM_BUFFER)
                    .withUniform("BandFaces", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_UINT)
                    .withUniform("BandTiles", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
                    .withUniform("BandWater", UniformType.TEXEL_BUFFER, GpuFormat.R32_UINT)
                    .withUniform("FarSprites", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
                    .withUniform("FarChunks", UniformType.TEXEL_BUFFER, GpuFormat.R8_UINT)
                    .withUniform("FarBandMask", UniformType.TEXEL_BUFFER, GpuFormat.R8_UINT)
                    .withUniform("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("Sampler2", UniformType.COMBINED_IMAGE_SAMPLER)
                    .build())
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(true)
            .build();

    /**
     * The close floor: the ground bindings without FarRock and FarBandMask; draw issues a single
     * quad with it.
     */
    private static final RenderPipeline FLOOR = RenderPipeline.builder(
                    RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("sprezfarview", "pipeline/far_view_floor"))
            .withVertexShader(Identifier.fromNamespaceAndPath("sprezfarview", "core/farview_floor"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("sprezfarview", "core/farview_floor"))
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("FarInfo", UniformType.UNIFORM_BUFFER)
                    .withUniform("FarHeight", UniformType.TEXEL_BUFFER, GpuFormat.R32_FLOAT)
                    .withUniform("FarCrown", UniformType.TEXEL_BUFFER, GpuFormat.R32_FLOAT)
                    .withUniform("FarGround", UniformType.TEXEL_BUFFER, GpuFormat.RGBA8_UNORM)
                    .withUniform("FarCanopy", UniformType.TEXEL_BUFFER, GpuFormat.RGBA8_UNORM)
                    .withUniform("FarSample", UniformType.TEXEL_BUFFER, GpuFormat.R32_UINT)
                    .withUniform("FarSprites", UniformType.TEXEL_BUFFER, GpuFormat.RGBA32_FLOAT)
                    .withUniform("FarChunks", UniformType.TEXEL_BUFFER, GpuFormat.R8_UINT)
                    .withUniform("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER)
                    .withUniform("Sampler2", UniformType.COMBINED_IMAGE_SAMPLER)
                    .build())
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(false)
            .build();

    /**
     * Capped at MAX_LEVELS; it sizes the six sampler buffers and bounds every loop over sampler
     * levels, so tiles of higher levels are dropped on upload.
     */
    private final int levels;
    /**
     * Each of these six holds levels * SLOTS * TEXELS_PER_SLOT four-byte texels, addressed by slot
     * * TEXELS_PER_SLOT.
     */
    private final GpuBuffer heights;
    private final GpuBuffer crowns;
    private final GpuBuffer ground;
    private final GpuBuffer canopy;
    private final GpuBuffer samples;
    private final GpuBuffer rock;
    private final GpuBuffer sprites;
    /**
     * One byte per chunk, MAX_MASK squared; draw rewrites its first side*side bytes every frame,
     * so side must stay within MAX_MASK.
     */
    private final GpuBuffer chunks;
    /**
     * Not final because resetTrees closes and replaces all three tree buffers.
     */
    private GpuBuffer treeGeometry;
    private GpuBuffer treeColors;
    private GpuBuffer treeTiles;
    /**
     * The number of tree tile slots; tree uploads whose modular slot reaches this count are
     * dropped.
     */
    private int treeSlots;

    /** The band's rings, one buffer set each. */
    private Ring[] rings = new Ring[0];

    /** The rings, each with its own fixed strip of the shared mask and its own draw order. */
    private final class Ring {
        /**
         * The FarBand this ring mirrors; upload(FarRings.Made) picks the ring by reference
         * equality with it.
         */
        final FarBand band;
        final int slots;
        /**
         * First byte of this ring's strip in bandMask: the sum of slots of all earlier rings, set
         * in makeBand.
         */
        final int maskOffset;
        /**
         * 16 bytes per slot (camera-relative corner, scale, ring index), rewritten every frame by
         * placeBand.
         */
        final GpuBuffer tiles;
        /**
         * 64 * 64 ints per slot, written whole on each tile upload.
         */
        final GpuBuffer water;
        /**
         * faces and rooms run in step: page p's GPU buffer and its free-span tracker share index
         * p.
         */
        final List<GpuBuffer> faces = new ArrayList<>();   // pages
        final List<Spans> rooms = new ArrayList<>();
        /**
         * Face index across pages, page * BAND_PAGE + offset; count 0 means the slot holds no
         * faces and is never drawn.
         */
        final int[] start;
        final int[] count;
        /**
         * The tile's height range, used as the vertical bounds of the slot's frustum test in
         * placeBand.
         */
        final int[] low;
        final int[] high;
        /**
         * Tile coordinates last uploaded into each slot, compared on the next upload to keep the
         * fade time of a refreshed tile.
         */
        final int[] heldX;
        final int[] heldZ;
        /**
         * arrived is a System.nanoTime stamp; seen and distance are per-frame results that
         * placeBand recomputes for every slot.
         */
        final long[] arrived;
        final boolean[] seen;
        final double[] distance;
        /**
         * Starts as {0}, so drawBand draws nothing until placeBand has filled it.
         */
        int[] order = new int[1];   // [n, slots...]
        /**
         * Faces currently allocated in this ring; every upload subtracts the slot's old count and
         * adds the new one.
         */
        long held;

        /**
         * Builds per-slot arrays and the tiles and water buffers; face pages are created later,
         * only when take finds no room.
         */
        Ring(FarBand band, int maskOffset) {
            this.band = band;
            this.slots = band.slots;
            this.maskOffset = maskOffset;
            start = new int[slots];
            count = new int[slots];
            low = new int[slots];
            high = new int[slots];
            heldX = new int[slots];
            heldZ = new int[slots];
            // No tile held yet; with count still 0, the first upload into a slot always counts as
            // a new arrival.
            Arrays.fill(heldX, Integer.MIN_VALUE);
            arrived = new long[slots];
            seen = new boolean[slots];
            distance = new double[slots];
            int usage = 264;   // copy destination, texel buffer
            GpuDevice device = RenderSystem.getDevice();
            tiles = device.createBuffer(() -> "Far view band tiles " + band.scale, usage,
                    (long) slots * 4 * Integer.BYTES);
            water = device.createBuffer(() -> "Far view band water " + band.scale, usage,
                    (long) slots * 64 * 64 * Integer.BYTES);
        }

        /**
         * A slot draws only when the band marks it ready and it holds faces; an empty or failed
         * upload leaves count 0, which keeps it undrawn and its fade at 0.
         */
        boolean drawn(int k) {
            return band.ready[k] && count[k] > 0;
        }

        /** The 0-255 arrival fade: ramps a tile in rather than popping. */
        int fade(int k, long now) {
            if (!drawn(k)) return 0;
            // The fade is a linear ramp from 1 at arrival to 255 after FADE_NANOS: 200 ms after
            // arrival it is 1 + 254 * 200,000,000 / 400,000,000 = 128.
            return (int) Math.min(255, 1 + 254 * (now - arrived[k]) / FADE_NANOS);
        }

        /** Uploads a made tile at its modular slot: the window moves by toroidal overwrite. */
        void upload(FarBand.Tile tile) {
            int side = band.side;
            // Tile coordinates wrap into the side by side window: with side 5, tile (7, -1) gives
            // floorMod(-1, 5) = 4 and floorMod(7, 5) = 2, slot 4 * 5 + 2 = 22.
            int slot = Math.floorMod(tile.tz(), side) * side + Math.floorMod(tile.tx(), side);

            // The offset is slot times this tile's byte size, which lines up with the 64 * 64-int
            // slot regions only when each water array has 4096 ints.
            ByteBuffer w = MemoryUtil.memAlloc(tile.water().length * Integer.BYTES);
            try {
                w.asIntBuffer().put(tile.water());
                RenderSystem.getDevice().createCommandEncoder()
                        .writeToBuffer(water.slice((long) slot * w.capacity(), w.capacity()), w);
            } finally {
                MemoryUtil.memFree(w);
            }

            // A re-upload of the same coordinates into a slot that still has faces keeps the old
            // arrival time, so a refreshed tile does not ramp its fade again from 1.
            boolean again = heldX[slot] == tile.tx() && heldZ[slot] == tile.tz() && count[slot] > 0;
            heldX[slot] = tile.tx();
            heldZ[slot] = tile.tz();
            if (!again) {
                arrived[slot] = System.nanoTime();
            }

            // The old span is given back before take, so the new faces can reuse the same room.
            if (count[slot] > 0) {
                rooms.get(start[slot] / BAND_PAGE).give(start[slot] % BAND_PAGE, count[slot]);
            }
            held -= count[slot];
            count[slot] = 0;
            // Capping at BAND_PAGE keeps a tile's span inside one page; faces beyond the cap are
            // not uploaded.
            int n = Math.min(tile.count(), BAND_PAGE);
            // An empty tile returns here with count 0, so the slot stops drawing and its fade byte
            // drops to 0.
            if (n == 0) return;
            int at = take(n);   // may grow the page list, so do it before the buffer lookup
            if (at < 0) {
                // full is shared by all rings and only makeBand clears it, so the warning is
                // logged once per band set; the tile stays undrawn with count 0.
                if (!full) {
                    full = true;
                    LoggerFactory.getLogger("sprezfarview").warn(
                            "Far view: the band's buffers are full ({} faces): -Dsprezfarview.bandFaces for more",
                            (long) mostPages * BAND_PAGE);
                }
                return;
            }

            ByteBuffer b = MemoryUtil.memAlloc(n * 16);
            try {
                int[] f = tile.faces();
                for (int k = 0; k < n; k++) {
                    int q = f[4 * k];
                    // Repacks the first face word: q bits 0-5 stay, bits 7-12 move to 6-11, 14-16
                    // to 12-14 and 17-19 to 15-17, so bits 6 and 13 of q are not carried. The slot
                    // index fills bit 18 upward, and the other three words are copied unchanged.
                    b.putInt((q & 63) | (((q >> 7) & 63) << 6) | (((q >> 14) & 7) << 12)
                            | (((q >> 17) & 7) << 15) | (slot << 18))
                            .putInt(f[4 * k + 1]).putInt(f[4 * k + 2]).putInt(f[4 * k + 3]);
                }
                // flip sets the limit to the n * 16 bytes written, which is the size of the page
                // slice it goes to.
                b.flip();
                RenderSystem.getDevice().createCommandEncoder()
                        .writeToBuffer(faces.get(at / BAND_PAGE).slice((long) (at % BAND_PAGE) * 16, (long) n * 16), b);
            } finally {
                MemoryUtil.memFree(b);
            }
            // The slot's span and height range are recorded only once the faces are written, so an
            // early return above leaves the slot empty.
            start[slot] = at;
            count[slot] = n;
            low[slot] = tile.low();
            high[slot] = tile.high();
            held += n;
        }

        /** A slot's span from the pages, a fresh page if none has room, or -1 if the
         *  page limit is met. */
        private int take(int n) {
            for (int p = 0; p < rooms.size(); p++) {
                int at = rooms.get(p).take(n);
                if (at >= 0) return p * BAND_PAGE + at;
            }
            if (pages >= mostPages) return -1;
            pages++;
            int p = faces.size();
            // p is a fresh local, so each label lambda keeps its own page number.
            faces.add(RenderSystem.getDevice().createBuffer(() -> "Far view band " + band.scale + " page " + p,
                    264, (long) BAND_PAGE * 16));
            rooms.add(new Spans(BAND_PAGE));
            return p * BAND_PAGE + rooms.get(p).take(n);
        }

        /**
         * Frees this ring's buffers only; the outer page count and full flag are reset by makeBand
         * after resetBand closes all rings.
         */
        void close() {
            for (GpuBuffer f : faces) f.close();
            tiles.close();
            water.close();
        }

    }

    /** The page size in faces: 2^bandPageBits. */
    private static final int BAND_PAGE = 1 << Integer.getInteger("sprezfarview.bandPageBits", 22);

    /** How many pages the band's face budget allows. */
    private final int mostPages = (int) Math.max(1,
            Long.getLong("sprezfarview.bandFaces", 64 << 20) / BAND_PAGE);
    /**
     * Pages allocated across all rings. With the defaults BAND_PAGE is 2^22 = 4,194,304 faces (64
     * MiB at 16 bytes a face) and mostPages is (64 << 20) / 2^22 = 16.
     */
    private int pages;
    private boolean full;

    /** One fade byte per band slot, across all rings. */
    private GpuBuffer bandMask;
    /**
     * Rotated after each draw, so the next frame maps a different buffer from the one the last
     * pass bound.
     */
    private final MappableRingBuffer info = new MappableRingBuffer(() -> "Far view", 130, INFO_SIZE);
    /**
     * Clamp-to-edge sampler for the block atlas, bound as Sampler0 by the ground, floor and band
     * pipelines.
     */
    private final GpuSampler atlasSampler;

    /**
     * With 8 levels, texels is 8 * 64 * 1024 = 524,288, so each sampler buffer takes 2 MiB.
     */
    FarRenderer(int levels, int treeSlots, FarRings band) {
        this.levels = Math.min(levels, MAX_LEVELS);
        long texels = (long) this.levels * SLOTS * TEXELS_PER_SLOT;
        int usage = 264;   // copy destination, texel buffer
        GpuDevice device = RenderSystem.getDevice();
        heights = device.createBuffer(() -> "Far view heights", usage, texels * Float.BYTES);
        crowns = device.createBuffer(() -> "Far view crowns", usage, texels * Float.BYTES);
        // ground and canopy are RGBA8 and samples and rock are R32_UINT, four bytes a texel like
        // R32_FLOAT, so Float.BYTES sizes all six.
        ground = device.createBuffer(() -> "Far view ground", usage, texels * Float.BYTES);
        canopy = device.createBuffer(() -> "Far view canopy", usage, texels * Float.BYTES);
        samples = device.createBuffer(() -> "Far view samples", usage, texels * Float.BYTES);
        rock = device.createBuffer(() -> "Far view rock", usage, texels * Float.BYTES);
        sprites = device.createBuffer(() -> "Far view sprites", usage,
                (long) MAX_SPRITES * 4 * Float.BYTES);
        chunks = device.createBuffer(() -> "Far view chunk mask", usage, (long) MAX_MASK * MAX_MASK);
        makeTrees(treeSlots);
        makeBand(band);
        atlasSampler = device.createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                FilterMode.LINEAR, FilterMode.NEAREST, 8, OptionalDouble.empty());
    }

    /**
     * Math.max(1, slots) keeps the buffers non-empty when there are no slots; each slot owns
     * CAPACITY trees of GEOMETRY_FLOATS floats and two colour words, and 16 bytes in the tile
     * buffer.
     */
    private void makeTrees(int slots) {
        this.treeSlots = slots;
        int usage = 264;
        GpuDevice device = RenderSystem.getDevice();
        long trees = (long) Math.max(1, slots) * FarTrees.CAPACITY;
        treeGeometry = device.createBuffer(() -> "Far view trees", usage, trees * FarTrees.GEOMETRY_FLOATS * Float.BYTES);
        treeColors = device.createBuffer(() -> "Far view tree colours", usage, trees * 2 * Integer.BYTES);
        treeTiles = device.createBuffer(() -> "Far view tree squares", usage, (long) Math.max(1, slots) * 16);
    }

    /**
     * New buffers start without tree data, so every tree tile must be uploaded again after a
     * reset.
     */
    void resetTrees(int slots) {
        treeGeometry.close();
        treeColors.close();
        treeTiles.close();
        makeTrees(slots);
    }

    /**
     * A null band yields no rings. Ring strips are laid out back to back in ring order, and the
     * mask gets at least 4 bytes even with no rings.
     */
    private void makeBand(FarRings band) {
        int n = band == null ? 0 : band.rings.length;
        int offset = 0;
        this.rings = new Ring[n];
        // Both are reset here because resetBand closes every page of every ring before calling
        // this.
        this.pages = 0;
        this.full = false;
        for (int r = 0; r < n; r++) {
            rings[r] = new Ring(band.rings[r], offset);
            offset += band.rings[r].slots;
        }
        this.bandMask = RenderSystem.getDevice().createBuffer(() -> "Far view band mask",
                264, Math.max(4, offset));
    }

    void resetBand(FarRings band) {
        for (Ring r : rings) r.close();
        bandMask.close();
        makeBand(band);
    }

    /**
     * Builds text such as "16: 3.2M, 64: 1.1M (5 pages of 4M)": each ring's scale and held faces
     * in millions, then the page count and page size in millions of faces (2^20 units).
     */
    String bandFaces() {
        StringBuilder b = new StringBuilder();
        for (Ring r : rings)
            b.append(b.isEmpty() ? "" : ", ").append(r.band.scale).append(": ")
                    .append(String.format("%.1fM", r.held / 1e6));
        return b + " (" + pages + " pages of " + (BAND_PAGE >> 20) + "M)";
    }

    /** Current live faces across the rings. */
    long bandHeld() {
        // Sums held faces over all rings; the periodic upload log prints it.
        long n = 0;
        for (Ring r : rings) n += r.held;
        return n;
    }

    /** Band tiles uploaded, for the periodic log. */
    private int bandUploads;

    /**
     * The ring is found by reference, so a tile whose band is not among the current rings is
     * dropped, though it still counts towards the logging interval of 500.
     */
    void upload(FarRings.Made made) {
        for (Ring r : rings) if (r.band == made.ring()) r.upload(made.tile());
        if (++bandUploads % 500 == 0)
            LoggerFactory.getLogger("sprezfarview").info("Far view: band {} tiles made, {} faces held",
                    bandUploads, bandHeld());
    }

    /**
     * Slots wrap like band slots. An empty tile returns without writing, which leaves the slot's
     * old data in place; placeTrees draws nothing for a slot whose count(k) is 0.
     */
    void upload(FarTrees.Tile tile, int side) {
        int slot = Math.floorMod(tile.tz(), side) * side + Math.floorMod(tile.tx(), side);
        if (slot >= treeSlots || tile.count() == 0) return;
        long first = (long) slot * FarTrees.CAPACITY;
        ByteBuffer g = MemoryUtil.memAlloc(tile.geometry().length * Float.BYTES);
        ByteBuffer c = MemoryUtil.memAlloc(tile.colors().length * Integer.BYTES);
        try {
            for (float f : tile.geometry()) g.putFloat(f);
            // Colours are forced opaque and written as two words per tree, so the colour offset is
            // first * 8 bytes.
            for (int rgb : tile.colors()) rgba(c, rgb | 0xFF000000);
            g.flip();
            c.flip();
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            encoder.writeToBuffer(treeGeometry.slice(first * FarTrees.GEOMETRY_FLOATS * Float.BYTES, g.remaining()), g);
            encoder.writeToBuffer(treeColors.slice(first * 2 * Integer.BYTES, c.remaining()), c);
        } finally {
            MemoryUtil.memFree(g);
            MemoryUtil.memFree(c);
        }
    }

    /**
     * Reorders an ARGB int into R, G, B, A bytes for the RGBA8 buffers: 0xFF336699 becomes 0x33,
     * 0x66, 0x99, 0xFF.
     */
    private static void rgba(ByteBuffer b, int argb) {
        b.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
    }

    /** Uploads one sampler tile into its level's toroidal slot; levels beyond the buffers are dropped. */
    void upload(FarSampler.Tile tile) {
        int l = tile.level();
        if (l >= levels) return;
        // Example: level 2, tile (9, -3) gives 2 * 64 + floorMod(-3, 8) * 8 + floorMod(9, 8) = 128
        // + 40 + 1 = 169, at byte offset 169 * 4096 = 692,224 in every sampler buffer.
        int slot = l * SLOTS + Math.floorMod(tile.tz(), 8) * 8 + Math.floorMod(tile.tx(), 8);
        long offset = (long) slot * TEXELS_PER_SLOT * Float.BYTES;
        long size = (long) TEXELS_PER_SLOT * Float.BYTES;
        // Six staging buffers of 4096 bytes each; the loop reads exactly TEXELS_PER_SLOT entries
        // from every tile array, so each array must be at least that long.
        ByteBuffer h = MemoryUtil.memAlloc((int) size);
        ByteBuffer w = MemoryUtil.memAlloc((int) size);
        ByteBuffer g = MemoryUtil.memAlloc((int) size);
        ByteBuffer c = MemoryUtil.memAlloc((int) size);
        ByteBuffer s = MemoryUtil.memAlloc((int) size);
        ByteBuffer r = MemoryUtil.memAlloc((int) size);
        try {
            for (int k = 0; k < TEXELS_PER_SLOT; k++) {
                h.putFloat(tile.heights()[k]);
                w.putFloat(tile.crowns()[k]);
                // Ground colour is forced opaque, while canopy keeps the alpha the tile supplied.
                rgba(g, tile.ground()[k] | 0xFF000000);
                rgba(c, tile.canopy()[k]);
                s.putInt(tile.info()[k]);
                r.putInt(tile.rock()[k]);
            }
            h.flip();
            w.flip();
            g.flip();
            c.flip();
            s.flip();
            r.flip();
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            encoder.writeToBuffer(heights.slice(offset, size), h);
            encoder.writeToBuffer(crowns.slice(offset, size), w);
            encoder.writeToBuffer(ground.slice(offset, size), g);
            encoder.writeToBuffer(canopy.slice(offset, size), c);
            encoder.writeToBuffer(samples.slice(offset, size), s);
            encoder.writeToBuffer(rock.slice(offset, size), r);
        } finally {
            MemoryUtil.memFree(h);
            MemoryUtil.memFree(w);
            MemoryUtil.memFree(g);
            MemoryUtil.memFree(c);
            MemoryUtil.memFree(s);
            MemoryUtil.memFree(r);
        }
    }

    private int spritesUploaded;

    /** Uploads the sprite rects whenever more sprites are known than were uploaded,
     *  up to MAX_SPRITES. */
    private void uploadSprites(FarColors colors) {
        // Whenever the sprite count grows, all rects from index 0 are rewritten; once MAX_SPRITES
        // is reached no more uploads happen.
        int count = Math.min(colors.sprites(), MAX_SPRITES);
        if (count <= spritesUploaded) return;
        // rects(count) must supply four floats per sprite, since the staging buffer is count * 16
        // bytes.
        float[] rects = colors.rects(count);
        ByteBuffer b = MemoryUtil.memAlloc(count * 16);
        try {
            for (float f : rects) b.putFloat(f);
            b.flip();
            RenderSystem.getDevice().createCommandEncoder()
                    .writeToBuffer(sprites.slice(0, (long) count * 16), b);
        } finally {
            MemoryUtil.memFree(b);
        }
        spritesUploaded = count;
    }

    /**
     * Every buffer write happens before the render pass opens: sprites, chunk mask, the FarInfo
     * block, tree tiles, band tiles and band mask. The pass then only binds and draws.
     */
    void draw(RenderTarget target, Vec3 cam, FrustumIntersection frustum, FarSampler sampler,
            FarTrees trees, FarRings band, float[] sun, ByteBuffer mask, int side,
            int maskX, int maskZ, float own) {
        boolean any = false;
        // ready[l] is a 64-bit slot mask; with no ready slot in any level, nothing is drawn and
        // info is not rotated.
        for (int l = 0; l < levels; l++) any |= sampler.ready[l] != 0;
        if (!any) return;

        uploadSprites(sampler.colors);
        // The chunk mask, one byte per chunk.
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(chunks.slice(0, (long) side * side), mask);

        // The camera goes out as an integer block and a fraction, written below, because
        // one float loses the fraction at large coordinates.
        int bx = (int) Math.floor(cam.x);
        int bz = (int) Math.floor(cam.z);
        // The block is 22 vec4s plus two per FarRings.MAX_RINGS entry, so its 576 bytes (36 vec4s)
        // leave room for seven ring entries; closing the view publishes the data before the pass
        // binds it.
        try (GpuBufferSlice.MappedView view = info.currentBuffer().map(false, true)) {
            Std140Builder b = Std140Builder.intoBuffer(view.data());
            // Every level is always written; unused ones get neutral values.
            for (int l = 0; l < MAX_LEVELS; l++) {
                if (l < levels) {
                    int s = sampler.spacing(l);
                    // The window's camera-relative origin, summed in double before the float cast:
                    // spacing 8, span T*s of 256 and windowX -3 at cam.x 100 give -768 + 4 - 100 =
                    // -864.
                    b.putVec4((float) (sampler.windowX[l] * (double) T * s + s / 2.0 - cam.x),
                            (float) (sampler.windowZ[l] * (double) T * s + s / 2.0 - cam.z), s, 0);
                } else {
                    b.putVec4(0, 0, 1, 0);
                }
            }
            // Readiness as int pairs, then the window's slot origin.
            for (int l = 0; l < MAX_LEVELS; l++) {
                if (l < levels) {
                    long done = sampler.ready[l];
                    // The 64-slot readiness mask is split into low and high 32 bits, followed by
                    // the window's slot origin in the 8 by 8 ring.
                    b.putIVec4((int) done, (int) (done >>> 32),
                            Math.floorMod(sampler.windowX[l], 8), Math.floorMod(sampler.windowZ[l], 8));
                } else {
                    b.putIVec4(0, 0, 0, 0);
                }
            }
            // Tile size, level count, tile texels and camera height.
            b.putVec4(N, levels, T, (float) cam.y);
            // The mask origin is a chunk coordinate times 16 blocks, relative to the camera; the
            // tree radius is 0 when there are no trees.
            b.putVec4((float) (maskX * 16.0 - cam.x), (float) (maskZ * 16.0 - cam.z), side,
                    trees == null ? 0 : trees.radius);
            b.putIVec4(bx, bz, 0, 0);
            b.putVec4((float) (cam.x - bx), (float) (cam.z - bz), 0.0f, 0.0f);
            // The four sun values go in as given, so sun must hold at least four floats.
            b.putVec4(sun[0], sun[1], sun[2], sun[3]);
            // The band's rings: window, side and mask strip, then tile size and fade horizons.
            for (int r = 0; r < FarRings.MAX_RINGS; r++) {
                if (r < rings.length) {
                    FarBand ring = rings[r].band;
                    // Per ring: window origin in tiles, window side, and the start of its strip in
                    // bandMask.
                    b.putIVec4(ring.windowX, ring.windowZ, ring.side, rings[r].maskOffset);
                } else {
                    b.putIVec4(0, 0, 0, 0);
                }
            }
            for (int r = 0; r < FarRings.MAX_RINGS; r++) {
                if (r < rings.length) {
                    FarBand ring = rings[r].band;
                    b.putVec4(ring.tileBlocks, fadeFrom(ring), ring.outer, 0);
                } else {
                    // Unused ring entries get a tile size of 1 and zero horizons.
                    b.putVec4(1, 0, 0, 0);
                }
            }
            // Ring count, debug tint flag (2 when -Dsprezfarview.debugTint is true) and the sea
            // level, which needs a loaded client level.
            b.putIVec4(rings.length,
                    Boolean.getBoolean("sprezfarview.debugTint") ? 2 : 0,
                    Minecraft.getInstance().level.getSeaLevel(), 0);
        }

        // The three placement calls all write GPU buffers, so they come before the render pass
        // below.
        int[] treeQuads = trees == null ? null : placeTrees(cam, frustum, trees);
        int bandMost = placeBand(cam, frustum);
        // The own radius is capped one chunk inside the chunk mask's half-width: side 33 gives
        // (0.5 * 32 - 1) * 16 = 240 blocks.
        int[] tiles = groundTiles(cam, frustum, sampler, Math.min(own, (0.5f * (side - 1) - 1) * 16));
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        // One shared quad index buffer serves every draw, so it is sized for the largest single
        // draw: a T*T ground tile, a full tree slot of CAPACITY * 20 quads, or the largest visible
        // band tile.
        indices.requestIndexCount(6 * Math.max(Math.max(T * T, FarTrees.CAPACITY * TREE_QUADS), bandMost));
        Minecraft mc = Minecraft.getInstance();

        // Draws straight into the target's existing colour and depth views.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "Far view", target.getColorTextureView(), Optional.empty(),
                        target.getDepthTextureView(), OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            // Band rings go first, then trees, ground and floor; PARTS bit 1 enables the band and
            // RINGS bit r enables ring r.
            for (int r = 0; r < rings.length && (PARTS & 1) != 0; r++) {
                if ((RINGS >> r & 1) != 0) drawBand(pass, rings[r]);
            }
            if (trees != null && (PARTS & 4) != 0) drawTrees(pass, trees, treeQuads);
            // After the band and tree pipelines every binding is set again for the ground
            // pipeline.
            pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
            pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy()));
            pass.setUniform("FarInfo", info.currentBuffer());
            pass.setUniform("FarHeight", heights);
            pass.setUniform("FarCrown", crowns);
            pass.setUniform("FarGround", ground);
            pass.setUniform("FarCanopy", canopy);
            pass.setUniform("FarSample", samples);
            pass.setUniform("FarRock", rock);
            pass.setUniform("FarSprites", sprites);
            pass.setUniform("FarChunks", chunks);
            pass.setUniform("FarBandMask", bandMask);
            pass.setUniform("Sampler0", mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView(), atlasSampler);
            pass.setUniform("Sampler2", mc.gameRenderer.lightmap(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            // Vertices come from the vertex id: no vertex buffer.
            pass.setVertexBuffer(0, null);
            pass.setIndexBuffer(indices.getBuffer(), indices.type());
            // One draw per visible ground tile.
            for (int k = 0; k < tiles[0] && (PARTS & 2) != 0; k++) pass.drawIndexed(T * T * 6, 1, 0, 4 * T * T * tiles[1 + k], 0);
            // The close floor.
            if ((PARTS & 8) != 0) {
                // The floor reuses the ground data but needs its own pipeline and bindings.
                pass.setPipeline(RenderSystem.getCompiledPipeline(FLOOR));
                pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy()));
                pass.setUniform("FarInfo", info.currentBuffer());
                pass.setUniform("FarHeight", heights);
                pass.setUniform("FarCrown", crowns);
                pass.setUniform("FarGround", ground);
                pass.setUniform("FarCanopy", canopy);
                pass.setUniform("FarSample", samples);
                pass.setUniform("FarSprites", sprites);
                pass.setUniform("FarChunks", chunks);
                pass.setUniform("Sampler0", mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView(), atlasSampler);
                pass.setUniform("Sampler2", mc.gameRenderer.lightmap(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                pass.setVertexBuffer(0, null);
                pass.setIndexBuffer(indices.getBuffer(), indices.type());
                // Six indices: one quad.
                pass.drawIndexed(6, 1, 0, 0, 0);
            }
        }

        // Rotating after the pass gives the next frame a fresh info buffer.
        info.rotate();
    }

    /** Lists the visible ground tiles, count first. A tile is skipped inside the player's
     *  own radius, when ready finer-level tiles cover it, or when the band's rings hold it. */
    private int[] groundTiles(Vec3 cam, FrustumIntersection frustum, FarSampler sampler, float own) {
        int tiles = FarSampler.TILES;
        // out[0] is the count and out[1..] the tile indices, sized for every tile of every level.
        int[] out = new int[1 + levels * tiles * tiles];
        for (int l = 0; l < levels; l++) {
            int s = sampler.spacing(l);
            int span = T * s;
            for (int az = 0; az < tiles; az++) {
                for (int ax = 0; ax < tiles; ax++) {
                    double x0 = (sampler.windowX[l] + ax) * (double) span + s / 2.0;
                    double z0 = (sampler.windowZ[l] + az) * (double) span + s / 2.0;
                    double x1 = x0 + span;
                    double z1 = z0 + span;
                    // The box spans heights -64 to 1100, so the test keeps any tile whose columns
                    // could reach into view.
                    if (seen(frustum, x0 - cam.x, -64 - cam.y, z0 - cam.z, x1 - cam.x, 1100 - cam.y, z1 - cam.z)) {
                        double fx = Math.max(Math.abs(x0 - cam.x), Math.abs(x1 - cam.x));
                        double fz = Math.max(Math.abs(z0 - cam.z), Math.abs(z1 - cam.z));
                        // The farthest corner is measured, so only a tile that lies wholly within
                        // own - 16 blocks is skipped.
                        if (Math.hypot(fx, fz) < own - 16) continue;
                        // Only the next finer level is checked, and level 0 has none, so it is
                        // never hidden this way.
                        if (l > 0 && finerHolds(sampler, l - 1, x0, z0, x1, z1)) continue;
                        // Every ring is checked; a tile fully covered by any ring that has faded
                        // in is hidden.
                        if (bandHolds(0, rings.length, cam, span, x0, z0, x1, z1)) continue;
                        // Index = (l * tiles + az) * tiles + ax; with tiles 8, level 1, az 2, ax 3
                        // gives (8 + 2) * 8 + 3 = 83.
                        out[1 + out[0]++] = (l * tiles + az) * tiles + ax;
                    }
                }
            }
        }
        return out;
    }

    /** True when ready finer-level tiles cover the whole span, so the tile is redundant.
     * Every finer cell must be in the window too: a cell outside it covers nothing. */
    private static boolean finerHolds(FarSampler sampler, int l, double x0, double z0, double x1, double z1) {
        // The range takes one extra finer tile past the far edge: x0 0, x1 512 and a finer span of
        // 256 check tx 0 to 3. A miss outside the window or an unready slot means no cover.
        int span = T * sampler.spacing(l);
        int tx0 = (int) Math.floor(x0 / span), tz0 = (int) Math.floor(z0 / span);
        int tx1 = (int) Math.floor(x1 / span) + 1, tz1 = (int) Math.floor(z1 / span) + 1;
        for (int tz = tz0; tz <= tz1; tz++)
            for (int tx = tx0; tx <= tx1; tx++) {
                int ax = tx - sampler.windowX[l], az = tz - sampler.windowZ[l];
                if (ax < 0 || az < 0 || ax >= 8 || az >= 8) return false;
                int slot = Math.floorMod(tz, 8) * 8 + Math.floorMod(tx, 8);
                if ((sampler.ready[l] >> slot & 1L) == 0L) return false;
            }
        return true;
    }

    /** The horizontal box distance where this ring's fade starts: at least 32 blocks
     *  inside its outer edge. */
    private static float fadeFrom(FarBand ring) {
        // Example: outer 1024, inner 512, tileBlocks 64 gives 1024 - max(32, min(64, 256)) = 960;
        // tileBlocks 16 gives 1024 - 32 = 992.
        return ring.outer - Math.max(32, Math.min(ring.tileBlocks, (ring.outer - ring.inner) / 2));
    }

    /** True when, in one of the given rings, every cell of the tile lies in the window and
     *  has fully faded in, so the coarser tile is hidden. */
    private boolean bandHolds(int first, int below, Vec3 cam, double span, double x0, double z0, double x1, double z1) {
        // far is the distance to the tile's farthest corner, so a ring covers it only if the whole
        // tile sits inside the ring's fade start.
        double fx = Math.max(Math.abs(x0 - cam.x), Math.abs(x1 - cam.x));
        double fz = Math.max(Math.abs(z0 - cam.z), Math.abs(z1 - cam.z));
        double far = Math.hypot(fx, fz);
        long now = System.nanoTime();
        for (int r = first; r < below; r++) {
            Ring ring = rings[r];
            FarBand b = ring.band;
            int tb = b.tileBlocks, side = b.side;
            // A ring is also skipped when the tile spans more than 8 of its tiles per side.
            if (far > fadeFrom(b) || span > 8.0 * tb) continue;
            boolean all = true;
            // z1 - 1 and x1 - 1 make the far edge exclusive: x0 0, x1 128, tb 64 check cells 0 and
            // 1, not 2. The `all &&` test stops the outer loop after an inner break.
            for (int tz = (int) Math.floor(z0 / tb); all && tz <= (int) Math.floor((z1 - 1) / tb); tz++)
                for (int tx = (int) Math.floor(x0 / tb); tx <= (int) Math.floor((x1 - 1) / tb); tx++) {
                    int ax = tx - b.windowX, az = tz - b.windowZ;
                    if (ax < 0 || az < 0 || ax >= side || az >= side
                            || ring.fade(Math.floorMod(tz, side) * side + Math.floorMod(tx, side), now) < 255) {
                        all = false;
                        break;
                    }
                }
            // One ring is enough; its remaining rings are not consulted.
            if (all) return true;
        }
        return false;
    }

    /** Frustum test of a camera-relative box, padded by two blocks. */
    private static boolean seen(FrustumIntersection view, double x0, double y0, double z0, double x1, double y1, double z1) {
        // In JOML mask 15 tests only the left, right, bottom and top planes, so boxes are never
        // culled by the near or far plane.
        int r = view.intersectAab((float) x0 - 2, (float) y0 - 2, (float) z0 - 2, (float) x1 + 2, (float) y1 + 2, (float) z1 + 2, 15);
        return r == FrustumIntersection.INSIDE || r == FrustumIntersection.INTERSECT;
    }

    /** Frustum-culls the band's tiles per ring and writes the masks. Returns the
     *  largest visible tile's face count, for sizing the shared index buffer. */
    private int placeBand(Vec3 cam, FrustumIntersection view) {
        // With no rings, nothing is written and the index size falls back to the ground and tree
        // counts.
        if (rings.length == 0) return 0;
        int most = 0;
        int maskSlots = 0;
        for (Ring r : rings) maskSlots += r.slots;
        long now = System.nanoTime();
        // Fade bytes are written ring after ring, matching the strips that makeBand laid out.
        ByteBuffer mask = MemoryUtil.memAlloc(maskSlots);
        try {
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            for (int i = 0; i < rings.length; i++) {
                Ring ring = rings[i];
                FarBand band = ring.band;
                int side = band.side, tb = band.tileBlocks;
                ByteBuffer tiles = MemoryUtil.memAlloc(ring.slots * 16);
                try {
                    for (int k = 0; k < ring.slots; k++) {
                        // The corner comes from the tile the slot should hold in the current
                        // window, not from heldX and heldZ.
                        double x0 = band.wantedX(k % side) * (double) tb - cam.x;
                        double z0 = band.wantedZ(k / side) * (double) tb - cam.z;
                        // Camera-relative corner, scale and ring index.
                        tiles.putFloat((float) x0).putFloat((float) z0).putFloat(band.scale).putFloat(i);
                        // Undrawn slots write fade 0.
                        mask.put((byte) ring.fade(k, now));
                        // Culled by the tile's written height range; a tile the nearer ring
                        // fully holds is skipped.
                        ring.seen[k] = ring.drawn(k)
                                && seen(view, x0, ring.low[k] - cam.y, z0, x0 + tb, ring.high[k] - cam.y, z0 + tb)
                                && (i <= 0 || !bandHolds(i - 1, i, cam, tb, x0 + cam.x, z0 + cam.z, x0 + cam.x + tb, z0 + cam.z + tb));
                        // Distance from the camera to the tile's centre, used only to order draws
                        // near to far.
                        ring.distance[k] = Math.hypot(x0 + tb / 2.0, z0 + tb / 2.0);
                        // Only visible tiles count towards the index buffer size.
                        if (ring.seen[k]) most = Math.max(most, ring.count[k]);
                    }
                    tiles.flip();
                    encoder.writeToBuffer(ring.tiles.slice(0, (long) ring.slots * 16), tiles);
                } finally {
                    MemoryUtil.memFree(tiles);
                }
                // Order by page, so consecutive draws share a binding, and near first within a page.
                int n = 0;
                // Boxed so Arrays.sort can take a comparator; sorting the n visible slots groups
                // them by page, then near to far.
                Integer[] order = new Integer[ring.slots];
                for (int k = 0; k < ring.slots; k++) if (ring.seen[k]) order[n++] = k;
                Arrays.sort(order, 0, n, (p, q) -> ring.start[p] / BAND_PAGE != ring.start[q] / BAND_PAGE
                        ? Integer.compare(ring.start[p] / BAND_PAGE, ring.start[q] / BAND_PAGE)
                        : Double.compare(ring.distance[p], ring.distance[q]));
                // Grown to slots + 1 once, enough for every slot plus the count.
                if (ring.order.length < n + 1) ring.order = new int[ring.slots + 1];
                ring.order[0] = n;
                for (int k = 0; k < n; k++) ring.order[k + 1] = order[k];
            }
            mask.flip();
            encoder.writeToBuffer(bandMask.slice(0, maskSlots), mask);
        } finally {
            MemoryUtil.memFree(mask);
        }
        return most;
    }

    /** One draw per visible band tile. */
    private void drawBand(RenderPass pass, Ring ring) {
        // Returns before binding anything when no tile is visible.
        if (ring.order[0] == 0) return;
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        Minecraft mc = Minecraft.getInstance();
        // The full binding set is rebuilt for each ring, since the pass may have run another
        // pipeline or ring before.
        pass.setPipeline(RenderSystem.getCompiledPipeline(BAND));
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy()));
        pass.setUniform("FarInfo", info.currentBuffer());
        pass.setUniform("BandTiles", ring.tiles);
        pass.setUniform("BandWater", ring.water);
        pass.setUniform("FarSprites", sprites);
        pass.setUniform("FarChunks", chunks);
        pass.setUniform("FarBandMask", bandMask);
        pass.setUniform("Sampler0", mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView(), atlasSampler);
        pass.setUniform("Sampler2", mc.gameRenderer.lightmap(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        pass.setVertexBuffer(0, null);
        pass.setIndexBuffer(indices.getBuffer(), indices.type());
        // -1 matches no page, so the first visible tile always binds its page.
        int bound = -1;
        for (int i = 0; i < ring.order[0]; i++) {
            int k = ring.order[i + 1];
            int page = ring.start[k] / BAND_PAGE;
            if (page != bound) {   // rebind only when the page changes
                pass.setUniform("BandFaces", ring.faces.get(page));
                bound = page;
            }
            // The offset is the span's start within its page times four vertices per face.
            pass.drawIndexed(6 * ring.count[k], 1, 0, (ring.start[k] % BAND_PAGE) * 4, 0);
        }
    }

    /**
     * Writes each tree slot's camera-relative corner and quad count, and returns the per-slot quad
     * counts that drawTrees uses.
     */
    private int[] placeTrees(Vec3 cam, FrustumIntersection view, FarTrees trees) {
        int side = trees.side;
        ByteBuffer tiles = MemoryUtil.memAlloc(treeSlots * 16);
        int[] quads = new int[treeSlots];
        try {
            for (int k = 0; k < treeSlots; k++) {
                double x0 = trees.wantedX(k % side) * (double) FarTrees.TILE - cam.x;
                double z0 = trees.wantedZ(k / side) * (double) FarTrees.TILE - cam.z;
                // Distance from the camera to the nearest point of the tile square: a corner at x0
                // = 40 gives 40 on that axis, and a tile whose x range straddles 0 gives 0.
                double near = Math.hypot(Math.max(0, Math.max(x0, -(x0 + FarTrees.TILE))), Math.max(0, Math.max(z0, -(z0 + FarTrees.TILE))));
                // Tree boxes span heights -64 to 448.
                boolean seen = seen(view, x0, -64 - cam.y, z0, x0 + FarTrees.TILE, 448 - cam.y, z0 + FarTrees.TILE);
                // Full detail within half the tree radius, fewer quads beyond.
                quads[k] = trees.count(k) == 0 || !seen ? 0
                        : near < 0.5 * trees.radius ? TREE_QUADS : TREE_QUADS_AFAR;
                // Hidden or empty slots still get a record, with 0 quads.
                tiles.putFloat((float) x0).putFloat((float) z0).putFloat(quads[k]).putFloat(0);
            }
            tiles.flip();
            RenderSystem.getDevice().createCommandEncoder()
                    .writeToBuffer(treeTiles.slice(0, (long) treeSlots * 16), tiles);
        } finally {
            MemoryUtil.memFree(tiles);
        }
        return quads;
    }

    private void drawTrees(RenderPass pass, FarTrees trees, int[] quads) {
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        pass.setPipeline(RenderSystem.getCompiledPipeline(TREES));
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy()));
        pass.setUniform("FarInfo", info.currentBuffer());
        pass.setUniform("FarTreeGeometry", treeGeometry);
        pass.setUniform("FarTreeColors", treeColors);
        pass.setUniform("FarTreeTiles", treeTiles);
        pass.setUniform("FarChunks", chunks);
        pass.setUniform("FarBandMask", bandMask);
        pass.setUniform("Sampler2", Minecraft.getInstance().gameRenderer.lightmap(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        pass.setVertexBuffer(0, null);
        pass.setIndexBuffer(indices.getBuffer(), indices.type());
        for (int k = 0; k < treeSlots; k++) {
            // Each slot starts k * CAPACITY * TREE_QUADS quads in, four vertices each, whatever
            // quad count it uses now, and draws count(k) trees times its quads.
            if (quads[k] > 0)
                pass.drawIndexed(6 * trees.count(k) * quads[k], 1, 0, k * FarTrees.CAPACITY * TREE_QUADS * 4, 0);
        }
    }

    @Override
    public void close() {
        // Frees the sampler, tree and band buffers, the info ring and the sampler; the renderer
        // must not be drawn or uploaded to afterwards.
        heights.close();
        crowns.close();
        ground.close();
        treeGeometry.close();
        treeColors.close();
        treeTiles.close();
        for (Ring r : rings) r.close();
        bandMask.close();
        canopy.close();
        samples.close();
        rock.close();
        sprites.close();
        chunks.close();
        info.close();
        atlasSampler.close();
    }
}
