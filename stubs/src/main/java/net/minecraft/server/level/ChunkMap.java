package net.minecraft.server.level;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.world.level.ChunkPos;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class ChunkMap {
    private static final int SECTOR = 4096;

    /** The level's region folder, holding r.X.Z.mca files. */
    private final Path regions;

    public ChunkMap(Path regions) {
        this.regions = regions;
    }

    /** The saved chunk, read from its region file; empty when it was never saved. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        try (DataInputStream in = open(pos)) {
            return CompletableFuture.completedFuture(in == null ? Optional.empty() : Optional.of(NbtIo.read(in)));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** What scans saved chunks without reading them whole: this map itself. */
    public ChunkMap chunkScanner() {
        return this;
    }

    /** Streams the saved chunk through the visitor, which keeps what it selects. */
    public CompletableFuture<Void> scanChunk(ChunkPos pos, CollectFields visitor) {
        try (DataInputStream in = open(pos)) {
            if (in != null) visitor.visitRoot(in);
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** The chunk's decompressed NBT, or null when its region holds none. */
    private DataInputStream open(ChunkPos pos) throws IOException {
        Path file = regions.resolve("r." + (pos.x() >> 5) + "." + (pos.z() >> 5) + ".mca");
        if (!Files.isRegularFile(file)) return null;
        byte[] data;
        int kind;
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            // The header's first table: per chunk, 3 bytes of sector offset and 1 of sector count.
            int entry = read(ch, 4L * ((pos.x() & 31) + (pos.z() & 31) * 32), 4).getInt(0);
            if (entry == 0) return null;
            long at = (long) (entry >>> 8) * SECTOR;
            ByteBuffer head = read(ch, at, 5);
            int length = head.getInt(0);
            kind = head.get(4);
            if ((kind & 0x80) != 0) {
                // Too big for the region: kept beside it in its own file.
                data = Files.readAllBytes(regions.resolve("c." + pos.x() + "." + pos.z() + ".mcc"));
                kind &= 0x7F;
            } else {
                if (length < 1 || length - 1 > (entry & 0xFF) * SECTOR) throw new IOException("Bad chunk length " + length + " at " + pos);
                data = read(ch, at + 5, length - 1).array();
            }
        }
        InputStream in = new ByteArrayInputStream(data);
        in = switch (kind) {
            case 1 -> new GZIPInputStream(in);
            case 2 -> new InflaterInputStream(in);
            case 3 -> in;
            default -> throw new IOException("Unsupported chunk compression " + kind + " at " + pos);
        };
        return new DataInputStream(new BufferedInputStream(in));
    }

    private static ByteBuffer read(FileChannel ch, long at, int n) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(n);
        while (b.hasRemaining()) {
            if (ch.read(b, at + b.position()) < 0) throw new EOFException("Region file ends early");
        }
        return b;
    }
}
