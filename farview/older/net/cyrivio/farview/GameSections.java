package net.cyrivio.farview;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.LoggerFactory;

// Tracks, per chunk column, whether Sodium has built the game's own sections for it yet.
final class GameSections {
   private GameSections() {
   }

   /**
    * When Sodium isn't loaded or sprezfarview.dontWaitForSections is set, built() always answers
    * true and no column is held back.
    */
   private static final boolean SODIUM = FabricLoader.getInstance().isModLoaded("sodium") &&
      !Boolean.getBoolean("sprezfarview.dontWaitForSections");

   // Per column: the lowest and highest surface section (packed as low | high << 16).
   private static final Long2IntOpenHashMap TOPS = new Long2IntOpenHashMap();
   // Columns last seen as built.
   private static final LongOpenHashSet BUILT = new LongOpenHashSet();
   private static int frame;

   private static final boolean DEBUG = Boolean.getBoolean("sprezfarview.debugSections");
   static long held;
   static long frames;

   static void beginFrame(int x0, int z0, int side) {
      // frame drives the pruning cadence and the recheck stagger; frames and held only feed the
      // debug log.
      frame++;
      frames++;
      if (DEBUG && frame % 1200 == 0)
         LoggerFactory.getLogger("sprezfarview").info("Far view: {} chunk-frames held for Sodium in {} frames ({} a frame)",
            held, frames, String.format("%.2f", (double) held / frames));
      // Every 64 frames, forget the columns that have left the window.
      if ((frame & 63) != 0)
         return;
      // Columns are dropped only every 64 frames, so the window can move a little without
      // re-sampling heights.
      TOPS.keySet().removeIf(k -> outside(k, x0, z0, side));
      BUILT.removeIf(k -> outside(k, x0, z0, side));
   }

   private static boolean outside(long key, int x0, int z0, int side) {
      int x = ChunkPos.getX(key);
      int z = ChunkPos.getZ(key);
      // A column counts as outside only once it is more than two chunks past x0..x0+side or
      // z0..z0+side, so columns at the edge keep their entries.
      return x < x0 - 2 || z < z0 - 2 || x > x0 + side + 2 || z > z0 + side + 2;
   }

   static void gone(int x, int z) {
      long key = ChunkPos.pack(x, z);
      TOPS.remove(key);
      BUILT.remove(key);
   }

   // Whether Sodium has built the column's surface sections. A column already known as built is
   // asked again only on one frame in eight.
   static boolean built(Minecraft mc, int x, int z) {
      if (!SODIUM)
         return true;
      long key = ChunkPos.pack(x, z);
      boolean was = BUILT.contains(key);
      // The x * 7 + z * 13 term staggers rechecks so known-built columns don't all recheck on the
      // same frame. At frame 0, (0,0) is rechecked and (1,0) (7 & 7 = 7) is not.
      if (was && ((frame + x * 7 + z * 13) & 7) != 0)
         return true;

      int tops = TOPS.getOrDefault(key, -1);
      // -1 marks a column not yet sampled; a stored value is never negative because s1 stays below
      // 32768.
      if (tops < 0) {
         // Sample the surface height at the four corners and the centre to find the sections to check.
         LevelChunk chunk = mc.level.getChunk(x, z);
         int low = Integer.MAX_VALUE;
         int top = Integer.MIN_VALUE;
         for (int k = 0; k < 5; k++) {
            // k = 0..3 gives the corners (0,0), (15,0), (0,15) and (15,15); k = 4 gives the centre
            // (8,8).
            int h = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, k == 4 ? 8 : (k & 1) * 15, k == 4 ? 8 : (k >> 1) * 15);
            low = Math.min(low, h);
            top = Math.max(top, h);
         }
         int min = mc.level.getMinSectionY();
         // The heightmap value is one above the top block, so h - 1 is that block. The index is
         // relative to the lowest section and clamped at 0. With lowest section -4 and low = 64:
         // floorDiv(63, 16) = 3, and 3 + 4 = 7.
         int s0 = Math.max(0, Math.floorDiv(low - 1, 16) - min);
         int s1 = Math.max(s0, Math.floorDiv(top - 1, 16) - min);
         // Both indices must fit in 16 bits for this packing; s1 is never below s0.
         tops = s0 | (s1 << 16);
         TOPS.put(key, tops);
      }

      int min = mc.level.getMinSectionY();
      int s0 = tops & 0xFFFF;
      int s1 = tops >>> 16;
      boolean now = Sodium.built(x, s0 + min, s1 + min, z);
      if (now)
         BUILT.add(key);
      else {
         BUILT.remove(key);
         // Counts each check that holds a column back, for the debug log.
         held++;
      }
      return now;
   }

   // Checks a few sections spread from y0 to y1, and y1 itself.
   private static final class Sodium {
      static boolean built(int x, int y0, int y1, int z) {
         SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
         // With no Sodium renderer there is nothing to wait for.
         if (renderer == null)
            return true;
         // Spreads about four checks over the range. For y0 = 3 and y1 = 10, step = (7 + 3) / 4 =
         // 2, so it checks 3, 5, 7 and 9.
         int step = Math.max(1, (y1 - y0 + 3) / 4);
         for (int y = y0; y <= y1; y += step)
            if (!renderer.isSectionReady(x, y, z))
               return false;
         // The loop can stop short of y1, so y1 is checked separately unless the range is a single
         // section.
         return y1 == y0 || renderer.isSectionReady(x, y1, z);
      }
   }
}
