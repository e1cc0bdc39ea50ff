/*
 * Keeps pixels in a Java int array that close drops, while the game's NativeImage holds native
 * memory that close frees.
 */
package com.mojang.blaze3d.platform;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;   // ARGB, row by row; null once closed

    public NativeImage(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Bad image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        return y * width + x;
    }

    /** ARGB. */
    public int getPixel(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[index(x, y)] = argb;
    }

    public boolean isClosed() {
        return pixels == null;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
