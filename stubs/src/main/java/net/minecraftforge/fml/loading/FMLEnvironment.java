package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
public final class FMLEnvironment {
    private FMLEnvironment() {}

    /** The side this game runs as; the launcher sets it before mods are constructed. */
    public static volatile Dist dist = Dist.DEDICATED_SERVER;
}
