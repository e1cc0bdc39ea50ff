/*
 * Keeps quad meshes in fixed-size GPU vertex buffers, with one buffer and one vertex array per
 * page. put opens pages lazily, and free releases a later page once it empties. Each mesh is known
 * by one int that encodes its page and slot. That int is passed back to free and to draw, and draw
 * rebinds a vertex array only when the page differs from the cached one. Every page's vertex array
 * shares one index buffer of repeated quad patterns, and draws shift into it with a base vertex.
 */
package net.cyrivio.farview;

import static org.lwjgl.opengl.GL11C.*;
import static org.lwjgl.opengl.GL15C.*;
import static org.lwjgl.opengl.GL20C.*;
import static org.lwjgl.opengl.GL30C.*;
import static org.lwjgl.opengl.GL32C.*;

import java.nio.IntBuffer;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/**
 * Shared GPU storage for the far view's shader meshes, split into pages that are
 * allocated on demand. A page other than the first is released once it holds nothing.
 */
final class DhBuffer implements AutoCloseable {

    /**
     * Quads per page, so each page's buffer is PAGE times QUAD_BYTES, which is 128 MiB.
     */
    static final int PAGE = 1 << 21;

    /**
     * Four vertices per quad at a 16-byte stride.
     */
    private static final int QUAD_BYTES = 64;
    /**
     * Quads covered by the shared index buffer; longer draws are split into runs of this size.
     */
    private static final int DRAW_QUADS = 65536;

    private final int pages;
    private final int[] vbo;
    private final int[] vao;
    private final Spans[] room;
    private final long[] pageHeld;
    private final int ibo;
    private boolean full;
    // Page whose vertex array is bound, -1 when none is known.
    private int bound = -1;
    /**
     * Quads in use across all pages, kept up to date by put and free.
     */
    long held;

    DhBuffer(int most) {
        // For example, most of 5,000,000 quads gives 3 pages, and zero or less still gives one
        // page.
        pages = Math.max(1, Math.ceilDiv(most, PAGE));
        vbo = new int[pages];
        vao = new int[pages];
        room = new Spans[pages];
        pageHeld = new long[pages];
        IntBuffer indices = MemoryUtil.memAllocInt(DRAW_QUADS * 6);
        try {
            for (int q = 0; q < DRAW_QUADS; q++) {
                int v = q * 4;
                // Two triangles per quad, 0-1-2 and 2-3-0, over four consecutive vertices.
                indices.put(v).put(v + 1).put(v + 2).put(v + 2).put(v + 3).put(v);
            }
            indices.flip();
            ibo = glGenBuffers();
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ibo);
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, indices, GL_STATIC_DRAW);
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
        } finally {
            MemoryUtil.memFree(indices);
        }
        open(0);
    }

    private void open(int p) {
        vbo[p] = glGenBuffers();
        glBindBuffer(GL_ARRAY_BUFFER, vbo[p]);
        glBufferData(GL_ARRAY_BUFFER, (long) PAGE * QUAD_BYTES, GL_DYNAMIC_DRAW);
        vao[p] = glGenVertexArrays();
        glBindVertexArray(vao[p]);
        // Binding the index buffer while this vertex array is bound records it in the array, so
        // draws need no separate index bind.
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ibo);
        glEnableVertexAttribArray(0);
        // Vertex layout: four integer unsigned shorts at offset 0, four normalized bytes at offset
        // 8 and four integer bytes at offset 12.
        glVertexAttribIPointer(0, 4, GL_UNSIGNED_SHORT, 16, 0L);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(1, 4, GL_UNSIGNED_BYTE, true, 16, 8L);
        glEnableVertexAttribArray(2);
        glVertexAttribIPointer(2, 4, GL_UNSIGNED_BYTE, 16, 12L);
        glBindVertexArray(0);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        room[p] = new Spans(PAGE);
        pageHeld[p] = 0;
        // open finishes with no vertex array bound, so the cached page no longer holds.
        bound = -1;
    }

    private void shut(int p) {
        glDeleteBuffers(vbo[p]);
        glDeleteVertexArrays(vao[p]);
        vbo[p] = 0;
        vao[p] = 0;
        room[p] = null;
        bound = -1;
    }

    /** Uploads quads into the first page with room, or allocates one; -1 for a bad
     * count or when no page is left. The result is the page times PAGE plus the slot
     * within that page. */
    int put(int[] data, int from, int quads) {
        if (quads <= 0 || quads > PAGE) return -1;
        int p = 0;
        int start = -1;
        // The loop still increments p after a successful take, so the p-- below lands back on the
        // page that gave the slot.
        for (; p < pages && start < 0; p++) if (room[p] != null) start = room[p].take(quads);
        p--;
        if (start < 0) {
            // Finds the first page not yet opened, which can be a page that shut released earlier.
            for (p = 0; p < pages && room[p] != null; p++);
            if (p == pages) {
                if (!full) {
                    full = true;
                    LoggerFactory.getLogger("sprezfarview")
                            .warn("Far view: the shader meshes' buffers are full ({} quads)", (long) pages * PAGE);
                }
                return -1;
            }
            open(p);
            start = room[p].take(quads);
        }
        // Sixteen ints per quad; from counts quads, so the source offset is from times 16.
        int ints = quads * (QUAD_BYTES / 4);
        IntBuffer b = MemoryUtil.memAllocInt(ints);
        try {
            b.put(data, from * (QUAD_BYTES / 4), ints).flip();
            glBindBuffer(GL_ARRAY_BUFFER, vbo[p]);
            glBufferSubData(GL_ARRAY_BUFFER, (long) start * QUAD_BYTES, b);
            glBindBuffer(GL_ARRAY_BUFFER, 0);
        } finally {
            MemoryUtil.memFree(b);
        }
        held += quads;
        pageHeld[p] += quads;
        // For example, slot 10 on page 1 gives 2,097,162.
        return p * PAGE + start;
    }

    void free(int start, int quads) {
        if (start < 0 || quads <= 0) return;
        // Undoes put's encoding, so 2,097,162 gives page 1, slot 10.
        int p = start / PAGE;
        room[p].give(start % PAGE, quads);
        held -= quads;
        pageHeld[p] -= quads;
        // Page 0 is kept, the other pages are released once empty.
        if (pageHeld[p] == 0 && p > 0) shut(p);
    }

    /** Forgets the bound page so the next draw binds its vertex array. */
    void bind() {
        bound = -1;
    }

    void unbind() {
        glBindVertexArray(0);
        bound = -1;
    }

    void draw(int start, int quads) {
        int p = start / PAGE;
        int first = start % PAGE;
        if (p != bound) {
            glBindVertexArray(vao[p]);
            bound = p;
        }
        for (int done = 0; done < quads; done += DRAW_QUADS) {
            int n = Math.min(DRAW_QUADS, quads - done);
            // The base vertex shifts the shared indices to this run; 100,000 quads draw as 65,536
            // and then 34,464, the second with base (first + 65,536) * 4.
            glDrawElementsBaseVertex(GL_TRIANGLES, n * 6, GL_UNSIGNED_INT, 0L, (first + done) * 4);
        }
    }

    long bytes() {
        long n = 0;
        // Counts only opened pages, each at its full allocated size.
        for (Spans r : room) n += r == null ? 0 : (long) PAGE * QUAD_BYTES;
        return n;
    }

    @Override
    public void close() {
        for (int p = 0; p < pages; p++) if (room[p] != null) shut(p);
        glDeleteBuffers(ibo);
    }
}
