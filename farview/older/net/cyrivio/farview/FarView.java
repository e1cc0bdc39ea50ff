package net.cyrivio.farview;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.phys.Vec3;
import net.cyrivio.farview.api.FarSource;
import net.cyrivio.farview.api.FarSourceProvider;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ties it together: keeps a {@link FarSampler} (the levels of the ground around the player), the
 * trees and the band going for an integrated-server overworld, scheduling them from the camera's
 * position each frame and drawing the result, either with {@link FarRenderer} or through the
 * shader pack.
 */
public final class FarView {

    private static final Logger LOGGER = LoggerFactory.getLogger("sprezfarview");

    /** Set by {@link #settingsChanged}; {@link #tick} notices it late, to let a slider settle. */
    private static volatile boolean relayout;
    /** When a setting last changed; {@link #tick} waits until it has been quiet a moment. */
    private static volatile long changedNanos;
    /** What the running pass laid out for. */
    private static int laidDistance, laidBand, laidCoarse, laidTrees;
    /** What to draw the ground from. */
    private static FarSource source;
    /** When the band and the trees were last laid out, for timing how long they take to fill. */
    private static long bandSince, treesSince;
    private static double treesSeconds = Double.NaN;
    private static boolean sunShadows = true;

    private static FarSampler sampler;
    private static FarTrees trees;
    private static FarRings band;
    private static FarRenderer renderer;
    /** Whether the ground is drawn through the shader pack - when Iris's shaders are on. */
    private static boolean shaderMode;
    private static DhMeshes meshes;
    /** This frame's plan, for the shader path to draw with. */
    private static Frame frame;

    /** What one frame's far ground is drawn with: the eye, the view, our own reach, the sampler, the
     * band, the trees, and the mask of where the game's meshes cover the ground. */
    record Frame(Vec3 cam, FrustumIntersection view, float own, FarSampler sampler,
                 FarRings band, FarTrees trees,
                 ByteBuffer mask, int maskSide, int maskX, int maskZ) {
        /**
         * True only inside the mask's square where the byte is nonzero, so both 1 and 2 count. Any
         * chunk outside the square counts as not drawn by the game.
         */
        boolean gameDraws(int cx, int cz) {
            int i = cx - maskX, j = cz - maskZ;
            return mask != null && i >= 0 && j >= 0 && i < maskSide && j < maskSide
                    && mask.get(j * maskSide + i) != 0;
        }
    }

    /** The world the far ground was started for, or null. */
    private static ServerLevel world;
    /**
     * The game's render distance, in chunks, that the running pass was laid out for. tick starts
     * over when the option no longer matches it.
     */
    private static int laidOutFor;
    /** The game's mask, one byte a chunk: 0 where the game doesn't draw, 1 where it does, 2 where it
     * does but an undrawn chunk is close by. */
    private static ByteBuffer mask;
    /**
     * Scratch grids of side*side flags for gameMask, sized for the largest square so they are only
     * made once.
     */
    private static boolean[] loaded, drawnAt, openAlong;
    private static final int EDGE = 3;   // how many chunks either way count as close to an undrawn one
    /** The game's render distance in blocks, and how far its drawn ground reaches: that, pulled in to
     * the nearest gap. */
    private static float renderReach, drawnReach;

    /**
     * Before a sampler exists, this falls back to the set distance in blocks: 64 chunks gives
     * 1024.
     */
    static int plannedReach() {
        return sampler != null ? sampler.reach() : FarSettings.get().distance() * 16;
    }

    /** Whether the far ground should be on at all: switched on, and no other far view mod installed. */
    public static boolean wanted() {
        return FarSettings.get().on() && OtherFarViews.installed() == null;
    }

    /** A setting moved: lay out again once the changes have been quiet a moment. */
    static void settingsChanged() {
        changedNanos = System.nanoTime();
        relayout = true;
    }

