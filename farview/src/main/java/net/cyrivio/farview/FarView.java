package net.cyrivio.farview;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.nio.ByteBuffer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.phys.Vec3;
import net.cyrivio.farview.api.FarSource;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The client side of the far view: picks the world to draw, lays out the sampler, trees and
 *  band for it, and draws them each frame. */
public final class FarView {
    private static final Logger LOGGER = LoggerFactory.getLogger("sprezfarview");

    /** A settings change is applied once no other has come for a quarter second. */
    private static volatile boolean relayout;
    private static volatile long changedNanos;

    /** What the live layout was built from, so a settings change can tell what it has to
     *  rebuild. */
    private static int laidDistance, laidBand, laidCoarse, laidTrees;
    private static FarSource source;

    /** When the band and the trees were last laid out, for timing how long they take to fill. */
    private static long bandSince, treesSince;
    /** How long the trees took to fill, NaN until they have. */
    private static double treesSeconds = Double.NaN;
    /** Whether the directional shadow is drawn. Read every frame by sun(), so the toggle
     *  takes effect without a re-layout. */
    private static boolean sunShadows = true;
    private static FarSampler sampler;
    private static FarTrees trees;
    private static FarRings band;
    private static FarRenderer renderer;
    /** Set while the far view runs through a shader pack: it keeps no draw of its own, and
     *  hands the pack's own passes the meshes to put down. */
    private static boolean shaderMode;
    private static DhMeshes meshes;
    /** What the last frame drawn through a shader pack gave the pack to draw with; null until
     *  one has been. */
    private static Frame frame;

    /** One frame's camera, culling and layers, for the shader-pack passes. */
    record Frame(Vec3 cam, FrustumIntersection view, float own, FarSampler sampler,
                 FarRings band, FarTrees trees, ByteBuffer mask, int maskSide,
                 int maskX, int maskZ) {
        boolean gameDraws(int cx, int cz) {
            int i = cx - maskX, j = cz - maskZ;
            // Out-of-range chunks and a missing mask count as not drawn by the game. Both 1 and 2
            // count as drawn.
            return mask != null && i >= 0 && j >= 0 && i < maskSide && j < maskSide
                    && mask.get(j * maskSide + i) != 0;
        }
    }
    private static Object world;
    private static int laidOutFor;
    /** Per chunk around the camera: 0 where the game draws nothing, 1 where it draws, 2 where
     *  it draws within EDGE chunks of a gap. */
    private static ByteBuffer mask;
    /** Scratch per chunk: loaded and not too far above or below the camera; drawn by the game
     *  with all eight neighbours loaded; and whether a gap lies within EDGE chunks along the row. */
    private static boolean[] loaded, drawnAt, openAlong;
    private static final int EDGE = 3;
    /** How far the game's drawn ground reaches: the view's reach, pulled in to the nearest
     *  gap in it. */
    private static float drawnReach, renderReach;
    /** When the layout started, and which levels have come in whole since. */
    private static long startNanos;
    private static int readyLevels;
    private static double filledSeconds = Double.NaN;
    private static double levelsSeconds = Double.NaN, bandSeconds = Double.NaN;
    /** What the chunk fade was set to, so stopping the view sets it back. */
    private static double fadeWas = -1;
    /** The world shouldAsk last answered for, so it is asked once a world rather than every
     *  tick. */
    private static Object askChecked;
    private static boolean askNeeded;

    private FarView() {}

    /** How far out the far view reaches, or would with the current settings. */
    static int plannedReach() {
        return sampler != null ? sampler.reach() : FarSettings.get().distance() * 16;
    }

    /** Whether the far view is on and no other far view is installed. */
    public static boolean wanted() {
        return FarSettings.get().on() && OtherFarViews.installed() == null;
    }

    /** The settings changed; the layout follows once they settle. */
    static void settingsChanged() {
        changedNanos = System.nanoTime();
        relayout = true;
    }

    public static void register() {
        FarEvents.CLIENT_TICK.add(FarView::tick);
        StreamClient.register();
    }

