package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class Block {
    /** Every block state by id, filled as Blocks registers. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>(Blocks::bootstrap);

    private final Properties properties;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        this.defaultState = new BlockState(this);
    }

    public Properties properties() {
        return properties;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** The state's id, or 0 (air) for a state without one. */
    public static int getId(BlockState state) {
        return state == null ? 0 : Math.max(0, BLOCK_STATE_REGISTRY.getId(state));
    }

    /** The state with this id, or null for an unknown id. */
    public static BlockState stateById(int id) {
        return BLOCK_STATE_REGISTRY.byId(id);
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        return shape.isFull();
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    /** What a block is made of: its map colour, collision box, light, fluid and whether it is air. */
    public static final class Properties {
        private MapColor mapColor = MapColor.NONE;
        private VoxelShape shape = VoxelShape.BLOCK;
        private int light;
        private Fluid fluid = Fluids.EMPTY;
        private boolean air;

        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor color) {
            mapColor = color;
            return this;
        }

        public Properties shape(VoxelShape shape) {
            this.shape = shape;
            return this;
        }

        public Properties noCollision() {
            return shape(VoxelShape.EMPTY);
        }

        public Properties lightLevel(int light) {
            this.light = light;
            return this;
        }

        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            return noCollision();
        }

        public Properties air() {
            air = true;
            return noCollision();
        }

        public MapColor mapColor() {
            return mapColor;
        }

        public VoxelShape shape() {
            return shape;
        }

        public int lightLevel() {
            return light;
        }

        public Fluid fluid() {
            return fluid;
        }

        public boolean isAir() {
            return air;
        }
    }
}
