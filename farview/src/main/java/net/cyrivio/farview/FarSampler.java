package net.cyrivio.farview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.cyrivio.farview.api.FarColumns;
import net.cyrivio.farview.api.FarSource;

/**
 * Samples far terrain tiles off the render thread: per level a window of
 * {@link #TILES} by {@link #TILES} tiles, each level twice as coarse as the one before.
 * The sampling itself is {@link FarSource}'s, the coloring {@link FarColors}'s.
 * <p>
 * A remote world gets twice the threads.
 */
final class FarSampler implements AutoCloseable {
  static final int N = 256;
  static final int T = 32;
  static final int TILES = 8;
  static final int SLOTS = 64;
  /**
   * Bit 24. Info packs the sprite in bits 0 to 15, the water depth in bits 16 to 23, this flag in
   * bit 24 and the material in bits 25 to 28.
   */
  static final int FLAG_WATER = 16777216;

  /**
   * One sampled tile of {@link #T} by {@link #T} cells.
   *
   * @param info  the ground's sprite and material, and on water the water flag with its depth
   * @param rock  the rock block's sprite
   */
  record Tile(int level, int tx, int tz, float[] heights, float[] crowns, int[] ground, int[] canopy, int[] info, int[] rock) {}

  /** Finished tiles, waiting for the render thread. */
  private final ConcurrentLinkedQueue<Tile> done = new ConcurrentLinkedQueue<>();
  /** Keys of tiles whose read the world refused, for the render thread to take out of flight. */
  private final ConcurrentLinkedQueue<Long> refused = new ConcurrentLinkedQueue<>();
  /**
   * Volatile, because the pool's threads read it without a lock.
   */
  private volatile boolean closed;

  final int levels;
  final int spacing;
  private final FarSource world;
  final FarColors colors;
  final ExecutorService pool;
  final int threads;

  /** Each level's window corner, in tiles. Render thread writes. */
  final int[] windowX;
  final int[] windowZ;
  /** The tile each slot holds, and the ready bits, per level. */
  private final int[][] heldX;
  private final int[][] heldZ;
  final long[] ready;
  /** Tiles queued or being sampled, by key. */
  private final Set<Long> inFlight = new HashSet<>();
  /** Each level's slots that an edit made stale. */
  private final Stale[] stale;
  /** How many tiles of slow levels are in flight. */
  private int slowInFlight;

  /**
   * False until the first schedule, so that first call places every window whatever the camera.
   */
  private boolean placed;

