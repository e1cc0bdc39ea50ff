package net.cyrivio.farview;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

/**
 * A disk cache of far view tiles: one file of records, each a header and its data,
 * plus an index built on open from the records. A crash mid-write leaves a partial
 * tail that the scan stops at and cuts off, never a torn entry served later.
 */
final class TileStore implements AutoCloseable {
    /** Identifies a tile: its kind, origin, size and stride. */
    record Key(byte kind, int x0, int z0, int n, int stride) {}

    /** Where a tile's data lies in the file, and its length. */
    private record Entry(long at, int length) {}

    private static final int MAGIC = 0x53465431;     // "SFT1"
    /**
     * The header is 25 bytes. A record is the header plus its data.
     */
    private static final int HEADER = 4 + 1 + 4 * 4 + 4;   // magic, kind, four ints, length
    // The largest data length a record may claim.
    private static final int MOST = 64 << 20;

    private final Path file;
    private final RandomAccessFile disk;
    private final ConcurrentHashMap<Key, Entry> index = new ConcurrentHashMap<>();
    private long end;

    TileStore(Path file, long limit) throws IOException {
        this.file = file;
        Files.createDirectories(file.getParent());
        disk = new RandomAccessFile(file.toFile(), "rw");
        // A file already past its limit is emptied.
        if (disk.length() > limit) {
            LoggerFactory.getLogger("sprezfarview").info("Far view: {} held {} MB, more than its {} MB: emptied",
                    file, disk.length() >> 20, limit >> 20);
            // The limit is checked only here, when the store opens.
            disk.setLength(0);
        }
        readIndex();
    }

    private void readIndex() throws IOException {
        long size = disk.length(), at = 0;
        byte[] header = new byte[HEADER];
        ByteBuffer h = ByteBuffer.wrap(header);
        while (at + HEADER <= size) {
            disk.seek(at);
            disk.readFully(header);
            h.clear();
            if (h.getInt() != MAGIC) break;             // a torn tail: the scan's end
            Key k = new Key(h.get(), h.getInt(), h.getInt(), h.getInt(), h.getInt());
            int length = h.getInt();
            // A length that is out of range or runs past the file is treated like a torn tail.
            if (length < 0 || length > MOST || at + HEADER + length > size) break;
            // If a key appears twice, the later record wins; the earlier bytes stay in the file
            // unused.
            index.put(k, new Entry(at + HEADER, length));
            at += HEADER + length;
        }
        // Cut the torn tail off, or the next append would start behind it and the
        // next scan would stop at the tear, losing every record written after.
        if (at < size) disk.setLength(at);
        end = at;
    }

    /** The tile's stored bytes, or null if it isn't held or can't be read. */
    byte[] get(Key key) {
        // The lookup, seek and read run under put()'s and clear()'s lock: they share the file
        // pointer, and a clear() between lookup and read would leave the entry pointing at another
        // tile's bytes.
        synchronized (this) {
            Entry e = index.get(key);
            if (e == null) return null;
            byte[] b = new byte[e.length()];
            try {
                disk.seek(e.at());
                disk.readFully(b);
                return b;
            } catch (IOException x) {
                return null;
            }
        }
    }

    boolean has(Key key) {
        return index.containsKey(key);
    }

    synchronized void put(Key key, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(HEADER + data.length)
                .putInt(MAGIC).put(key.kind()).putInt(key.x0()).putInt(key.z0()).putInt(key.n()).putInt(key.stride())
                .putInt(data.length).put(data);
        b.flip();
        try {
            long at = end;
            disk.seek(at);
            // The record is written before it is indexed, so get() never finds an entry whose
            // bytes aren't there.
            disk.write(b.array(), 0, b.limit());
            // If the write fails, end doesn't move, and the next put() writes over the partial
            // record.
            end = at + HEADER + data.length;
            index.put(key, new Entry(at + HEADER, data.length));
        } catch (IOException e) {
            LoggerFactory.getLogger("sprezfarview").warn("Far view: couldn't keep a tile in {}", file, e);
        }
    }

    int count() {
        return index.size();
    }

    synchronized long size() {
        // This is the byte length of the records, where the next one will be appended.
        return end;
    }

    /** Forgets every tile and empties the file. */
    synchronized void clear() {
        index.clear();
        try {
            disk.setLength(0);
        } catch (IOException e) {
            LoggerFactory.getLogger("sprezfarview").warn("Far view: couldn't empty {}", file, e);
        }
        end = 0;
    }

    @Override
    public synchronized void close() {
        try {
            disk.close();
        } catch (IOException ignored) {
        }
    }
}
