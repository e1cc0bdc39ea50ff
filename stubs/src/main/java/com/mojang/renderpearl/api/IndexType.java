package com.mojang.renderpearl.api;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public enum IndexType {
    SHORT(2),
    INT(4);

    public final int bytes;

    IndexType(int bytes) {
        this.bytes = bytes;
    }

    /** The narrowest type that can index the given number of vertices. */
    public static IndexType least(int vertices) {
        return vertices <= 0x10000 ? SHORT : INT;
    }
}
