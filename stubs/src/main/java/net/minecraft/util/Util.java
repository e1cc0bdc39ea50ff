package net.minecraft.util;

import java.util.Locale;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class Util {
    private Util() {}

    /** The operating system, from the os.name property. */
    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("solaris") || name.contains("sunos")) return OS.SOLARIS;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN
    }
}
