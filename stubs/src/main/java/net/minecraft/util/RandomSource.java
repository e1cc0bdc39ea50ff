package net.minecraft.util;

import java.util.Random;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public interface RandomSource {
    int nextInt();

    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();

    /** A source repeating the same numbers for the same seed; one thread at a time. */
    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt() {
                return r.nextInt();
            }

            @Override
            public int nextInt(int bound) {
                return r.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return r.nextLong();
            }

            @Override
            public float nextFloat() {
                return r.nextFloat();
            }

            @Override
            public double nextDouble() {
                return r.nextDouble();
            }
        };
    }
}
