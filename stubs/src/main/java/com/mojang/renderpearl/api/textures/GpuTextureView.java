package com.mojang.renderpearl.api.textures;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public class GpuTextureView implements AutoCloseable {
    private final String label;
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTextureView(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public String label() {
        return label;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
