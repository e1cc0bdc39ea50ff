package net.minecraft.commands.arguments.blocks;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class BlockStateParser {
    private BlockStateParser() {}

    /** The state as text: its block's name (blocks here have one state, so no properties follow). */
    public static String serialize(BlockState state) {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /**
     * Reads "name" or "name[]" back into a state. Block entity data ("{...}") is refused unless allowed;
     * blocks here have no properties, so any property given is an error.
     */
    public static BlockResult parseForBlock(Registry<Block> blocks, String text, boolean allowNbt) {
        String s = text.strip();
        int brace = s.indexOf('{');
        if (brace >= 0) {
            if (!allowNbt) throw new IllegalArgumentException("Block data not allowed: " + text);
            s = s.substring(0, brace);
        }
        int bracket = s.indexOf('[');
        if (bracket >= 0) {
            if (!s.endsWith("]") || bracket + 2 < s.length()) throw new IllegalArgumentException("Unknown property in " + text);
            s = s.substring(0, bracket);
        }
        Identifier id = Identifier.tryParse(s);
        Block block = id == null ? null : blocks.getValue(id);
        if (block == null) throw new IllegalArgumentException("Unknown block: " + text);
        return new BlockResult(block.defaultBlockState());
    }

    public record BlockResult(BlockState blockState) {}
}