  FarSampler(FarSource world, int levels, int spacing, boolean remote) {
    this.world = world;
    this.levels = levels;
    this.spacing = spacing;
    colors = new FarColors(world.stateCount() + 2);
    windowX = new int[levels];
    windowZ = new int[levels];
    heldX = new int[levels][SLOTS];
    heldZ = new int[levels][SLOTS];
    for (int[] h : heldX) {
      // Matching tests both coordinates, so this sentinel in X alone keeps an unfilled slot from
      // ever matching.
      Arrays.fill(h, Integer.MIN_VALUE);
    }
    ready = new long[levels];
    stale = new Stale[levels];
    for (int l = 0; l < levels; l++) {
      stale[l] = new Stale(SLOTS);
    }
    // A quarter of the cores, at least two; twice that for a remote world.
    threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 4) * (remote ? 2 : 1);
    // The PriorityBlockingQueue hands out the lowest-ranked job first.
    pool = new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS,
      new PriorityBlockingQueue<>(), r -> {
      Thread t = new Thread(r, "Far view");
      // Daemon threads don't keep the JVM alive.
      t.setDaemon(true);
      t.setPriority(Thread.MIN_PRIORITY + 1);
      return t;
    });
  }

  /** Levels whose tiles span 1024 blocks or more; they get at most half the threads. */
  private boolean slow(int level) {
    // Example: with a base spacing of 4, level 3 samples every 32 blocks, and 32 * 32 = 1024, so
    // it is slow.
    return T * spacing(level) >= 1024;
  }

  int spacing(int level) {
    // Doubles per level: base 4 gives 4, 8, 16, 32.
    return spacing << level;
  }

  /** Half the coarsest level's window width, in blocks. */
  int reach() {
    // 128 is half of TILES * T = 256 cells. Example: spacing 4 and five levels give 128 * 64 =
    // 8192 blocks.
    return 128 * spacing(levels - 1);
  }

  /**
   * Marks the held tiles an edit can reach, with two samples of margin, on the levels
   * whose spacing is at most 16 blocks.
   */
  void stale(int x0, int z0, int x1, int z1) {
    for (int l = 0; l < levels; l++) {
      int s = spacing(l);
      int span = T * s;
      // Coarser levels aren't refreshed by edits.
      if (s > 16) {
        continue;
      }
      // The end edge is exclusive, hence the - 1. Example: s = 4, span 128, edit x 0..16 reaches
      // tiles -1 to 0.
      for (int tz = Math.floorDiv(z0 - 2 * s, span); tz <= Math.floorDiv(z1 - 1 + 2 * s, span); tz++) {
        for (int tx = Math.floorDiv(x0 - 2 * s, span); tx <= Math.floorDiv(x1 - 1 + 2 * s, span); tx++) {
          // Ring buffer: tile tx and tile tx + 8 share a slot, so the held check below matters.
          int slot = Math.floorMod(tz, TILES) * TILES + Math.floorMod(tx, TILES);
          // Only a slot that holds this very tile.
          if (heldX[l][slot] == tx && heldZ[l][slot] == tz) {
            stale[l].mark(slot);
          }
        }
      }
    }
  }

  int wantedX(int level, int sx) {
    // The tile in [window, window + 8) that lands in slot column sx. Example: window -3, sx 6
    // gives -2.
    return windowX[level] + Math.floorMod(sx - windowX[level], TILES);
  }

  int wantedZ(int level, int sz) {
    return windowZ[level] + Math.floorMod(sz - windowZ[level], TILES);
  }

  /**
   * Keeps each level's window on the camera, recomputes the ready bits, and queues the
   * missing or stale tiles, nearest and most in view first. Render thread calls. A window
   * recentres only once the camera leaves its two middle tiles.
   */
  void schedule(double x, double z, double lookX, double lookZ, float drawn) {
    for (int l = 0; l < levels; l++) {
      int span = T * spacing(l);
      // Floor before dividing, so negative coordinates round down, not toward zero.
      int tx = Math.floorDiv((int) Math.floor(x), span);
      int tz = Math.floorDiv((int) Math.floor(z), span);
      // The window spans tx - 4 to tx + 3, and the camera may sit in its tile 3 or 4.
      if (!placed || tx < windowX[l] + 4 - 1 || tx > windowX[l] + 4) {
        windowX[l] = tx - 4;
      }
      if (!placed || tz < windowZ[l] + 4 - 1 || tz > windowZ[l] + 4) {
        windowZ[l] = tz - 4;
      }
      // Recomputed every call, since a moved window makes a held tile unwanted.
      long bits = 0L;
      for (int i = 0; i < SLOTS; i++) {
        if (heldX[l][i] == wantedX(l, i % TILES) && heldZ[l][i] == wantedZ(l, i / TILES)) {
          bits |= 1L << i;
        }
      }
      ready[l] = bits;
    }
    placed = true;

    // At most two jobs per thread, so ranks stay close to the current camera.
    if (inFlight.size() >= 2 * threads) {
      // Nothing new fits.
      return;
    }
    List<double[]> wanted = new ArrayList<>();
    for (int l = 0; l < levels; l++) {
      int span = T * spacing(l);
      // How far the finer level reaches.
      double finer = l > 0 ? 96.0 * spacing(l - 1) : 0;
      for (int slot = 0; slot < SLOTS; slot++) {
        if ((ready[l] >> slot & 1L) != 0 && !stale[l].is(slot)) {
          continue;
        }
        int tx = wantedX(l, slot % TILES);
        int tz = wantedZ(l, slot / TILES);
        if (inFlight.contains(key(l, tx, tz))) {
          continue;
        }
        double x0 = (double) tx * span - x;
        double x1 = x0 + span;
        double z0 = (double) tz * span - z;
        double z1 = z0 + span;
        // The rank starts from the tile's nearest point; a tile wholly inside the drawn
        // distance, or inside the finer level's reach, waits as if three quarters of it away.
        double near = Math.hypot(Math.max(0, Math.max(x0, -x1)), Math.max(0, Math.max(z0, -z1)));
        double far = Math.hypot(Math.max(Math.abs(x0), Math.abs(x1)), Math.max(Math.abs(z0), Math.abs(z1)));
        if (far < drawn) {
          near = Math.max(near, 0.75 * drawn);
        }
        if (far < finer) {
          near = Math.max(near, 0.75 * finer);
        }
        double cx = (x0 + x1) / 2;
        double cz = (z0 + z1) / 2;
        double len = Math.hypot(cx, cz);
        // A tile centred on the camera counts as straight ahead.
        double cos = len < 1 ? 1 : (cx * lookX + cz * lookZ) / len;
        // Tiles at right angles to the view wait 1.75 times as long, those behind it 2.5 times.
        wanted.add(new double[] {near * (1 + 0.75 * (1 - cos)) + 0.25 * span, l, tx, tz});
      }
    }
    // Lowest rank first.
    wanted.sort((a, b) -> Double.compare(a[0], b[0]));
    for (double[] w : wanted) {
      // Checked again, since every queued job counts.
      if (inFlight.size() >= 2 * threads) {
        break;
      }
      int l = (int) w[1];
      int tx = (int) w[2];
      int tz = (int) w[3];
      // The slow levels hold at most half the threads.
      if (slow(l)) {
        // With two threads, one slow job at a time.
        if (slowInFlight >= Math.max(1, threads / 2)) {
          continue;
        }
        slowInFlight++;
      }
      // Keyed so that the same tile is never queued twice.
      inFlight.add(key(l, tx, tz));
      stale[l].asked(key(l, tx, tz));
      // The rank becomes the job's place in the pool's priority queue.
      pool.execute(new Ranked(w[0], () -> {
        // Closed while the job waited.
        if (closed) {
          return;
        }
        Tile t;
        try {
          t = sample(l, tx, tz);
        } catch (IllegalStateException e) {
          // The world refused the read: the tile is asked for again.
          refused.add(key(l, tx, tz));
          return;
        }
        // The tile is handed back; the render thread takes it in poll.
        done.add(t);
      }));
    }
  }

  /** Takes the next finished tile that still fits its level's window, or null. Render thread calls. */
  Tile poll() {
    for (Long k = refused.poll(); k != null; k = refused.poll()) {
      inFlight.remove(k);
      if (slow((int) (k >>> 56))) {
        slowInFlight--;
      }
    }
    for (Tile t = done.poll(); t != null; t = done.poll()) {
      // inFlight and slowInFlight belong to the render thread alone; workers only add to done and
      // refused.
      inFlight.remove(key(t.level(), t.tx(), t.tz()));
      if (slow(t.level())) {
        slowInFlight--;
      }
      int sx = Math.floorMod(t.tx(), TILES);
      int sz = Math.floorMod(t.tz(), TILES);
      if (wantedX(t.level(), sx) != t.tx() || wantedZ(t.level(), sz) != t.tz()) {
        // The window moved on while the tile was sampled.
        stale[t.level()].forget(key(t.level(), t.tx(), t.tz()));
        continue;
      }
      int slot = sz * TILES + sx;
      // Whether the slot already held this tile.
      stale[t.level()].came(slot, key(t.level(), t.tx(), t.tz()),
        heldX[t.level()][slot] == t.tx() && heldZ[t.level()][slot] == t.tz());
      heldX[t.level()][slot] = t.tx();
      heldZ[t.level()][slot] = t.tz();
      // Ready at once, without waiting for the next schedule.
      ready[t.level()] |= 1L << slot;
      return t;
    }
    return null;
  }

  private static long key(int level, int tx, int tz) {
    // Level in bits 56 and up, tx in bits 28 to 55, tz in bits 0 to 27; the parts don't overlap,
    // and coordinates wrap every 2^28 tiles.
    return ((long) level << 56) ^ ((tx & 0xFFFFFFFL) << 28) ^ (tz & 0xFFFFFFFL);
  }

  /**
   * Samples a tile with a ring of one sample around it, so that each cell can read its
   * neighbours.
   */
  private Tile sample(int l, int tx, int tz) {
    int s = spacing(l);
    // T cells plus one ring sample on each side.
    int m = T + 2;
    // One sample before the tile's first cell. Example: s = 4, tx = 1 gives 124.
    int x0 = tx * T * s - s;
    int z0 = tz * T * s - s;
    // Sixteen ints per column.
    int[] c = world.lod(x0, z0, m, s).columns();
    Samples raw = new Samples(m);
    for (int j = 0; j < m; j++) {
      for (int i = 0; i < m; i++) {
        // Each sample is read at its cell's centre, s / 2 in.
        top(c, (j * m + i) * FarColumns.INTS, x0 + i * s + s / 2.0, z0 + j * s + s / 2.0, raw, j * m + i);
      }
    }
    return raw.tile(l, tx, tz);
  }

  private static final class Samples {
    final int m;
    final float[] ground, crown;
    final int[] crownRgb, groundTint, info, water, rock;

    Samples(int m) {
      this.m = m;
      ground = new float[m * m];
      crown = new float[m * m];
      crownRgb = new int[m * m];
      groundTint = new int[m * m];
      info = new int[m * m];
      water = new int[m * m];
      rock = new int[m * m];
    }

    /**
     * Crops the ring away. A water cell carries the water's color as its canopy; any other
     * cell averages the crowns over its 3x3 neighbourhood.
     */
    Tile tile(int level, int tx, int tz) {
      float[] heights = new float[T * T];
      float[] crowns = new float[T * T];
      int[] groundOut = new int[T * T];
      int[] canopy = new int[T * T];
      int[] infoOut = new int[T * T];
      int[] rockOut = new int[T * T];
      for (int j = 0; j < T; j++) {
        for (int i = 0; i < T; i++) {
          // One row and one column in, past the ring.
          int at = (j + 1) * m + i + 1;
          int out = j * T + i;
          groundOut[out] = groundTint[at];
          infoOut[out] = info[at];
          rockOut[out] = rock[at];
          if ((info[at] & FLAG_WATER) != 0) {
            heights[out] = ground[at];
            canopy[out] = water[at];
          } else {
            float sum = 0;
            int covered = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            for (int dj = -1; dj <= 1; dj++) {
              for (int di = -1; di <= 1; di++) {
                int k = at + dj * m + di;
                // Only cells with a crown count toward color and coverage.
                if (crown[k] > 0) {
                  sum += crown[k];
                  covered++;
                  r += crownRgb[k] >> 16 & 0xFF;
                  g += crownRgb[k] >> 8 & 0xFF;
                  b += crownRgb[k] & 0xFF;
                }
              }
            }
            heights[out] = ground[at];
            // Divided by all nine, so sparse trees come out low. Example: three crowns of 6 give
            // 2.
            crowns[out] = sum / 9;
            if (covered > 0) {
              // Example: 9 covered gives 255, 3 gives 85.
              int cover = Math.round(255f * covered / 9);
              // Coverage in alpha, the mean crown color below it.
              canopy[out] = cover << 24 | (r / covered) << 16 | (g / covered) << 8 | b / covered;
            }
          }
        }
      }
      return new Tile(level, tx, tz, heights, crowns, groundOut, canopy, infoOut, rockOut);
    }
  }

  /**
   * Reads one column: its ground, or the top of the water or ice over it, and the tree
   * crown above dry ground.
   */
  private void top(int[] c, int k, double x, double z, Samples out, int at) {
    Biome biome = world.biome(c[k + FarColumns.BIOME]);
    // The cap when there is one, else the surface.
    int block = c[k + FarColumns.CAP] >= 0 ? c[k + FarColumns.CAP] : c[k + FarColumns.SURFACE];
    float h = c[k];
    int sprite = colors.sprite(world, block);
    int tint = colors.tint(world, block, biome, x, z);
    int flags = 0;
    int material = colors.material(world, block);
    // Water or ice only where its top lies above the ground.
    if (c[k + FarColumns.WATER] > c[k]) {
      if (c[k + FarColumns.ICE] != 0) {
        h = c[k + FarColumns.WATER];
        sprite = colors.sprite(Blocks.ICE.defaultBlockState());
        tint = colors.tint(Blocks.ICE.defaultBlockState(), biome, x, z);
        material = 8;
      } else {
        // The water's depth goes into bits 16 to 23.
        int depth = Math.min(255, c[k + FarColumns.WATER] - c[k]);
        h = c[k + FarColumns.WATER];
        flags = FLAG_WATER | depth << 16;
        out.water[at] = colors.color(Blocks.WATER.defaultBlockState(), biome, x, z);
      }
    }
    out.ground[at] = h;
    out.groundTint[at] = tint;
    out.rock[at] = colors.sprite(world, c[k + FarColumns.ROCK]);
    // Sprite and material are masked so that neither spills into the depth or the flag.
    out.info[at] = flags | (sprite & 0xFFFF) | (material & 0xF) << 25;

    // Crowns only over dry ground.
    if (flags == 0 && c[k + FarColumns.CROWN_TOP] != Integer.MIN_VALUE && c[k + FarColumns.CROWN_TOP] > h) {
      out.crown[at] = c[k + FarColumns.CROWN_TOP] - h;
      out.crownRgb[at] = crown(colors.color(world, c[k + FarColumns.FOLIAGE], biome, x, z));
    }
  }

  /** A crown's color: slightly desaturated, and darkened. */
  static int crown(int rgb) {
    float r = rgb >> 16 & 0xFF;
    float g = rgb >> 8 & 0xFF;
    float b = rgb & 0xFF;
    float grey = 0.299f * r + 0.587f * g + 0.114f * b;
    // Keeps 85% of each channel's distance from grey, then scales by 0.6. Example: pure red gives
    // (137, 7, 7).
    return channel(grey + (r - grey) * 0.85f) << 16 | channel(grey + (g - grey) * 0.85f) << 8
      | channel(grey + (b - grey) * 0.85f);
  }

  private static int channel(float v) {
    return Math.clamp(Math.round(v * 0.6f), 0, 255);
  }

  @Override
  public void close() {
    // Set before shutdownNow, so a job that is dequeued anyway returns without sampling.
    closed = true;
    // Queued jobs are dropped, not waited out.
    pool.shutdownNow();
  }
}
