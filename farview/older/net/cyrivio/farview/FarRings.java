package net.cyrivio.farview;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.cyrivio.farview.api.FarSource;

/**
 * The rings of the far view: bands of doubling scale (one block a cell up to
 * sixty-four), each reaching farther out, built separately and scheduled
 * together.
 */
final class FarRings {
    /** The coarsest ring's scale; scales double up to it from 1. */
    static final int MAX_SCALE = 64;
    /** The most rings, however far the view reaches. */
    static final int MAX_RINGS = 7;
    /** How far each coarser ring reaches, as a multiple of the finest ring's edge times its scale. */
    static final double DENSITY = Double.parseDouble(System.getProperty("sprezfarview.ringDensity", "1"));

    /**
     * Scales 1, 2, 4 and so on, one ring per scale. Each ring's inner edge is the previous ring's
     * outer edge.
     */
    final FarBand[] rings; // fine to far
    /** The outer edge in blocks, the farthest ring's own (the inner edge when there are none). */
    final int outer;

    private int next;

    /**
     * @param own  the finest ring's inner edge in blocks
     * @param first   how far the finest ring reaches past it, at least {@link #MAX_SCALE}
     * @param reach   how far all the rings reach past it
     * @param meshing   passed on to every band as its meshing flag
     */
    FarRings(FarSource world, FarColors colors, Executor pool, int threads, int own, int first, int reach,
            boolean meshing) {
        List<FarBand> made = new ArrayList<>();
        int end = own + reach;
        // The finest ring reaches at least 64 blocks past own.
        int low = own + Math.max(first, MAX_SCALE);
        int inner = own;
        // Scales 1 through 64 allow at most seven rings. The loop ends sooner once the rings reach
        // own + reach.
        for (int scale = 1; scale <= MAX_SCALE && inner < end; scale *= 2) {
            /* each coarser ring reaches at least 64 cells past the last, and never beyond 3968 cells */
            long edge = scale == 1 ? low : Math.max(inner + 64L * scale, Math.round(low * scale * DENSITY));
            int outer = (int)Math.min(edge, end);
            // The cap grows with scale, for example 3968 blocks at scale 1 and 253952 at scale 64.
            outer = Math.min(outer, 3968 * scale);
            // A ring capped at or inside its inner edge would be empty, and it ends the loop for
            // every coarser ring too.
            if (outer <= inner) break;
            made.add(new FarBand(world, colors, pool, threads, scale, made.size(), inner, outer, meshing));
            inner = outer;
        }
        rings = made.toArray(new FarBand[0]);
        this.outer = rings.length == 0 ? own : rings[rings.length - 1].outer;
    }

    /* the camera's recent speed in blocks a second, above which it counts as moving fast */
    private static final double FAST = Double.parseDouble(System.getProperty("sprezfarview.fast", "50"));
    /**
     * NaN marks no earlier sample, so the first call only records the position.
     */
    private double lastX = Double.NaN, lastZ;
    private double speed;
    private long lastNanos;
    private long fastUntil;

    /**
     * Schedule every ring around the camera; for a second after it last moved fast, the finest ring is
     * scheduled with its last flag off.
     */
    void schedule(double eyeX, double eyeZ, double lookX, double lookZ, float own) {
        /* the motion this frame, folded into the average over however long the frame took, so the estimate settles
         * whatever the framerate is doing */
        long now = System.nanoTime();
        // Equal timestamps are skipped, which avoids dividing by zero seconds.
        if (!Double.isNaN(lastX) && now > lastNanos) {
            double seconds = (now - lastNanos) / 1_000_000_000.0;
            double moved = Math.hypot(eyeX - lastX, eyeZ - lastZ);
            // Moves of 1000 blocks or more, such as teleports, are ignored. The weight is four
            // times the frame time, capped at 1: a 1/60 s frame closes about 7% of the gap, and a
            // frame of 0.25 s or longer replaces the estimate outright.
            if (moved < 1000) speed += (moved / seconds - speed) * Math.min(1, seconds * 4);
        }
        lastX = eyeX;
        lastZ = eyeZ;
        lastNanos = now;
        // Each fast frame pushes the window to one second past now.
        if (speed > FAST) fastUntil = now + 1_000_000_000L;
        boolean fast = now < fastUntil;
        // Only the scale-1 ring gets the flag off while fast.
        for (var ring : rings) ring.schedule(eyeX, eyeZ, lookX, lookZ, own, !fast || ring.scale != 1);
    }

    /** Whether the camera moved fast within the last second. */
    boolean movingFast() {
        return System.nanoTime() < fastUntil;
    }

    record Made(FarBand ring, FarBand.Tile tile) {}

    /** The next finished tile, taking the rings in turn; null when none has one. */
    Made poll() {
        // Starts after the ring that last gave a tile, so one busy ring cannot starve the rest.
        // With no rings the loop never runs.
        for (int i = 0; i < rings.length; i++) {
            var ring = rings[(next + i) % rings.length];
            var tile = ring.poll();
            if (tile != null) {
                next = (next + i + 1) % rings.length;
                return new Made(ring, tile);
            }
        }
        return null;
    }

    /** Whether every ring is whole. */
    boolean whole() {
        for (var ring : rings) if (!ring.whole()) return false;
        return true;
    }

    /** The tiles still missing, over all the rings, for the fill's progress. */
    int missing() {
        int missing = 0;
        // A negative count from a ring is taken as zero.
        for (var ring : rings) missing += Math.max(0, ring.missing());
        return missing;
    }

    /** The tiles made, over all the rings, for gauging their cost. */
    long made() {
        long made = 0;
        for (var ring : rings) made += ring.made.get();
        return made;
    }

    /** The breakdown of a tile's making: {lod, mesh, quads} milliseconds on each. */
    double[] times() {
        // Floored at 1 so that, before any tile is made, every average is zero rather than NaN.
        long n = Math.max(1, made());
        long lod = 0, mesh = 0, quads = 0;
        for (var ring : rings) {
            lod += ring.lodNanos.get();
            mesh += ring.meshNanos.get();
            quads += ring.quadNanos.get();
        }
        return new double[]{lod / 1e6 / n, mesh / 1e6 / n, quads / 1e6 / n};
    }

    /** The faces the rings expect, over all of them. */
    long expectedFaces() {
        long faces = 0;
        for (var ring : rings) faces += ring.expectedFaces();
        return faces;
    }

    /** The rings, smallest block first: "1 block to 176, 2 blocks to 240, …". */
    String describe() {
        StringBuilder s = new StringBuilder();
        for (var ring : rings) s.append(s.isEmpty() ? "" : ", ").append(ring.scale)
                .append(ring.scale == 1 ? " block to " : " blocks to ").append(ring.outer);
        return s.toString();
    }

    void close() {
        for (var ring : rings) ring.close();
    }
}
