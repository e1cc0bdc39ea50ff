package net.neoforged.fml.loading;

import java.util.Objects;

import net.neoforged.api.distmarker.Dist;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public final class FMLEnvironment {
    private FMLEnvironment() {}

    // The launcher sets the real side before mods are constructed.
    private static volatile Dist dist = Dist.DEDICATED_SERVER;

    public static Dist getDist() {
        return dist;
    }

    public static void setDist(Dist side) {
        dist = Objects.requireNonNull(side, "side");
    }
}
