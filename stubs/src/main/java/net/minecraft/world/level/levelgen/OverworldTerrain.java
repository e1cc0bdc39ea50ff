package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

/**
 * Stand-in for the game (Minecraft): the stand-in overworld's noises, from the seed. The ground is a
 * smooth heightfield (sea, rolling hills, a few mountains) of summed value noise; the climate is two
 * more slow noises.
 */
public final class OverworldTerrain {
    public static final int MIN_Y = -64, HEIGHT = 384, SEA_LEVEL = 63;
    /** Density falls by one over this many blocks up; zero at the ground. */
    private static final double FALL = 32;

    /** Above zero below the ground; linear in y, so cells interpolate it exactly up the column. */
    public static final DensityFunction FINAL_DENSITY = seed -> new Ground(new OverworldTerrain(seed));
    /** The ground without its small detail, in blocks, the same at every y. */
    public static final DensityFunction PRELIMINARY_SURFACE = seed -> {
        OverworldTerrain t = new OverworldTerrain(seed);
        return (x, y, z) -> t.height(x, z, false);
    };
    public static final DensityFunction TEMPERATURE = seed -> {
        OverworldTerrain t = new OverworldTerrain(seed);
        return (x, y, z) -> Math.clamp(1.6 * fbm(t.seed, 6, x / 2300.0, z / 2300.0, 2), -1, 1);
    };
    public static final DensityFunction VEGETATION = seed -> {
        OverworldTerrain t = new OverworldTerrain(seed);
        return (x, y, z) -> Math.clamp(1.6 * fbm(t.seed, 7, x / 1700.0, z / 1700.0, 2), -1, 1);
    };

    private final long seed;

    private OverworldTerrain(long seed) {
        this.seed = seed;
    }

    /** The ground's height in blocks at x, z; without detail, the preliminary surface. */
    double height(double x, double z, boolean detail) {
        // Continents: below zero is sea, shaped smoothly from the deep floor up to low land.
        double shore = fbm(seed, 1, x / 1400.0, z / 1400.0, 4) + 0.06;
        double h = SEA_LEVEL + 50 * Math.tanh(1.6 * shore);
        double land = smooth(-0.05, 0.2, shore);
        // Rolling hills on land.
        h += 18 * land * fbm(seed, 2, x / 250.0, z / 250.0, 3);
        // A few mountains: ridged noise where a slow mask is high.
        double mask = smooth(0.25, 0.65, value(seed, 3, x / 1100.0, z / 1100.0));
        if (mask > 0) {
            double ridge = 1 - Math.abs(fbm(seed, 4, x / 320.0, z / 320.0, 3));
            h += 150 * land * mask * ridge * ridge;
        }
        if (detail) h += 3 * fbm(seed, 5, x / 48.0, z / 48.0, 2);
        return Math.clamp(h, MIN_Y + 16, MIN_Y + HEIGHT - 40);
    }

    /** The final density: the ground worked out once per column. */
    private record Ground(OverworldTerrain terrain) implements DensitySampler {
        @Override
        public double sample(int x, int y, int z) {
            return (terrain.height(x, z, true) - y) / FALL;
        }

        @Override
        public void sampleColumn(int x, int z, int y0, int stepY, double[] out, int from, int count) {
            double h = terrain.height(x, z, true);
            for (int k = 0; k < count; k++) out[from + k] = (h - (y0 + k * stepY)) / FALL;
        }
    }

    /** Octaves of value noise, each twice the frequency and half the weight, about -1 to 1. */
    private static double fbm(long seed, int salt, double x, double z, int octaves) {
        double sum = 0, weight = 1, total = 0;
        for (int o = 0; o < octaves; o++) {
            sum += weight * value(seed, salt * 16 + o, x, z);
            total += weight;
            weight *= 0.5;
            // Offsets keep the octaves' lattices apart.
            x = x * 2 + 17.31;
            z = z * 2 - 9.77;
        }
        return sum / total;
    }

    /** Value noise: hashed lattice values from -1 to 1, blended with a quintic fade. */
    private static double value(long seed, int salt, double x, double z) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double u = fade(x - x0), v = fade(z - z0);
        double a = corner(seed, salt, x0, z0), b = corner(seed, salt, x0 + 1, z0);
        double c = corner(seed, salt, x0, z0 + 1), d = corner(seed, salt, x0 + 1, z0 + 1);
        double ab = a + (b - a) * u, cd = c + (d - c) * u;
        return ab + (cd - ab) * v;
    }

    private static double corner(long seed, int salt, int x, int z) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
        h = (h ^ h >>> 30) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 27) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 11) * 0x1.0p-52 - 1;
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double smooth(double lo, double hi, double v) {
        double t = Math.clamp((v - lo) / (hi - lo), 0, 1);
        return t * t * (3 - 2 * t);
    }
}
