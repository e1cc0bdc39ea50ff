package net.cyrivio.farview;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.IntUnaryOperator;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.cyrivio.farview.api.FarColumns;
import net.cyrivio.farview.api.FarSource;

/**
 * Far view tiles, encoded for the wire: each column field is written as a plane
 * across the tile, as varints, with heights relative to the column's ground and
 * block states and biomes renumbered by the given operators; the result is deflated
 * behind a short header.
 */
final class TileCodec {
    private TileCodec() {}

    /** The two payload kinds a tile travels as. */
    static final byte COLUMNS = 0, TREES = 1;

    private static final byte VERSION = 1;
    /**
     * Each column takes W ints in FarColumns.columns(), field f of column k at k * W + f.
     */
    private static final int W = FarColumns.INTS;

    static byte[] columns(FarColumns c, IntUnaryOperator state, IntUnaryOperator biome) {
        int[] col = c.columns(), runs = c.runs();
        int count = col.length / W;
        // This is only a size estimate; Out grows as needed.
        Out out = new Out(count * 12 + runs.length * 2 + 64);
        out.varint(count);
        // ground: deltas along the tile; the other heights read it back
        int prev = 64;
        for (int k = 0; k < count; k++) {
            int g = col[k * W + FarColumns.GROUND];
            out.zigzag(g - prev);
            prev = g;
        }
        // the remaining fields, each as a plane across the tile
        states(out, col, count, FarColumns.CAP, state);
        heights(out, col, count, FarColumns.WATER);
        for (int k = 0; k < count; k++) out.varint(col[k * W + FarColumns.ICE]);
        states(out, col, count, FarColumns.SURFACE, state);
        states(out, col, count, FarColumns.SOIL, state);
        states(out, col, count, FarColumns.ROCK, state);
        for (int k = 0; k < count; k++) out.zigzag(col[k * W + FarColumns.SOIL_DEPTH]);
        for (int k = 0; k < count; k++) {
            int b = col[k * W + FarColumns.BIOME];
            out.varint(b < 0 ? 0 : 1 + biome.applyAsInt(b));
        }
        heights(out, col, count, FarColumns.CROWN_BOTTOM);
        heights(out, col, count, FarColumns.CROWN_TOP);
        states(out, col, count, FarColumns.FOLIAGE, state);
        states(out, col, count, FarColumns.TRUNK, state);
        heights(out, col, count, FarColumns.TRUNK_FOOT);
        // Only field 15, the run count, is written. The decoder rebuilds field 14, the first run's
        // index, as a running total.
        for (int k = 0; k < count; k++) out.varint(col[k * W + FarColumns.RUNS]);
        for (int k = 0; k < count; k++) {                              // each column's runs, relative to its ground
            int o = k * W, ground = col[o + FarColumns.GROUND];
            // A column's runs are runs[3 * r ..] for r from field 14 over field 15 runs.
            for (int r = col[o + FarColumns.RUNS_FROM]; r < col[o + FarColumns.RUNS_FROM] + col[o + FarColumns.RUNS]; r++) {
                int y0 = runs[3 * r], y1 = runs[3 * r + 1], s = runs[3 * r + 2];
                out.zigzag(y0 - ground);
                // The top is written as an offset from the bottom, not from the ground.
                out.zigzag(y1 - y0);
                out.varint(s < 0 ? 0 : 1 + state.applyAsInt(s));
            }
        }
        return out.deflated(COLUMNS);
    }

