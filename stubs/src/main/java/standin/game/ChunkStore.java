// Part of the stand-in game: the server's chunk saving, to and from the world's region files.
package standin.game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.BitSet;
import java.util.Optional;
import java.util.zip.DeflaterOutputStream;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Chunks as region files hold them: {@code r.X.Z.mca} of 32 by 32 chunks, an 8 KiB header (per
 * chunk a big-endian location, 3 bytes of sector and 1 of sector count, then its save time in
 * seconds), then each chunk's zlib NBT in whole 4 KiB sectors, first fit. One writer: the server.
 */
final class ChunkStore {
    private static final int SECTOR = 4096;
    private final ServerLevel level;
    private final Path regions;
    private final Codec<PalettedContainer<BlockState>> codec;

    ChunkStore(ServerLevel level, Path regions) {
        this.level = level;
        this.regions = regions;
        this.codec = level.palettedContainerFactory().blockStatesContainerCodec();
    }

    /** The saved chunk, or null when it was never saved (then it is generated). */
    LevelChunk load(ChunkPos pos) {
        Optional<CompoundTag> saved;
        try {
            saved = level.getChunkSource().chunkMap.read(pos).join();
        } catch (RuntimeException e) {
            GameServer.LOG.warn("server: couldn't read chunk {}, {}: {}", pos.x(), pos.z(), e.toString());
            return null;
        }
        // A chunk saved with any status but full gives null and is generated again, whereas
        // Minecraft resumes a partly generated chunk from its saved status.
        if (saved.isEmpty() || !saved.get().getStringOr("Status", "").equals("minecraft:full")) return null;
        CompoundTag c = saved.get();
        LevelChunk chunk = new LevelChunk(level, pos);
        LevelChunkSection[] sections = chunk.getSections();
        ListTag list = c.getListOrEmpty("sections");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag s = list.getCompound(i).orElse(null);
            int at = s == null ? -1 : s.getByteOr("Y", (byte) 0) - level.getMinSectionY();
            if (at < 0 || at >= sections.length) continue;
            s.getCompound("block_states").flatMap(t -> codec.parse(NbtOps.INSTANCE, (Tag) t).result())
                    .ifPresent(states -> sections[at] = new LevelChunkSection(states));
        }
        chunk.setInhabitedTime(c.getLongOr("InhabitedTime", 0L));
        return chunk;
    }

    /** Writes the chunk into its region file, stamped with the time now. */
    synchronized void save(LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
                NbtIo.write(tag(chunk), out);
            }
            byte[] data = bytes.toByteArray();
            int sectors = (data.length + 5 + SECTOR - 1) / SECTOR;
            // A chunk needing more than 255 sectors only logs a warning and stays unsaved, whereas
            // Minecraft writes such a chunk to its own .mcc file beside the region instead.
            if (sectors > 255) throw new IOException("chunk too big for a region: " + data.length + " bytes");
            Files.createDirectories(regions);
            Path file = regions.resolve("r." + (pos.x() >> 5) + "." + (pos.z() >> 5) + ".mca");
            try (FileChannel ch = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
                ByteBuffer header = ByteBuffer.allocate(2 * SECTOR);
                while (header.hasRemaining() && ch.read(header, header.position()) > 0) { }
                int slot = (pos.x() & 31) + (pos.z() & 31) * 32;
                // The sectors the other chunks use; this chunk's old ones are free again.
                BitSet used = new BitSet();
                used.set(0, 2);
                for (int i = 0; i < 1024; i++) {
                    int e = header.getInt(4 * i);
                    if (i != slot && e != 0) used.set(e >>> 8, (e >>> 8) + (e & 0xFF));
                }
                int at = 2;
                while (used.get(at, at + sectors).cardinality() > 0) at = used.nextClearBit(used.nextSetBit(at));
                ByteBuffer body = ByteBuffer.allocate(sectors * SECTOR);
                body.putInt(data.length + 1).put((byte) 2).put(data).clear();
                while (body.hasRemaining()) ch.write(body, (long) at * SECTOR + body.position());
                header.putInt(4 * slot, at << 8 | sectors);
                header.putInt(SECTOR + 4 * slot, (int) (System.currentTimeMillis() / 1000));
                header.clear();
                while (header.hasRemaining()) ch.write(header, header.position());
            }
        } catch (IOException e) {
            GameServer.LOG.warn("server: couldn't save chunk {}, {}: {}", pos.x(), pos.z(), e.toString());
        }
    }

    /** The chunk's NBT: its non-empty sections' block states, inhabited time, status and structures. */
    private CompoundTag tag(LevelChunk chunk) {
        // Only these fields are written, and load reads back only the block states and inhabited
        // time, whereas Minecraft's chunk NBT also holds its data version, position, biomes,
        // heightmaps and block entities.
        CompoundTag c = new CompoundTag();
        ListTag sections = new ListTag();
        LevelChunkSection[] s = chunk.getSections();
        for (int i = 0; i < s.length; i++) {
            if (s[i] == null || s[i].hasOnlyAir()) continue;
            CompoundTag section = new CompoundTag();
            section.put("Y", new ByteTag((byte) (level.getMinSectionY() + i)));
            section.put("block_states", codec.encodeStart(NbtOps.INSTANCE, s[i].getStates()).result().orElseThrow());
            sections.add(section);
        }
        c.put("sections", sections);
        c.put("InhabitedTime", new LongTag(chunk.getInhabitedTime()));
        c.put("Status", new StringTag("minecraft:full"));
        CompoundTag structures = new CompoundTag();
        structures.put("References", new CompoundTag());
        structures.put("starts", new CompoundTag());
        c.put("structures", structures);
        return c;
    }
}