    /** The world the far view would draw in the overworld: the integrated server's, or the
     *  streamed session on a multiplayer connection. */
    private static Object target(Minecraft mc) {
        if (mc.level == null || mc.level.dimension() != Level.OVERWORLD) return null;
        return mc.getSingleplayerServer() != null
                ? mc.getSingleplayerServer().overworld()
                : StreamClient.ready();
    }

    private static int renderDistance(Minecraft mc) {
        return mc.getSingleplayerServer() != null
                ? mc.options.renderDistance().get()
                : mc.options.getEffectiveRenderDistance();
    }

    /** Whether the question screen should come up for this world. */
    private static boolean shouldAsk(Object w) {
        FarSettings s = FarSettings.get();
        if (s.asked || !s.enabled
                || !FarPlatform.get().loaded("terraintool")
                || (OtherFarViews.installed() != null)) return false;
        String force = System.getProperty("sprezfarview.ask");
        // Dev runs don't get the question unless sprezfarview.ask is set.
        if (force == null && (System.getProperty("sprezfarview") != null
                || FarDev.driving()
                || Boolean.getBoolean("terraintool.devshots"))) return false;
        if (force != null && !Boolean.parseBoolean(force)) return false;
        return w instanceof StreamClient.Session
                || (w instanceof ServerLevel level && draws(level));
    }

    private static boolean draws(ServerLevel w) {
        return FarSettings.get().drawsVanilla()
                ? FarSources.canRead(w)
                : FarSources.offered(w) != null;
    }

