package com.mojang.renderpearl.api.pipeline;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public enum PrimitiveTopology {
    /** Each quad is drawn as two triangles: six indices over four vertices. */
    QUADS(4, 6);

    public final int vertices;
    public final int indices;

    PrimitiveTopology(int vertices, int indices) {
        this.vertices = vertices;
        this.indices = indices;
    }
}
