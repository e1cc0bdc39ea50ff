package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    // Live maps: structures starting in this chunk, and the chunks of starts reaching into it.
    private final Map<Structure, StructureStart> starts = new ConcurrentHashMap<>();
    private final Map<Structure, LongSet> references = new ConcurrentHashMap<>();
    private volatile long inhabitedTime;

    /** An empty chunk: every section air. */
    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** Bottom section first. */
    public LevelChunkSection[] getSections() {
        return sections;
    }

    private LevelChunkSection section(int y) {
        int s = (y >> 4) - level.getMinSectionY();
        return s >= 0 && s < sections.length ? sections[s] : null;
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunkSection s = section(pos.getY());
        return s == null ? Blocks.AIR.defaultBlockState() : s.getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Puts the state in, giving back the one it replaced; null outside the level's height. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        LevelChunkSection s = section(pos.getY());
        return s == null ? null : s.setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
    }

    /** One above the highest block the heightmap counts in this column (x, z within the chunk), or the level's bottom. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = level.getMaxY(); y >= level.getMinY(); y--) {
            LevelChunkSection s = section(y);
            if (s != null && type.isOpaque().test(s.getBlockState(x, y, z))) return y + 1;
        }
        return level.getMinY();
    }

    /** Ticks players have spent in this chunk. */
    public long getInhabitedTime() {
        return inhabitedTime;
    }

    public void setInhabitedTime(long ticks) {
        inhabitedTime = ticks;
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return starts;
    }

    public Map<Structure, LongSet> getAllReferences() {
        return references;
    }
}
