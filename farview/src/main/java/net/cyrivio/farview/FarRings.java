package net.cyrivio.farview;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.cyrivio.farview.api.FarSource;

/**
 * The far view as concentric rings, one {@link FarBand} per scale, each ring
 * doubling the scale of the one inside it.
 */
final class FarRings {
    static final int MAX_SCALE = 64; // largest ring scale
    static final int MAX_RINGS = 7; // scales 1, 2, 4, 8, 16, 32, 64
    /** Multiplier on each ring's outer edge beyond scale one; system property {@code sprezfarview.ringDensity}. */
    static final double DENSITY = Double.parseDouble(System.getProperty("sprezfarview.ringDensity", "1"));

    /** A built tile together with the ring it came from. */
    record Made(FarBand ring, FarBand.Tile tile) {}

    final FarBand[] rings;
    final int outer; // where the last ring ends

    /**
     * Builds rings from {@code own} outward to {@code own + reach}, doubling the
     * scale each ring up to {@link #MAX_SCALE}.
     */
    FarRings(FarSource world, FarColors colors, Executor pool, int threads,
             int own, int first, int reach, boolean meshing) {
        List<FarBand> list = new ArrayList<>();
        // The rings never extend past this block distance.
        int end = own + reach;
        // the scale-one ring reaches at least 64 blocks past own
        int edge = own + Math.max(first, 64);
        int scale = 1;
        int inner = own;
        while (scale <= MAX_SCALE && inner < end) {
            // Worked example with own 0, first 64, reach 10000 and DENSITY 1. Edge is 64. Scale 1
            // ends at 64, scale 2 at max(64+128, 128) = 192, scale 4 at 448, and scale 8 at 960.
            // Each ring is at least 64 times its scale wide.
            int ringOuter = (int) Math.min(scale == 1 ? edge
                            : Math.max(inner + 64L * scale, Math.round(edge * scale * DENSITY)),
                    end);
            // cap each ring at 3968 tiles of its scale
            ringOuter = Math.min(ringOuter, 3968 * scale);
            // An empty ring ends the loop, so no larger scales are added after it.
            if (ringOuter <= inner) break;
            list.add(new FarBand(world, colors, pool, threads, scale, list.size(), inner, ringOuter, meshing));
            inner = ringOuter;
            scale *= 2;
        }
        rings = list.toArray(new FarBand[0]);
        // With no rings, the outer edge is own.
        outer = rings.length == 0 ? own : rings[rings.length - 1].outer;
    }

    /**
     * Smoothed horizontal speed, in blocks per second, above which movement counts
     * as fast; it stays fast for one second after.
     */
    private static final double FAST = Double.parseDouble(System.getProperty("sprezfarview.fast", "50"));
    private double lastX = Double.NaN, lastZ, speed;
    private long lastNanos, fastUntil;

    /** Schedules every ring around the player; while moving fast, the scale-one ring is scheduled with its last flag off. */
    void schedule(double x, double z, double lookX, double lookZ, float own) {
        long now = System.nanoTime();
        // Skipped on the first call, while lastX is NaN, and when the clock has not advanced,
        // which avoids a zero dt.
        if (!Double.isNaN(lastX) && now > lastNanos) { // smoothed speed
            double dt = (now - lastNanos) / 1e9, moved = Math.hypot(x - lastX, z - lastZ);
            // Jumps of 1000 blocks or more are left out of the speed. The smoothing weight is
            // min(1, dt*4), so at 20 updates a second (dt 0.05) each sample moves the speed 20%
            // toward the new rate.
            if (moved < 1000) speed += (moved / dt - speed) * Math.min(1, dt * 4);
        }
        lastX = x; lastZ = z; lastNanos = now;
        if (speed > FAST) fastUntil = now + 1_000_000_000L;
        boolean fast = now < fastUntil;
        // The flag is false only for the scale-one ring, and only while fast.
        for (FarBand r : rings) r.schedule(x, z, lookX, lookZ, own, !fast || r.scale != 1);
    }

    /** True while fast movement was seen within the last second. */
    boolean movingFast() { return System.nanoTime() < fastUntil; }

    /** Round robin start over the rings, so one ring cannot starve the rest. */
    private int next;

    Made poll() {
        for (int k = 0; k < rings.length; k++) {
            // Starts at next, so each poll begins where the previous successful one left off.
            FarBand r = rings[(next + k) % rings.length];
            FarBand.Tile t = r.poll();
            if (t != null) {
                // The following poll starts at the ring after the one that just delivered.
                next = (next + k + 1) % rings.length;
                return new Made(r, t);
            }
        }
        return null;
    }

    boolean whole() {
        for (FarBand r : rings) if (!r.whole()) return false;
        return true;
    }

    int missing() {
        int n = 0;
        // Negative per-ring counts are clamped to zero before summing.
        for (FarBand r : rings) n += Math.max(0, r.missing());
        return n;
    }

    long made() {
        long n = 0;
        for (FarBand r : rings) n += r.made.get();
        return n;
    }

    /** Mean milliseconds per built tile: {lod, mesh, quads}. */
    double[] times() {
        // With no tiles built, n is 1, so the means come out as zero instead of dividing by zero.
        long n = Math.max(1, made()), lod = 0, mesh = 0, quads = 0;
        for (FarBand r : rings) {
            lod += r.lodNanos.get();
            mesh += r.meshNanos.get();
            quads += r.quadNanos.get();
        }
        return new double[]{lod / 1e6 / n, mesh / 1e6 / n, quads / 1e6 / n};
    }

    /** Expected face count summed over all rings. */
    long expectedFaces() {
        long n = 0;
        for (FarBand r : rings) n += r.expectedFaces();
        return n;
    }

    /** Lists each ring's scale and outer edge. */
    String describe() {
        StringBuilder b = new StringBuilder();
        for (FarBand r : rings)
            b.append(b.isEmpty() ? "" : ", ").append(r.scale).append(r.scale == 1 ? " block" : " blocks")
                    .append(" to ").append(r.outer);
        return b.toString();
    }

    void stale(int x0, int z0, int x1, int z1) {
        for (FarBand r : rings) if (r.scale <= 16) r.stale(x0, z0, x1, z1); // only rings up to scale 16
    }

    void close() {
        for (FarBand r : rings) r.close();
    }
}
