package net.cyrivio.farview;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.LoggerFactory;

/**
 * Whether Sodium has built the sections around a loaded chunk's surface, so the far view can wait for
 * them. Without Sodium every chunk counts as built.
 */
final class GameSections {
    private GameSections() {
    }

    /**
     * Setting the system property sprezfarview.dontWaitForSections turns the wait off even with
     * Sodium loaded.
     */
    private static final boolean SODIUM = FarPlatform.get().loaded("sodium")
            && !Boolean.getBoolean("sprezfarview.dontWaitForSections");
    /** per chunk, the lowest surface section (low 16 bits) and the highest (high 16 bits), from the
     * level's bottom section */
    private static final Long2IntOpenHashMap TOPS = new Long2IntOpenHashMap();
    /** chunks last seen built; rechecked only now and then */
    private static final LongOpenHashSet BUILT = new LongOpenHashSet();
    private static int frame;
    private static final boolean DEBUG = Boolean.getBoolean("sprezfarview.debugSections");
    // chunk-frames held back and frames counted, for the debug log
    static long held, frames;

    static void beginFrame(int x0, int z0, int side) {
        frame++;
        frames++;
        // With debugging on, a summary is logged every 1200 frames.
        if (DEBUG && frame % 1200 == 0) {
            LoggerFactory.getLogger("sprezfarview").info(
                    "Far view: {} chunk-frames held for Sodium in {} frames ({} a frame)",
                    held, frames, String.format("%.2f", (double) held / frames));
        }
        // every 64 frames, drop the chunks that have fallen outside the area
        if ((frame & 0x3f) == 0) {
            // Pruning runs one frame in 64.
            TOPS.keySet().removeIf(k -> outside(k, x0, z0, side));
            BUILT.removeIf(k -> outside(k, x0, z0, side));
        }
    }

    private static boolean outside(long key, int x0, int z0, int side) {
        int x = ChunkPos.getX(key), z = ChunkPos.getZ(key);
        // A margin of two chunks around the area is kept.
        return x < x0 - 2 || z < z0 - 2 || x > x0 + side + 2 || z > z0 + side + 2;
    }

    /** the chunk is gone: forget what is known about it */
    static void gone(int x, int z) {
        long key = ChunkPos.pack(x, z);
        TOPS.remove(key);
        BUILT.remove(key);
    }

    /**
     * Whether Sodium has built the sections of the chunk between its lowest and highest sampled surface.
     */
    static boolean built(Minecraft mc, int x, int z) {
        if (!SODIUM)
            return true;
        long key = ChunkPos.pack(x, z);
        boolean was = BUILT.contains(key);
        // a chunk already seen built is asked again only one frame in eight, staggered by position
        if (was && (frame + x * 7 + z * 13 & 7) != 0)
            return true;
        // -1 means the chunk's surface sections are not known yet.
        int tops = TOPS.getOrDefault(key, -1);
        if (tops < 0) {
            LevelChunk chunk = mc.level.getChunk(x, z);
            int low = Integer.MAX_VALUE, top = Integer.MIN_VALUE;
            // Bits of k pick the corners (0,0), (15,0), (0,15) and (15,15), and k 4 picks (8,8).
            for (int k = 0; k < 5; k++) {
                // the four corners, then the middle
                int h = chunk.getHeight(Heightmap.Types.WORLD_SURFACE,
                        k == 4 ? 8 : (k & 1) * 15, k == 4 ? 8 : (k >> 1) * 15);
                low = Math.min(low, h);
                top = Math.max(top, h);
            }
            var min = mc.level.getMinSectionY();
            // Height minus 1 is the top block. With the min section at -4 and heights 63..80, s0 =
            // 3 + 4 = 7 and s1 = 4 + 4 = 8.
            int s0 = Math.max(0, Math.floorDiv(low - 1, 16) - min);
            int s1 = Math.max(s0, Math.floorDiv(top - 1, 16) - min);
            tops = s0 | (s1 << 16);
            TOPS.put(key, tops);
        }
        int min = mc.level.getMinSectionY();
        int s0 = tops & 0xffff, s1 = tops >>> 16;
        // Converted back from the level's bottom section to absolute section y.
        boolean now = Sodium.built(x, s0 + min, s1 + min, z);
        if (now) {
            BUILT.add(key);
        } else {
            BUILT.remove(key);
            held++;
        }
        return now;
    }

    private static final class Sodium {
        static boolean built(int x, int y0, int y1, int z) {
            SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
            // no renderer: nothing to wait for
            if (renderer == null)
                return true;
            // a few probes spread over the range, then its top
            int step = Math.max(1, (y1 - y0 + 3) / 4);
            for (int y = y0; y <= y1; y += step) {
                if (!renderer.isSectionReady(x, y, z))
                    return false;
            }
            // The loop can step past y1, so the top is probed on its own.
            return y1 == y0 || renderer.isSectionReady(x, y1, z);
        }
    }
}