    static FarColumns columns(byte[] data) {
        In in = new In(inflate(data, COLUMNS));
        int count = in.varint();
        // every column takes at least one byte for each of its W - 1 written fields
        if (count < 0 || count > in.remaining() / (W - 1))
            throw new IllegalArgumentException("a damaged far view tile");
        int[] col = new int[count * W];
        int prev = 64;
        for (int k = 0; k < count; k++) {
            // Fields must be read in exactly the order columns(FarColumns, ...) writes them.
            prev += in.zigzag();
            col[k * W + FarColumns.GROUND] = prev;
        }
        states(in, col, count, FarColumns.CAP);
        heights(in, col, count, FarColumns.WATER);
        for (int k = 0; k < count; k++) col[k * W + FarColumns.ICE] = in.varint();
        states(in, col, count, FarColumns.SURFACE);
        states(in, col, count, FarColumns.SOIL);
        states(in, col, count, FarColumns.ROCK);
        for (int k = 0; k < count; k++) col[k * W + FarColumns.SOIL_DEPTH] = in.zigzag();
        for (int k = 0; k < count; k++) col[k * W + FarColumns.BIOME] = in.varint() - 1;
        heights(in, col, count, FarColumns.CROWN_BOTTOM);
        heights(in, col, count, FarColumns.CROWN_TOP);
        states(in, col, count, FarColumns.FOLIAGE);
        states(in, col, count, FarColumns.TRUNK);
        heights(in, col, count, FarColumns.TRUNK_FOOT);
        int total = 0;
        for (int k = 0; k < count; k++) {
            int many = in.varint();
            // Each run needs bytes of its own, so the running total can't exceed the bytes left.
            if (many < 0 || many > in.remaining() - total)
                throw new IllegalArgumentException("a damaged far view tile");
            // Runs are packed in column order, so each column's runs start where the previous
            // column's ended.
            col[k * W + FarColumns.RUNS_FROM] = total;
            col[k * W + FarColumns.RUNS] = many;
            total += many;
        }
        // every run takes at least three bytes
        if (total > in.remaining() / 3)
            throw new IllegalArgumentException("a damaged far view tile");
        int[] runs = new int[3 * total];
        for (int k = 0; k < count; k++) {
            int o = k * W, ground = col[o + FarColumns.GROUND];
            for (int r = col[o + FarColumns.RUNS_FROM]; r < col[o + FarColumns.RUNS_FROM] + col[o + FarColumns.RUNS]; r++) {
                int y0 = ground + in.zigzag();
                runs[3 * r] = y0;
                runs[3 * r + 1] = y0 + in.zigzag();
                runs[3 * r + 2] = in.varint() - 1;
            }
        }
        return new FarColumns(col, runs);
    }

    static byte[] trees(int[] t, int x0, int z0, IntUnaryOperator state) {
        // 10 ints per tree, with x, y and z at 0, 1 and 2. Trees are written in the order x, z, y,
        // and read back the same way.
        int k = FarSource.TREE_INTS, count = t.length / k;
        Out out = new Out(count * 14 + 16);
        out.varint(count);
        int prevY = 64;
        for (int a = 0; a < count * k; a += k) {
            out.zigzag(t[a] - x0);
            out.zigzag(t[a + 2] - z0);
            // y is written as an offset from the previous tree's y, starting at 64.
            out.zigzag(t[a + 1] - prevY);
            prevY = t[a + 1];
            out.zigzag(t[a + 3]);
            out.zigzag(t[a + 4]);
            out.zigzag(t[a + 5]);
            out.zigzag(t[a + 6]);
            out.varint(t[a + 7] < 0 ? 0 : 1 + state.applyAsInt(t[a + 7]));
            out.varint(t[a + 8] < 0 ? 0 : 1 + state.applyAsInt(t[a + 8]));
            out.zigzag(t[a + 9]);
        }
        return out.deflated(TREES);
    }

    static int[] trees(byte[] data, int x0, int z0) {
        In in = new In(inflate(data, TREES));
        int count = in.varint();
        int k = FarSource.TREE_INTS;
        // every tree takes at least one byte for each of its k fields
        if (count < 0 || count > in.remaining() / k)
            throw new IllegalArgumentException("a damaged far view tile");
        int[] t = new int[count * k];
        int prevY = 64;
        for (int a = 0; a < count * k; a += k) {
            t[a] = x0 + in.zigzag();
            t[a + 2] = z0 + in.zigzag();
            prevY += in.zigzag();
            t[a + 1] = prevY;
            t[a + 3] = in.zigzag();
            t[a + 4] = in.zigzag();
            t[a + 5] = in.zigzag();
            t[a + 6] = in.zigzag();
            t[a + 7] = in.varint() - 1;
            t[a + 8] = in.varint() - 1;
            t[a + 9] = in.zigzag();
        }
        return t;
    }

    // block states are written as number + 1, with 0 for none; heights as
    // 1 + their zigzagged offset from the ground, with 0 for Integer.MIN_VALUE

    private static void states(Out out, int[] col, int count, int field, IntUnaryOperator state) {
        for (int k = 0; k < count; k++) {
            int s = col[k * W + field];
            out.varint(s < 0 ? 0 : 1 + state.applyAsInt(s));
        }
    }