    /** Whether the integrated server's overworld could be drawn from vanilla terrain, but
     *  drawing vanilla is off and no other source is offered. */
    static boolean vanillaHeld() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        return server != null && server.overworld() != null
                && !FarSettings.get().drawsVanilla()
                && FarSources.offered(server.overworld()) == null
                && FarSources.canRead(server.overworld());
    }

    private static void tick(Minecraft mc) {
        Object w = target(mc);
        // shouldAsk runs once per world, because askChecked remembers the world it last answered
        // for.
        if (w != null && w != world && !FarSettings.get().asked) {
            if (askChecked != w) {
                askChecked = w;
                askNeeded = shouldAsk(w);
            }
            if (askNeeded) {
                // While the question is pending, the tick returns before any layout, so nothing
                // starts until it is answered.
                if (mc.gui.screen() == null) mc.gui.setScreen(new FarAskScreen());
                return;
            }
        }
        // A new world, a new render distance or a shader pack turned on or off starts the
        // view over.
        boolean reshape = w != world || (w != null && sampler != null
                && (renderDistance(mc) != laidOutFor || IrisFar.shadersOn() != shaderMode));
        if (!reshape) {
            // Each change pushes changedNanos forward, so a burst of changes leads to one retune,
            // 250 ms after the last of them.
            if (relayout && System.nanoTime() - changedNanos > 250_000_000L) {
                relayout = false;
                if (w != null) retune(mc, w);
            }
            return;
        }
        relayout = false;
        stop();
        if (w != null) start(mc, w);
        // world is set even when start found no source, so a world with nothing to draw is not
        // retried every tick.
        world = w;
    }

    /** A settings change while the far view runs: keeps the levels if the distance is
     *  unchanged, else starts over. */
    private static void retune(Minecraft mc, Object w) {
        FarSettings s = FarSettings.get();
        // The levels are kept only when the view is still wanted and the distance is unchanged.
        // Anything else rebuilds the whole view.
        boolean shaped = sampler != null && wanted() && s.distance() == laidDistance;
        if (!shaped) {
            stop();
            start(mc, w);
            world = w;
            return;
        }
        sunShadows = s.sunShadows();
        if (s.trees() != laidTrees) makeTrees(s.trees());
        // The compare uses the clamped reach, so a band setting beyond what the levels allow does
        // not cause a rebuild.
        if (bandReach(s) != laidBand || s.coarse() != laidCoarse) makeBand(bandReach(s), s.coarse());
        LOGGER.info("Far view: now {}", s.summary());
    }

    /** How far out the band reaches: never beyond the levels' reach past the game's own view. */
    private static int bandReach(FarSettings s) {
        // For example, with a reach of 2048 and a render distance of 12, the band gets at most
        // 2048 - 192 = 1856. The result is never negative.
        return sampler == null
                ? s.band()
                : Math.max(0, Math.min(s.band(), sampler.reach() - laidOutFor * 16));
    }

    private static void makeTrees(int radius) {
        if (trees != null) trees.close();
        trees = radius > 0
                ? new FarTrees(source, sampler.colors, sampler.pool, sampler.threads, radius)
                : null;
        laidTrees = radius;
        // The trees sit 256 blocks inside the band's outer edge. With no band this is 0.
        if (trees != null) trees.under = band == null ? 0 : band.outer - 256;
        treesSince = System.nanoTime();
        treesSeconds = Double.NaN;
        if (renderer != null) renderer.resetTrees(trees == null ? 0 : trees.slots);
        if (meshes != null) meshes.resetTrees(trees);
    }

    private static void makeBand(int reach, int first) {
        if (band != null) band.close();
        band = reach > 0
                ? new FarRings(source, sampler.colors, sampler.pool, sampler.threads,
                             laidOutFor * 16, first, reach, shaderMode)
                : null;
        // A band that came out with no rings is no band.
        if (band != null && band.rings.length == 0) band = null;
        laidBand = reach;
        laidCoarse = first;
        bandSince = System.nanoTime();
        bandSeconds = Double.NaN;
        if (band != null) LOGGER.info("Far view: the band's rings: {}", band.describe());
        if (trees != null) trees.under = band == null ? 0 : band.outer - 256;
        if (renderer != null) renderer.resetBand(band);
        if (meshes != null) meshes.resetBand(band);
    }

    /** How the far view stands right now: what runs, and what of it is still unbuilt. */
    record Status(boolean running, boolean shaders, int band, int trees,
                  int levels, int levelsWhole, int bandMissing, double bandSeconds,
                  int treesMissing, double treesSeconds, double levelsSeconds) {}

    static Status status() {
        if (sampler == null)
            return new Status(false, false, 0, 0, 0, 0, 0, Double.NaN, 0, Double.NaN, Double.NaN);
        int whole = 0;
        // A level whose ready entry is -1 is whole.
        for (int l = 0; l < sampler.levels; l++) whole += sampler.ready[l] == -1 ? 1 : 0;
        return new Status(true, shaderMode, laidBand, laidTrees,
                sampler.levels, whole,
                band == null ? 0 : Math.max(0, band.missing()), bandSeconds,
                trees == null ? 0 : Math.max(0, trees.missing), treesSeconds, levelsSeconds);
    }

    /** The band's reach under these settings. */
    static int effectiveBand(FarSettings s) { return bandReach(s); }

    private static void start(Minecraft mc, Object w) {
        source = wanted() ? open(mc, w) : null;
        if (source == null) return;
        FarSettings settings = FarSettings.get();
        int chunks = settings.distance();
        int treeReach = settings.trees();
        sunShadows = settings.sunShadows();
        laidOutFor = renderDistance(mc);
        float inner = laidOutFor * 16;
        // Spacing doubles until 128 samples cover one and a half times the game's view; levels
        // are added until the coarsest reaches the set distance, eight at most.
        int spacing = 2;
        while (spacing * 128 < 1.5f * inner) spacing *= 2;
        int levels = 1;
        while (levels < 8 && 128 * (spacing << (levels - 1)) < chunks * 16) levels++;
        shaderMode = IrisFar.shadersOn();
        sampler = new FarSampler(source, levels, spacing, w instanceof StreamClient.Session);
        laidDistance = chunks;
        makeTrees(treeReach);
        makeBand(bandReach(settings), settings.coarse());
        world = w;
        // The chunk fade is turned off while the far view runs, and set back in stop().
        OptionInstance<Double> fade = mc.options.chunkSectionFadeInTime();
        // Only a positive fade is saved and zeroed. fadeWas stays -1 otherwise, which tells stop()
        // that there is nothing to restore.
        if (fade.get() > 0) { fadeWas = fade.get(); fade.set(0.0); }
        startNanos = System.nanoTime();
        readyLevels = 0;
        filledSeconds = Double.NaN;
        levelsSeconds = Double.NaN;
        bandSeconds = Double.NaN;
        LOGGER.info("Far view: {}: {} levels of {} samples a side, {} to {} blocks apart, out to {} blocks{}",
                source.describe(), levels, FarSampler.N,
                spacing, spacing << (levels - 1), sampler.reach(),
                shaderMode ? ", through the shader pack" : "");
    }

    /** The far view's source for a world: the server's terrain with the player's edits over it,
     *  or the streamed session's. */
    private static FarSource open(Minecraft mc, Object w) {
        if (w instanceof ServerLevel level) {
            LocalPlayer player = mc.player;
            return EditedChunks.open(level, sourceFor(level),
                    player == null ? 0 : player.getBlockX() >> 4,
                    player == null ? 0 : player.getBlockZ() >> 4, true);
        }
        return w instanceof StreamClient.Session s ? s.source() : null;
    }

    /** The source the server's world offers, or any readable one when drawing vanilla is on. */
    private static FarSource sourceFor(ServerLevel w) {
        FarSources.Found found = FarSettings.get().drawsVanilla()
                ? FarSources.find(w) : FarSources.offered(w);
        if (found == null) return null;
        // sprezfarview.vanillaCheck checks the vanilla source against the generator around
        // the player.
        if (found.source() instanceof VanillaSource v
                && Boolean.getBoolean("sprezfarview.vanillaCheck")) {
            BlockPos at = Minecraft.getInstance().player.blockPosition();
            v.check(w, (NoiseBasedChunkGenerator) w.getChunkSource().getGenerator(),
                    at.getX(), at.getZ());
        }
        return found.source();
    }

    /** Whether the far view could draw here: a streamed world on a server, or a drawable
     *  overworld on the player's own. */
    public static boolean canDraw() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) return mc.level != null && StreamClient.ready() != null;
        if (server.overworld() == null) return false;
        return draws(server.overworld());
    }

    private static void stop() {
        if (sampler != null) sampler.close();
        if (trees != null) trees.close();
        if (band != null) band.close();
        if (renderer != null) renderer.close();
        if (meshes != null) meshes.close();
        // The mask lives off the heap through memAlloc, so it must be freed here before the field
        // is nulled.
        if (mask != null) MemoryUtil.memFree(mask);
        // Set the chunk fade back to what it was.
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

    /** Whether the far view is running. */
    public static boolean active() { return sampler != null; }

    /** Whether the client has this chunk loaded. */
    public static boolean clientHolds(int cx, int cz) {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.getChunkSource().hasChunk(cx, cz);
    }

    /** The far plane for the far view's own draw; 0 through a shader pack or when not running. */
    public static float depthFar() { return sampler == null || shaderMode ? 0 : sampler.reach() * 2f; }

    private static void staleEdited() {
        if (!(source instanceof EditedSource edited)) return;
        for (Long k = edited.edits.changed(); k != null; k = edited.edits.changed()) {
            // The key is a packed chunk position. Its 16 × 16 block square is marked stale in
            // every layer that has one.
            int x0 = ChunkPos.getX(k) * 16, z0 = ChunkPos.getZ(k) * 16;
            sampler.stale(x0, z0, x0 + 16, z0 + 16);
            if (band != null) band.stale(x0, z0, x0 + 16, z0 + 16);
            if (trees != null) trees.stale(x0, z0, x0 + 16, z0 + 16);
        }
    }

    /**
     * Fog runs from 55% to 98% of the reach. At a reach of 2048, that is 1126.4 to 2007.04 blocks.
     */
    public static float fogStart() { return sampler == null || shaderMode ? 0 : sampler.reach() * 0.55f; }
    public static float fogEnd() { return sampler == null || shaderMode ? 0 : sampler.reach() * 0.98f; }

    /** How long the whole picture took, or NaN while it is still filling. */
    public static double filledSeconds() { return filledSeconds; }

    public static void draw(RenderTarget target) {
        if (sampler == null) return;
        if (shaderMode) { drawThroughPack(); return; }
        // The renderer is built lazily on the first draw after a start, because stop() nulls it.
        if (renderer == null) renderer = new FarRenderer(sampler.levels,
                trees == null ? 0 : trees.slots, band);
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.mainCamera();
        Vec3 cam = camera.position();
        double yaw = Math.toRadians(camera.yRot());
        // What the game draws, re-derived every frame.
        int[] at = gameMask(mc, cam);
        staleEdited();
        float own = drawnReach;
        // (-sin yaw, cos yaw) is the camera's facing in x and z, so work can be ordered toward the
        // view.
        sampler.schedule(cam.x, cam.z, -Math.sin(yaw), Math.cos(yaw), own);
        if (trees != null) {
            trees.schedule(cam.x, cam.z, -Math.sin(yaw), Math.cos(yaw), own);
            for (FarTrees.Tile t = trees.poll(); t != null; t = trees.poll()) renderer.upload(t, trees.side);
        }
        if (band != null) {
            band.schedule(cam.x, cam.z, -Math.sin(yaw), Math.cos(yaw), own);
            // At most sixteen band tiles a frame.
            FarRings.Made t;
            // Band tiles are capped per frame. Tree and ground tiles are all taken here; the pack
            // path caps those at 8.
            for (int k = 0; k < 16 && (t = band.poll()) != null; k++) renderer.upload(t);
        }
        for (FarSampler.Tile t = sampler.poll(); t != null; t = sampler.poll()) renderer.upload(t);
        noteProgress();

        FrustumIntersection view = new FrustumIntersection(
                camera.getViewRotationProjectionMatrix(new Matrix4f()), false);
        renderer.draw(target, cam, view, sampler, trees, band, sun(mc, camera),
                mask, at[0], at[1], at[2], own);
    }

    /** What the game draws around the player, written into the mask the renderer reads, and
     *  how far its drawn ground reaches. Returns the mask's side and its west and north chunk. */
    private static int[] gameMask(Minecraft mc, Vec3 cam) {
        int rd = mc.options.getEffectiveRenderDistance();
        // The mask reaches one chunk past the view, so the neighbour test has a ring to look at.
        // The cap of 65 keeps the side at 131 or less, which matches the fixed allocation below.
        int reach = Math.min(rd + 1, 65);
        int side = 2 * reach + 1;
        // floorDiv keeps negative coordinates in the right chunk: block -1 is in chunk -1, not
        // chunk 0.
        int cx = Math.floorDiv((int) Math.floor(cam.x), 16) - reach;
        int cz = Math.floorDiv((int) Math.floor(cam.z), 16) - reach;
        // Sized for the largest side the mask can have, so a new view distance never resizes it.
        if (mask == null) mask = MemoryUtil.memAlloc(131 * 131);
        if (loaded == null || loaded.length < side * side) {
            loaded = new boolean[131 * 131];
            drawnAt = new boolean[loaded.length];
            openAlong = new boolean[loaded.length];
        }
        ClientChunkCache chunks = mc.level.getChunkSource();
        // Chunks whose surface lies further above or below the camera than the view reaches
        // count as not loaded; only checked when the camera is that high above the world's floor.
        double reachY = (rd * 16 - 16);
        boolean high = cam.y - reachY > mc.level.getMinY();
        renderReach = rd * 16f;
        drawnReach = renderReach;
        GameSections.beginFrame(cx, cz, side);
        for (int z = 0; z < side; z++) {
            for (int x = 0; x < side; x++) {
                boolean has = chunks.hasChunk(cx + x, cz + z);
                if (!has) GameSections.gone(cx + x, cz + z);
                if (has && high
                        && (x - reach) * (x - reach) + (z - reach) * (z - reach) <= rd * rd) {
                    LevelChunk chunk = mc.level.getChunk(cx + x, cz + z);
                    int low = Integer.MAX_VALUE, top = Integer.MIN_VALUE;
                    // The surface at the four corners and the middle.
                    for (int s = 0; s < 5; s++) {
                        int h = chunk.getHeight(Heightmap.Types.WORLD_SURFACE,
                                s == 4 ? 8 : (s & 1) * 15, s == 4 ? 8 : (s >> 1) * 15);
                        low = Math.min(low, h);
                        top = Math.max(top, h);
                    }
                    // This measures to the section edges around the surface. For example, low = 70
                    // gives floorDiv(69, 16) = 4, so the section top is 80. top = 70 gives the
                    // section bottom 64.
                    double below = cam.y - (Math.floorDiv(low - 1, 16) * 16 + 16);
                    double above = Math.floorDiv(top - 1, 16) * 16 - cam.y;
                    if (below > reachY || above > reachY) has = false;
                }
                loaded[z * side + x] = has;
            }
        }
        for (int z = 0; z < side; z++) for (int x = 0; x < side; x++) {
            // A chunk counts as drawn inside the view with all eight neighbours loaded.
            boolean within = (x - reach) * (x - reach) + (z - reach) * (z - reach) <= (rd - 1) * (rd - 1)
                    && x > 0 && z > 0 && x < side - 1 && z < side - 1;
            boolean drawn = within;
            for (int dz = -1; drawn && dz <= 1; dz++)
                for (int dx = -1; drawn && dx <= 1; dx++)
                    drawn = loaded[(z + dz) * side + x + dx];
            // A gap inside the view pulls the drawn reach in to it.
            if (within && !drawn) {
                // This is the distance to the chunk centre less 12 blocks, clamped at 0, so the
                // reach stops just short of the gap.
                double d = Math.max(0, Math.hypot((cx + x + 0.5) * 16 - cam.x,
                        (cz + z + 0.5) * 16 - cam.z) - 12);
                drawnReach = (float) Math.min(drawnReach, d);
            }
            drawn = drawn && GameSections.built(mc, cx + x, cz + z);
            drawnAt[z * side + x] = drawn;
        }
        // Whether a gap, or the mask's edge, lies within EDGE chunks along the row.
        for (int z = 0; z < side; z++) for (int x = 0; x < side; x++) {
            boolean open = false;
            // Out of range counts as a gap, so drawn chunks near the mask's edge are marked.
            for (int dx = -EDGE; !open && dx <= EDGE; dx++) open = x + dx < 0 || x + dx >= side || !drawnAt[z * side + x + dx];
            openAlong[z * side + x] = open;
        }
        // clear, the puts and flip leave the mask at position 0 with its limit at side × side,
        // ready for the renderer to read.
        mask.clear();
        for (int z = 0; z < side; z++) {
            for (int x = 0; x < side; x++) {
                byte v = 0;
                if (drawnAt[z * side + x]) {
                    boolean near = false;
                    // The row pass and this column pass together make 2 mean "a gap within a 7 × 7
                    // square of chunks".
                    for (int dz = -EDGE; !near && dz <= EDGE; dz++)
                        near = z + dz < 0 || z + dz >= side || openAlong[(z + dz) * side + x];
                    v = (byte) (near ? 2 : 1);
                }
                mask.put(v);
            }
        }
        mask.flip();
        return new int[]{side, cx, cz};
    }

    /** Through a shader pack: the same scheduling, but the work goes into meshes the pack's
     *  passes draw, and this frame's state is kept for them. */
    private static void drawThroughPack() {
        Minecraft mc = Minecraft.getInstance();
        if (meshes == null) meshes = new DhMeshes(sampler.colors, sampler.levels,
                band, trees, Integer.getInteger("sprezfarview.shaderQuads", 1 << 25));
        Camera camera = mc.gameRenderer.mainCamera();
        Vec3 cam = camera.position();
        double yaw = Math.toRadians(camera.yRot());
        int[] at = gameMask(mc, cam);
        staleEdited();
        float own = drawnReach;

        sampler.schedule(cam.x, cam.z, -Math.sin(yaw), Math.cos(yaw), own);
        if (trees != null) {
            trees.schedule(cam.x, cam.z, -Math.sin(yaw), Math.cos(yaw), own);
            FarTrees.Tile square;
            // Through a pack, at most 8 tree tiles, 16 band tiles and 8 ground tiles are turned
            // into meshes each frame.
            for (int n = 0; n < 8 && (square = trees.poll()) != null; n++) meshes.trees(square, cam);
        }
        if (band != null) {
            band.schedule(cam.x, cam.z, -Math.sin(yaw), Math.cos(yaw), own);
            FarRings.Made t;
            for (int n = 0; n < 16 && (t = band.poll()) != null; n++) meshes.band(t);
        }
        FarSampler.Tile t;
        for (int n = 0; n < 8 && (t = sampler.poll()) != null; n++) meshes.ground(t, sampler);
        meshes.remesh(sampler, 4);
        noteProgress();

        // frame is kept so the water pass and the pack's other passes see this frame's camera and
        // mask.
        frame = new Frame(cam, new FrustumIntersection(
                        camera.getViewRotationProjectionMatrix(new Matrix4f()), false),
                own, sampler, band, trees, mask, at[0], at[1], at[2]);
        IrisFarPipeline p = IrisFarPipeline.current;
        if (p != null) p.drawSolid(meshes, frame);
    }

    /** Where the pack's near cut ends: a chunk past the game's drawn ground, or -1 while the
     *  game draws its whole reach. */
    static float packFar() { return drawnReach < renderReach - 16 ? drawnReach + 16 : -1; }

    /** Whether the far view is being drawn through a shader pack. */
    static boolean drawingThroughPack() { return shaderMode && sampler != null && frame != null; }

    /** The far water, through a pack's water pass. */
    public static void drawWater() {
        if (shaderMode && meshes != null && frame != null && IrisFarPipeline.current != null)
            IrisFarPipeline.current.drawWater(meshes, frame);
    }

    private static float[] sun(Minecraft mc, Camera camera) {
        float partialTicks = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        EnvironmentAttributeProbe probe = camera.attributeProbe();
        float angle = (float) Math.toRadians(probe.getValue(EnvironmentAttributes.SUN_ANGLE, partialTicks));
        float strength = sunShadows ? 0.45f : 0.0f;
        // Once the sun's cos is negative it is below the horizon, so the moon is used, with weaker
        // shading (0.2 against 0.45).
        if (Math.cos(angle) < 0) {
            angle = (float) Math.toRadians(probe.getValue(EnvironmentAttributes.MOON_ANGLE, partialTicks));
            strength = sunShadows ? 0.2f : 0.0f;
        }
        float x = (float) -Math.sin(angle);
        float y = (float) Math.cos(angle);
        // Rain scales the shading down. It reaches 0 at full rain, and is also 0 whenever the
        // light is below the horizon (y ≤ 0).
        strength *= 1.0f - mc.level.getRainLevel(partialTicks);
        return new float[]{x, y, 0f, y > 0 ? strength : 0.0f};
    }

    private static void noteProgress() {
        for (int l = 0; l < sampler.levels; l++) {
            // readyLevels holds one bit per level, so each level is logged once. With 8 levels,
            // all are whole at 255.
            if ((readyLevels & (1 << l)) != 0 || sampler.ready[l] != -1) continue;
            readyLevels |= 1 << l;
            double s = (System.nanoTime() - startNanos) / 1e9;
                LOGGER.info("Far view: level {} ({} blocks apart) whole {} s in",
                    l, sampler.spacing(l), String.format("%.1f", s));
            // Only the first time every bit is set records levelsSeconds.
            if (readyLevels == (1 << sampler.levels) - 1) {
                levelsSeconds = s;
                LOGGER.info("Far view: every level whole {} s in{}",
                        String.format("%.1f", s),
                        (source instanceof EditedSource e ? e.inner : source) instanceof VanillaSource
                                ? "; " + VanillaSource.timing()
                                : "");
            }
        }
        if (trees != null && trees.missing == 0 && Double.isNaN(treesSeconds)) {
            treesSeconds = (System.nanoTime() - treesSince) / 1e9;
            LOGGER.info("Far view: the trees whole {} s in", String.format("%.1f", treesSeconds));
        }
        if (band != null && band.whole() && Double.isNaN(bandSeconds)) {
            bandSeconds = (System.nanoTime() - bandSince) / 1e9;
            double[] ms = band.times();
            LOGGER.info("Far view: the band whole {} s in: {} tiles, each {} ms from the"
                            + " generator, {} ms made into faces, {} ms into quads; {} faces held",
                    String.format("%.1f", bandSeconds), band.made(),
                    String.format("%.1f", ms[0]), String.format("%.1f", ms[1]),
                    String.format("%.1f", ms[2]),
                    renderer != null ? renderer.bandFaces() : (meshes != null ? meshes.quadsHeld() : 0L));
        }
        // The whole picture is filled once the levels and, if there is one, the band are.
        if (Double.isNaN(filledSeconds) && !Double.isNaN(levelsSeconds)
                && (band == null || !Double.isNaN(bandSeconds))) filledSeconds = Math.max(levelsSeconds, band == null ? 0 : bandSeconds);
    }
}