    /** Registers the per-tick hook that starts/stops the sampler as worlds come and go. */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(FarView::tick);
    }

    /**
     * Only the overworld of a singleplayer game gets a pass. Anything else yields null, which
     * stops a running pass.
     */
    private static void tick(Minecraft mc) {
        ServerLevel w = mc.level != null && mc.level.dimension() == Level.OVERWORLD
                && mc.getSingleplayerServer() != null ? mc.getSingleplayerServer().overworld() : null;
        // A new world, a new render distance or shaders switched on or off: start over.
        if (w != world || w != null && sampler != null && (mc.options.renderDistance().get() != laidOutFor
                || IrisFar.shadersOn() != shaderMode)) {
            // The pending relayout is dropped because start reads the current settings anyway.
            relayout = false;
            stop();
            if (w != null) {
                start(mc, w);
            }
            // stop clears world, and start returns early without setting it when there is no
            // source, so it is set here; otherwise the next tick would see a new world and start
            // over every tick.
            world = w;
        } else if (relayout && System.nanoTime() - changedNanos > 250_000_000L) {
            // The settings have been quiet a quarter second - apply them.
            relayout = false;
            if (w != null) {
                retune(mc, w);
            }
        }
    }

    /**
     * Applies the settings to a running pass: the sun shadows, trees and band in place, and
     * anything else by starting over.
     */
    private static void retune(Minecraft mc, ServerLevel w) {
        FarSettings s = FarSettings.get();
        // A changed distance changes the levels and spacing, so only a full restart can apply it.
        // A pass that never started, or should now be off, is handled the same way.
        if (sampler == null || !wanted() || s.distance() != laidDistance) {
            stop();
            start(mc, w);
            world = w;
            return;
        }
        sunShadows = s.sunShadows();
        // When both change, makeBand runs last and sets the new trees' under from the new band.
        if (s.trees() != laidTrees) {
            makeTrees(s.trees());
        }
        if (bandReach(s) != laidBand || s.coarse() != laidCoarse) {
            makeBand(bandReach(s), s.coarse());
        }
        LOGGER.info("Far view: now {}", s.summary());
    }

    /** Never past the sampler's reach. */
    private static int bandReach(FarSettings s) {
        if (sampler == null) {
            return s.band();
        }
        // The band only covers what lies between the render distance and the sampler's reach. With
        // reach 1024 and render distance 12, that is at most 1024 - 192 = 832 blocks, and never
        // below zero.
        return Math.max(0, Math.min(s.band(), sampler.reach() - laidOutFor * 16));
    }

    private static void makeTrees(int radius) {
        if (trees != null) {
            trees.close();
        }
        trees = radius > 0
                ? new FarTrees(source, sampler.colors, sampler.pool, sampler.threads, radius) : null;
        laidTrees = radius;
        if (trees != null) {
            // The trees stop 256 blocks inside the band's outer edge. With no band, under is zero.
            trees.under = band == null ? 0 : band.outer - 256;
        }
        treesSince = System.nanoTime();
        treesSeconds = Double.NaN;
        if (renderer != null) {
            renderer.resetTrees(trees == null ? 0 : trees.slots);
        }
        if (meshes != null) {
            meshes.resetTrees(trees);
        }
    }

    private static void makeBand(int reach, int first) {
        if (band != null) {
            band.close();
        }
        band = reach > 0 ? new FarRings(source, sampler.colors, sampler.pool,
                sampler.threads, laidOutFor * 16, first, reach, shaderMode) : null;
        // A band that comes out with no rings is dropped, so nothing downstream has to handle an
        // empty one.
        if (band != null && band.rings.length == 0) {
            band = null;
        }
        laidBand = reach;
        laidCoarse = first;
        bandSince = System.nanoTime();
        bandSeconds = Double.NaN;
        if (band != null) {
            LOGGER.info("Far view: the band's rings: {}", band.describe());
        }
        if (trees != null) {
            trees.under = band == null ? 0 : band.outer - 256;
        }
        // The renderer and the meshes hold the old band's data, so they are reset whenever it is
        // replaced, even by null.
        if (renderer != null) {
            renderer.resetBand(band);
        }
        if (meshes != null) {
            meshes.resetBand(band);
        }
    }

    /** The settings screen's readout of the far view: whether it runs, what was laid out, how much
     * is still missing and how long each part took to fill. */
    record Status(boolean running, boolean shaders, int band, int trees,
            int levels, int levelsWhole, int bandMissing, double bandSeconds,
            int treesMissing, double treesSeconds, double levelsSeconds) { }

    static Status status() {
        if (sampler == null) {
            return new Status(false, false, 0, 0, 0, 0, 0, Double.NaN, 0, Double.NaN, Double.NaN);
        }
        int whole = 0;
        for (int l = 0; l < sampler.levels; l++) {
            // A ready entry of -1 marks the level whole.
            whole += sampler.ready[l] == -1 ? 1 : 0;
        }
        return new Status(true, shaderMode, laidBand, laidTrees, sampler.levels, whole,
                band == null ? 0 : Math.max(0, band.missing()), bandSeconds,
                trees == null ? 0 : Math.max(0, trees.missing), treesSeconds, levelsSeconds);
    }

    static int effectiveBand(FarSettings s) {
        return bandReach(s);
    }

    private static void start(Minecraft mc, ServerLevel w) {
        // Without a source the pass stays off: sampler stays null, so active() is false and draw
        // does nothing.
        source = wanted() ? sourceFor(w) : null;
        if (source == null) {
            return;
        }
        FarSettings settings = FarSettings.get();
        int chunks = settings.distance();
        int treeReach = settings.trees();
        sunShadows = settings.sunShadows();
        // Read by the spacing loop below and by makeBand, so it must be set first.
        laidOutFor = mc.options.renderDistance().get();
        // The spacing doubles until the finest level reaches well past the game's render distance;
        // then levels are added until the coarsest reaches the set distance.
        float inner = laidOutFor * 16;
        // For render distance 12, inner is 192 and 1.5 * inner is 288. Since 2 * 128 = 256 falls
        // short, spacing becomes 4, and 4 * 128 = 512 passes.
        int spacing = 2;
        while (spacing * 128 < 1.5f * inner) {
            spacing *= 2;
        }
        int levels = 1;
        // Each level doubles the spacing. With spacing 4 and a distance of 64 chunks (1024
        // blocks), level 2 reaches 128 * 8 = 1024, so the loop stops at 2 levels. The cap of 8
        // also keeps readyLevels within eight bits.
        while (levels < 8 && 128 * (spacing << levels - 1) < chunks * 16) {
            levels++;
        }
        shaderMode = IrisFar.shadersOn();
        sampler = new FarSampler(source, levels, spacing);
        laidDistance = chunks;
        // The trees come first, while band is still null. makeBand then sets their under.
        makeTrees(treeReach);
        makeBand(bandReach(settings), settings.coarse());
        world = w;
        // The chunk fade-in is switched off while the far ground runs, and restored in stop().
        OptionInstance<Double> fade = mc.options.chunkSectionFadeInTime();
        // Only a positive value is saved, so stop restores just what was changed here.
        if (fade.get() > 0) {
            fadeWas = fade.get();
            fade.set(0.0);
        }
        startNanos = System.nanoTime();
        readyLevels = 0;
        filledSeconds = Double.NaN;
        levelsSeconds = Double.NaN;
        bandSeconds = Double.NaN;
        LOGGER.info("Far view: {}: {} levels of {} samples a side, {} to {} blocks apart, out to {} blocks{}",
                source.describe(), levels, FarSampler.N, spacing, spacing << levels - 1,
                sampler.reach(), shaderMode ? ", through the shader pack" : "");
    }

    /** Which ground goes under this world - a mod's own, else the vanilla noise generator's. */
    private static FarSource sourceFor(ServerLevel w) {
        FarSource offered = offered(w);
        if (offered != null) {
            return offered;
        }
        ChunkGenerator generator = w.getChunkSource().getGenerator();
        if (generator instanceof NoiseBasedChunkGenerator noise) {
            VanillaSource v = new VanillaSource(w, noise);
            // A system property turns on a one-off check of the vanilla source at the player's
            // position.
            if (Boolean.getBoolean("sprezfarview.vanillaCheck")) {
                BlockPos at = Minecraft.getInstance().player.blockPosition();
                v.check(w, noise, at.getX(), at.getZ());
            }
            return v;
        }
        return null;
    }

    /**
     * Whether the integrated server's overworld has ground to draw from: a mod's own far ground, or
     * a noise-based generator.
     */
    public static boolean canDraw() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null || server.overworld() == null) {
            return false;
        }
        ChunkGenerator generator = server.overworld().getChunkSource().getGenerator();
        return offered(server.overworld()) != null || generator instanceof NoiseBasedChunkGenerator;
    }

    private record Provider(String mod, FarSourceProvider provider) { }
    private static List<Provider> providers;      // the mods' far ground providers, loaded lazily

    private static FarSource offered(ServerLevel w) {
        // Entry points are gathered once. If gathering throws, the providers found so far are kept
        // and the gathering isn't retried.
        if (providers == null) {
            providers = new ArrayList<>();
            try {
                for (EntrypointContainer<FarSourceProvider> e
                        : FabricLoader.getInstance().getEntrypointContainers("sprezfarview", FarSourceProvider.class)) {
                    providers.add(new Provider(e.getProvider().getMetadata().getId(), e.getEntrypoint()));
                }
            } catch (RuntimeException e) {
                LOGGER.warn("Far view: a mod's far ground couldn't be loaded", e);
            }
        }
        // Asked only until one answers. A provider that breaks is dropped for good.
        for (Iterator<Provider> it = providers.iterator(); it.hasNext();) {
            Provider p = it.next();
            try {
                FarSource s = p.provider().sourceFor(w);
                if (s != null) {
                    return s;
                }
            } catch (RuntimeException | LinkageError e) {
                LOGGER.warn("Far view: {}'s far ground failed; not asked again", p.mod(), e);
                it.remove();
            }
        }
        return null;
    }

    private static void stop() {
        if (sampler != null) {
            sampler.close();
        }
        if (trees != null) {
            trees.close();
        }
        if (band != null) {
            band.close();
        }
        if (renderer != null) {
            renderer.close();
        }
        if (meshes != null) {
            meshes.close();
        }
        // The mask lives off-heap, allocated with MemoryUtil, so it has to be freed by hand.
        if (mask != null) {
            MemoryUtil.memFree(mask);
        }
        // Puts back the fade-in time that start switched off.
        if (fadeWas >= 0) {
            Minecraft.getInstance().options.chunkSectionFadeInTime().set(fadeWas);
            fadeWas = -1;
        }
        mask = null;
        sampler = null;
        source = null;
        trees = null;
        band = null;
        renderer = null;
        meshes = null;
        frame = null;
        world = null;
    }

    public static boolean active() {
        return sampler != null;
    }

    /** Whether the client level holds the chunk. */
    public static boolean clientHolds(int cx, int cz) {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.getChunkSource().hasChunk(cx, cz);
    }

    /** The far plane while our ground is drawn; zero with shaders on or when off. */
    public static float depthFar() {
        // With reach 1024, the far plane sits at 2048 and the fog runs from about 563 to about
        // 1004 blocks.
        return sampler != null && !shaderMode ? sampler.reach() * 2.0f : 0.0f;
    }

    /** The fog's start and end while our ground is drawn, near the sampler's reach; zero with
     * shaders on or when off. */
    public static float fogStart() {
        return sampler != null && !shaderMode ? sampler.reach() * 0.55f : 0.0f;
    }

    public static float fogEnd() {
        return sampler != null && !shaderMode ? sampler.reach() * 0.98f : 0.0f;
    }

    private static long startNanos;
    private static int readyLevels;
    /** How long after the start every level and the band first came up whole; {@code NaN} while
     * it's still going up, or off. */
    private static double filledSeconds = Double.NaN, levelsSeconds = Double.NaN, bandSeconds = Double.NaN;
    /** The chunk fade-in option's value switched off at the start, restored when the far ground
     * goes down; {@literal <} 0 while it isn't touched. */
    private static double fadeWas = -1;
    public static double filledSeconds() {
        return filledSeconds;
    }

    /** Feeds the renderer and draws, if the sampler is running. */
    public static void draw(RenderTarget target) {
        if (sampler == null) {
            return;
        }
        // The pack path makes its own meshes and never creates a FarRenderer.
        if (shaderMode) {
            drawThroughPack();
            return;
        }
        // Made lazily here with the current tree slots and band. makeTrees and makeBand reset it
        // when those change.
        if (renderer == null) {
            renderer = new FarRenderer(sampler.levels, trees == null ? 0 : trees.slots, band);
        }
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.mainCamera();
        Vec3 cam = camera.position();

        double yaw = Math.toRadians(camera.yRot());
        // Must run before own is read, because it recomputes drawnReach for this frame.
        int[] at = gameMask(mc, cam);

        // Our ground starts where the game's drawn chunks stop.
        float own = drawnReach;
        // (-sin yaw, cos yaw) is the horizontal direction the camera faces, in Minecraft's yaw
        // convention.
        sampler.schedule(cam.x, cam.z, -Math.sin(yaw), Math.cos(yaw), own);
        if (trees != null) {
            trees.schedule(cam.x, cam.z, -Math.sin(yaw), Math.cos(yaw), own);
            for (FarTrees.Tile t = trees.poll(); t != null; t = trees.poll()) {
                renderer.upload(t, trees.side);
            }
        }
        if (band != null) {
            band.schedule(cam.x, cam.z, -Math.sin(yaw), Math.cos(yaw), own);
            FarRings.Made t;
            // At most 16 band tiles are uploaded a frame, while the trees and the levels are
            // drained fully.
            for (int k = 0; k < 16 && (t = band.poll()) != null; k++) {
                renderer.upload(t);
            }
        }
        for (FarSampler.Tile t = sampler.poll(); t != null; t = sampler.poll()) {
            renderer.upload(t);
        }
        noteProgress();

        FrustumIntersection view = new FrustumIntersection(
                camera.getViewRotationProjectionMatrix(new Matrix4f()), false);
        renderer.draw(target, cam, view, sampler, trees, band, sun(mc, camera), mask, at[0], at[1], at[2], own);
    }

    /** Refreshes the mask - the square of chunks around the player where the game's meshes cover
     * the ground - and {@link #drawnReach}, and returns {side, x0, z0}. */
    private static int[] gameMask(Minecraft mc, Vec3 cam) {
        int rd = mc.options.getEffectiveRenderDistance();
        // Capped at 65, so side is at most 131, the size every buffer below is allocated at.
        int reach = Math.min(rd + 1, 65);        // one chunk past the render distance
        int side = 2 * reach + 1;
        // floorDiv keeps negative coordinates in the right chunk: x = -1 lands in chunk -1, not 0.
        int cx = Math.floorDiv((int) Math.floor(cam.x), 16) - reach;
        int cz = Math.floorDiv((int) Math.floor(cam.z), 16) - reach;
        if (mask == null) {
            // Allocated once at the largest size. Each frame fills only the first side*side bytes.
            mask = MemoryUtil.memAlloc(131 * 131);
        }
        if (loaded == null || loaded.length < side * side) {
            loaded = new boolean[131 * 131];
            drawnAt = new boolean[loaded.length];
            openAlong = new boolean[loaded.length];
        }
        // The game only builds sections within the render distance of the eye, so high up, a chunk
        // whose surface lies farther above or below than that counts as not drawn.
        ClientChunkCache chunks = mc.level.getChunkSource();
        double reachY = rd * 16 - 16;
        // The height check below applies only when the eye is more than reachY above the world's
        // bottom. For render distance 12, reachY is 176.
        boolean high = cam.y - reachY > mc.level.getMinY();
        renderReach = rd * 16f;
        drawnReach = renderReach;
        GameSections.beginFrame(cx, cz, side);
        for (int j = 0; j < side; j++) {
            for (int i = 0; i < side; i++) {
                boolean has = chunks.hasChunk(cx + i, cz + j);
                if (!has) {
                    GameSections.gone(cx + i, cz + j);
                }
                // Only loaded chunks inside the render-distance circle have their surface heights
                // read.
                if (has && high && (i - reach) * (i - reach) + (j - reach) * (j - reach) <= rd * rd) {
                    LevelChunk chunk = mc.level.getChunk(cx + i, cz + j);
                    int low = Integer.MAX_VALUE, top = Integer.MIN_VALUE;
                    for (int k = 0; k < 5; k++) {   // the four corners and the middle
                        int h = chunk.getHeight(Heightmap.Types.WORLD_SURFACE,
                                k == 4 ? 8 : (k & 1) * 15, k == 4 ? 8 : (k >> 1) * 15);
                        low = Math.min(low, h);
                        top = Math.max(top, h);
                    }
                    // below runs from the eye down to the top of the section holding the block
                    // under the lowest height. For low 70, that top is floorDiv(69,16)*16 + 16 =
                    // 80.
                    double below = cam.y - (Math.floorDiv(low - 1, 16) * 16 + 16);
                    double above = Math.floorDiv(top - 1, 16) * 16 - cam.y;
                    if (below > reachY || above > reachY) {
                        has = false;
                    }
                }
                loaded[j * side + i] = has;
            }
        }
        // A chunk within the render distance counts as drawn only if it and all eight neighbors are
        // loaded and its sections are built.
        for (int j = 0; j < side; j++) {
            for (int i = 0; i < side; i++) {
                // Staying one chunk off the square's border means the neighbor loop below never
                // indexes outside it.
                boolean within = (i - reach) * (i - reach) + (j - reach) * (j - reach) <= (rd - 1) * (rd - 1)
                        && i > 0 && j > 0 && i < side - 1 && j < side - 1;
                boolean drawn = within;
                for (int dj = -1; drawn && dj <= 1; dj++) {
                    for (int di = -1; drawn && di <= 1; di++) {
                        drawn = loaded[(j + dj) * side + i + di];
                    }
                }
                if (within && !drawn) {
                    // A gap inside the render distance: pull our own reach in to it.
                    double d = Math.max(0, Math.hypot((cx + i + 0.5) * 16 - cam.x,
                            (cz + j + 0.5) * 16 - cam.z) - 12);
                    drawnReach = (float) Math.min(drawnReach, d);
                }
                // Built sections only affect the mask. drawnReach was already pulled in from
                // loading alone.
                drawn = drawn && GameSections.built(mc, cx + i, cz + j);
                drawnAt[j * side + i] = drawn;
            }
        }
        for (int j = 0; j < side; j++) {   // an undrawn chunk within EDGE along the row
            for (int i = 0; i < side; i++) {
                boolean open = false;
                // Positions off the square's edge count as undrawn, so chunks within EDGE of the
                // border are always open.
                for (int a = i - EDGE; !open && a <= i + EDGE; a++) {
                    open = a < 0 || a >= side || !drawnAt[j * side + a];
                }
                openAlong[j * side + i] = open;
            }
        }
        mask.clear();
        for (int j = 0; j < side; j++) {
            for (int i = 0; i < side; i++) {
                byte v = 0;
                if (drawnAt[j * side + i]) {
                    boolean near = false;
                    // Together with openAlong, this tests a 7 by 7 box around the chunk, so a
                    // drawn chunk within 3 chunks of any undrawn one gets 2.
                    for (int b = j - EDGE; !near && b <= j + EDGE; b++) {
                        near = b < 0 || b >= side || openAlong[b * side + i];
                    }
                    v = (byte) (near ? 2 : 1);
                }
                mask.put(v);
            }
        }
        // Leaves position 0 and limit side*side. gameDraws reads by absolute index with the same
        // side.
        mask.flip();
        return new int[] {side, cx, cz};
    }

    /** The shader pack's path: feeds the meshes, plans this frame and draws the solid ground
     * through the current pipeline. */
    private static void drawThroughPack() {
        Minecraft mc = Minecraft.getInstance();
        if (meshes == null) {
            // The quad count comes from a system property, 1 << 25 unless set.
            meshes = new DhMeshes(sampler.colors, sampler.levels, band, trees,
                    Integer.getInteger("sprezfarview.shaderQuads", 1 << 25));
        }
        Camera camera = mc.gameRenderer.mainCamera();
        Vec3 cam = camera.position();
        double yaw = Math.toRadians(camera.yRot());
        int[] at = gameMask(mc, cam);

        float own = drawnReach;
        sampler.schedule(cam.x, cam.z, -Math.sin(yaw), Math.cos(yaw), own);
        if (trees != null) {
            trees.schedule(cam.x, cam.z, -Math.sin(yaw), Math.cos(yaw), own);
            FarTrees.Tile square;
            // The pack path takes at most 8 tree tiles, 16 band tiles and 8 level tiles a frame,
            // then passes 4 to remesh.
            for (int k = 0; k < 8 && (square = trees.poll()) != null; k++) {
                meshes.trees(square, cam);
            }
        }
        if (band != null) {
            band.schedule(cam.x, cam.z, -Math.sin(yaw), Math.cos(yaw), own);
            FarRings.Made t;
            for (int k = 0; k < 16 && (t = band.poll()) != null; k++) {
                meshes.band(t);
            }
        }
        FarSampler.Tile t;
        for (int k = 0; k < 8 && (t = sampler.poll()) != null; k++) {
            meshes.ground(t, sampler);
        }
        meshes.remesh(sampler, 4);
        noteProgress();

        // Kept in a field so drawWater, called separately, draws with the same plan.
        frame = new Frame(cam,
                new FrustumIntersection(camera.getViewRotationProjectionMatrix(new Matrix4f()), false),
                own, sampler, band, trees, mask, at[0], at[1], at[2]);
        IrisFarPipeline p = IrisFarPipeline.current;
        if (p != null) {
            p.drawSolid(meshes, frame);
        }
    }

    /** A chunk past our own reach when that is pulled in short of the render distance; -1 when
     * it isn't. */
    static float packFar() {
        // With renderReach 192 and drawnReach 100, this returns 116. Within 16 blocks of the
        // render distance, it returns -1.
        return drawnReach < renderReach - 16 ? drawnReach + 16 : -1;
    }

    /** Whether this frame drew through the pack. */
    static boolean drawingThroughPack() {
        // stop nulls frame, so this turns false as soon as the pass stops.
        return shaderMode && sampler != null && frame != null;
    }

    /** Draws the water through the pack, with this frame's plan. */
    public static void drawWater() {
        if (shaderMode && meshes != null && frame != null && IrisFarPipeline.current != null) {
            IrisFarPipeline.current.drawWater(meshes, frame);
        }
    }

    /**
     * The light the far meshes get: the sun's direction, or the moon's with a weaker strength when
     * the sun is down, then its strength, lessened by rain and zero when sun shadows are off.
     */
    private static float[] sun(Minecraft mc, Camera camera) {
        float partialTicks = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        EnvironmentAttributeProbe probe = camera.attributeProbe();
        float angle = (float) Math.toRadians(probe.getValue(EnvironmentAttributes.SUN_ANGLE, partialTicks));
        float strength = sunShadows ? 0.45f : 0;
        // A negative cosine means the sun is below the horizon, so the moon's angle and the weaker
        // strength take over.
        if (Math.cos(angle) < 0) {
            angle = (float) Math.toRadians(probe.getValue(EnvironmentAttributes.MOON_ANGLE, partialTicks));
            strength = sunShadows ? 0.2f : 0;
        }
        float x = (float) -Math.sin(angle);
        float y = (float) Math.cos(angle);
        strength *= 1.0f - mc.level.getRainLevel(partialTicks);
        // The light lies in the x-y plane. The strength is zero when the chosen body is below the
        // horizon, and a rain level of 1 zeroes it too.
        return new float[] {x, y, 0, y > 0 ? strength : 0};
    }

    /** Logs the levels, the trees and the band as they come up whole, timed from the start, and
     * fills the settings screen's numbers. */
    private static void noteProgress() {
        for (int l = 0; l < sampler.levels; l++) {
            // readyLevels keeps one bit per level, so each level is logged only once.
            if ((readyLevels & 1 << l) == 0 && sampler.ready[l] == -1) {
                readyLevels |= 1 << l;
                double s = (System.nanoTime() - startNanos) / 1e9;
                LOGGER.info("Far view: level {} ({} blocks apart) whole {} s in",
                        l, sampler.spacing(l), String.format("%.1f", s));
                // All bits set means every level is whole, e.g. 0b11 for two levels.
                if (readyLevels == (1 << sampler.levels) - 1) {
                    levelsSeconds = s;
                    LOGGER.info("Far view: every level whole {} s in{}", String.format("%.1f", s),
                            source instanceof VanillaSource ? "; " + VanillaSource.timing() : "");
                }
            }
        }
        // NaN means not yet timed. makeTrees resets it, so a rebuild is timed afresh.
        if (trees != null && trees.missing == 0 && Double.isNaN(treesSeconds)) {
            treesSeconds = (System.nanoTime() - treesSince) / 1e9;
            LOGGER.info("Far view: the trees whole {} s in", String.format("%.1f", treesSeconds));
        }
        if (band != null && band.whole() && Double.isNaN(bandSeconds)) {
            bandSeconds = (System.nanoTime() - bandSince) / 1e9;
            double[] ms = band.times();
            LOGGER.info("Far view: the band whole {} s in: {} tiles, each {} ms from the generator, {}"
                            + " ms made into faces, {} ms into quads; {} faces held",
                    String.format("%.1f", bandSeconds), band.made(),
                    String.format("%.1f", ms[0]), String.format("%.1f", ms[1]),
                    String.format("%.1f", ms[2]),
                    renderer != null ? renderer.bandFaces() : meshes != null ? meshes.quadsHeld() : 0L);
        }
        // Filled once every level and the band are whole.
        if (Double.isNaN(filledSeconds) && !Double.isNaN(levelsSeconds)
                && (band == null || !Double.isNaN(bandSeconds))) {
            // Filled is the later of the two, or just the levels when there is no band.
            filledSeconds = Math.max(levelsSeconds, band == null ? 0 : bandSeconds);
        }
    }
}
