package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public final class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
        this.start = buffer.position();
    }

    /** Writes from the buffer's position, in the buffer's byte order. */
    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    private void align(int bytes) {
        int at = buffer.position() - start;
        buffer.position(start + (at + bytes - 1) / bytes * bytes);
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putIVec4(int x, int y, int z, int w) {
        align(16);
        buffer.putInt(x).putInt(y).putInt(z).putInt(w);
        return this;
    }
}