    private static void states(In in, int[] col, int count, int field) {
        for (int k = 0; k < count; k++) col[k * W + field] = in.varint() - 1;
    }

    private static void heights(Out out, int[] col, int count, int field) {
        for (int k = 0; k < count; k++) {
            int h = col[k * W + field];
            // Example: ground 70, height 68: offset -2 zigzags to 3, so 4 is written.
            if (h == Integer.MIN_VALUE) out.varint(0);
            else out.varint(1 + zigzag(h - col[k * W + FarColumns.GROUND]));
        }
    }

    private static void heights(In in, int[] col, int count, int field) {
        for (int k = 0; k < count; k++) {
            int v = in.varint();
            col[k * W + field] = v == 0 ? Integer.MIN_VALUE : col[k * W + FarColumns.GROUND] + unzigzag(v - 1);
        }
    }

    private static int zigzag(int v) {
        // Small values of either sign stay short: 0→0, -1→1, 1→2, -2→3.
        return (v << 1) ^ (v >> 31);
    }

    private static int unzigzag(int v) {
        return (v >>> 1) ^ -(v & 1);
    }

    // the header: one version byte, the tile kind, then the raw size as four
    // little-endian bytes, then the deflated payload. A mismatch refuses the tile
    // instead of misreading it.

    private static byte[] inflate(byte[] data, byte kind) {
        if (data.length < 6 || data[0] != VERSION || data[1] != kind)
            throw new IllegalArgumentException("not a far view tile of kind " + kind);
        int size = (data[2] & 0xff) | (data[3] & 0xff) << 8 | (data[4] & 0xff) << 16 | (data[5] & 0xff) << 24;
        // A negative size means the top bit of the stored size was set.
        if (size < 0) throw new IllegalArgumentException("a damaged far view tile");
        // the buffer grows with what the payload really inflates to, up to the stated size
        byte[] raw = new byte[(int) Math.min(size, Math.max(64L, 4L * (data.length - 6)))];
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, 6, data.length - 6);
            int n = 0;
            while (n < size) {
                if (n == raw.length) raw = Arrays.copyOf(raw, (int) Math.min(size, 2L * raw.length));
                int got = inflater.inflate(raw, n, raw.length - n);
                // With no progress and nothing more to read, or a preset dictionary asked for that
                // no tile has, the payload can't go on. The size check below then refuses it.
                if (got == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) break;
                n += got;
            }
            if (n != size) throw new IllegalArgumentException("a far view tile cut short");
            return raw;
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("a damaged far view tile", e);
        } finally {
            // Releases the inflater's native memory on every path.
            inflater.end();
        }
    }

    /** A byte buffer that grows as varints are written to it. */
    private static final class Out {
        private byte[] b;
        private int n;

        Out(int size) {
            b = new byte[Math.max(64, size)];
        }

        void varint(int v) {
            // An int takes at most 5 varint bytes, so one check covers the whole write.
            if (n + 5 > b.length) b = Arrays.copyOf(b, b.length * 2);
            while ((v & ~0x7f) != 0) {
                b[n++] = (byte) ((v & 0x7f) | 0x80);
                // The unsigned shift makes a negative value end after 5 bytes.
                v >>>= 7;
            }
            b[n++] = (byte) v;
        }

        void zigzag(int v) {
            varint(TileCodec.zigzag(v));
        }

        byte[] deflated(byte kind) {
            Deflater deflater = new Deflater(5);
            try {
                deflater.setInput(b, 0, n);
                deflater.finish();
                ByteArrayOutputStream out = new ByteArrayOutputStream(n / 3 + 64);
                out.write(VERSION);
                out.write(kind);
                // write(int) keeps only the low byte, giving the little-endian size the header
                // needs.
                out.write(n);
                out.write(n >> 8);
                out.write(n >> 16);
                out.write(n >> 24);
                byte[] buf = new byte[1 << 16];
                while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
                return out.toByteArray();
            } finally {
                deflater.end();
            }
        }
    }

    private static final class In {
        private final byte[] b;
        private int n;

        In(byte[] b) {
            this.b = b;
        }

        int varint() {
            int v = 0;
            for (int shift = 0; ; shift += 7) {
                byte x = b[n++];
                v |= (x & 0x7f) << shift;
                if ((x & 0x80) == 0) return v;
            }
        }

        int zigzag() {
            return unzigzag(varint());
        }

        int remaining() {
            return b.length - n;
        }
    }
}
