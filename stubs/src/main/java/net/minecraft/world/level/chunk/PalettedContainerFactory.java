/*
 * Reads and writes a section's blocks in the layout chunk files use, but by block name alone, so
 * every decoded entry becomes its block's default state.
 */
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class PalettedContainerFactory {
    private final Codec<PalettedContainer<BlockState>> blockStates = new BlockStatesCodec();

    /**
     * Sections as chunk files store them: "palette", a list of {Name: block}, and "data", a long array of
     * palette indices, at least 4 bits each and never split across two longs; no data means all palette[0].
     */
    public Codec<PalettedContainer<BlockState>> blockStatesContainerCodec() {
        return blockStates;
    }

    private static int bits(int paletteSize) {
        return Math.max(4, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
    }

    private static final class BlockStatesCodec implements Codec<PalettedContainer<BlockState>> {
        @Override
        public <T> DataResult<PalettedContainer<BlockState>> decode(DynamicOps<T> ops, T input) {
            DataResult<List<T>> entries = ops.get(input, "palette").flatMap(ops::getStream).map(s -> s.toList());
            if (entries.result().isEmpty()) return DataResult.error(() -> "No palette in " + input);
            List<BlockState> palette = new ArrayList<>();
            for (T e : entries.result().get()) {
                // Only Name is read and any Properties are dropped; the game's block state codec
                // also reads Properties and gives back the stored state, not the default one.
                String name = ops.get(e, "Name").flatMap(ops::getStringValue).result().orElse("");
                Identifier id = Identifier.tryParse(name);
                Block b = id == null ? null : BuiltInRegistries.BLOCK.getValue(id);
                if (b == null) return DataResult.error(() -> "Unknown block " + name);
                palette.add(b.defaultBlockState());
            }
            if (palette.isEmpty()) return DataResult.error(() -> "Empty palette");
            PalettedContainer<BlockState> out = new PalettedContainer<>(palette.get(0));
            long[] data = ops.get(input, "data").flatMap(ops::getLongStream).map(LongStream::toArray).result().orElse(null);
            if (data == null) {
                return palette.size() == 1 ? DataResult.success(out) : DataResult.error(() -> "No data for a palette of " + palette.size());
            }
            int bits = bits(palette.size()), perLong = 64 / bits;
            if (data.length != (PalettedContainer.SIZE + perLong - 1) / perLong) {
                return DataResult.error(() -> data.length + " longs for " + bits + " bits an entry");
            }
            long mask = (1L << bits) - 1;
            for (int i = 0; i < PalettedContainer.SIZE; i++) {
                int p = (int) (data[i / perLong] >>> (i % perLong * bits) & mask);
                if (p >= palette.size()) return DataResult.error(() -> "Index " + p + " past the palette");
                out.set(i, palette.get(p));
            }
            return DataResult.success(out);
        }

        @Override
        public <T> DataResult<T> encode(PalettedContainer<BlockState> value, DynamicOps<T> ops) {
            Map<BlockState, Integer> index = new HashMap<>();
            List<T> palette = new ArrayList<>();
            int[] at = new int[PalettedContainer.SIZE];
            for (int i = 0; i < PalettedContainer.SIZE; i++) {
                BlockState s = value.get(i) == null ? Blocks.AIR.defaultBlockState() : value.get(i);
                at[i] = index.computeIfAbsent(s, k -> {
                    // Only Name is written, never Properties, which the game's codec writes for
                    // states that have them.
                    palette.add(ops.createMap(Map.of("Name", ops.createString(String.valueOf(BuiltInRegistries.BLOCK.getKey(k.getBlock()))))));
                    return palette.size() - 1;
                });
            }
            Map<String, T> map = new HashMap<>();
            map.put("palette", ops.createList(palette.stream()));
            if (palette.size() > 1) {
                int bits = bits(palette.size()), perLong = 64 / bits;
                long[] data = new long[(PalettedContainer.SIZE + perLong - 1) / perLong];
                for (int i = 0; i < PalettedContainer.SIZE; i++) data[i / perLong] |= (long) at[i] << (i % perLong * bits);
                map.put("data", ops.createLongList(LongStream.of(data)));
            }
            return DataResult.success(ops.createMap(map));
        }
    }
}
