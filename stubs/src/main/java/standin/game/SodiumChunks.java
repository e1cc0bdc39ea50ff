// Part of the stand-in game: the stand-in Sodium's world renderer at work, building the client's chunks.
package standin.game;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.DefaultFluidRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * With Sodium installed: a {@link SodiumWorldRenderer} for each level the client plays in; each chunk
 * the client takes is built {@link #DELAY} frames later at the soonest, {@link #BUDGET} chunks a frame,
 * then its sections are ready. A build asks each new section's {@link RenderSection#consumeFade()}, and
 * the fluid renderer about the side faces of the water along the chunk's border (rebuilt when a
 * neighbour comes or goes). {@code status} counts the sections that faded in and the water side faces
 * toward chunks the client does not hold.
 */
final class SodiumChunks {
    static final int DELAY = 4, BUDGET = 16;
    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    private static SodiumChunks on;

    private final Minecraft mc;
    private final DefaultFluidRenderer fluids = new DefaultFluidRenderer();
    private final Long2ObjectOpenHashMap<Held> held = new Long2ObjectOpenHashMap<>();
    private final ArrayDeque<Held> queue = new ArrayDeque<>();
    private final LongOpenHashSet dirty = new LongOpenHashSet();
    private ClientLevel level;
    private SodiumWorldRenderer renderer;
    private long frame, fades;

    private static final class Held {
        final int x, z;
        final long since;
        boolean built;
        /** water side faces toward chunks the client does not hold, at the last build */
        int drawn, hidden;

        Held(int x, int z, long since) {
            this.x = x;
            this.z = z;
            this.since = since;
        }
    }

    private SodiumChunks(Minecraft mc) {
        this.mc = mc;
    }

    static void start(Minecraft mc) {
        if (ModLoader.get().installed("sodium")) on = new SodiumChunks(mc);
    }

    /** The client took the chunk (its chunk sync). */
    static void loaded(int x, int z) {
        if (on == null) return;
        on.follow();
        if (on.level == null) return;
        Held h = new Held(x, z, on.frame);
        on.held.put(ChunkPos.pack(x, z), h);
        on.queue.add(h);
        on.neighbours(x, z);
    }

    /** A frame: chunks let go are forgotten, due ones built, those beside a change built again. */
    static void frame() {
        if (on != null) on.run();
    }

    static String status() {
        if (on == null || on.level == null) return "";
        int built = 0, drawn = 0, hidden = 0;
        for (Held h : on.held.values()) {
            if (!h.built) continue;
            built++;
            drawn += h.drawn;
            hidden += h.hidden;
        }
        return "\nsodium: " + on.held.size() + " chunks held, " + built + " built, " + (on.held.size() - built)
                + " waiting; " + on.fades + " sections faded in; water side faces toward unheld chunks: "
                + drawn + " drawn, " + hidden + " hidden";
    }

    /** A renderer for the client's level, none on the menus. */
    private void follow() {
        if (mc.level == level) return;
        if (renderer != null) renderer.destroy();
        held.clear();
        queue.clear();
        dirty.clear();
        fades = 0;
        level = mc.level;
        renderer = level == null ? null : new SodiumWorldRenderer();
    }

    private void neighbours(int x, int z) {
        for (Direction d : SIDES) dirty.add(ChunkPos.pack(x + d.getStepX(), z + d.getStepZ()));
    }

    private void run() {
        follow();
        if (level == null) return;
        frame++;
        var chunks = level.getChunkSource();
        for (var it = held.values().iterator(); it.hasNext(); ) {
            Held h = it.next();
            if (chunks.hasChunk(h.x, h.z)) continue;
            it.remove();
            for (int s = 0; s < level.getSectionsCount(); s++) renderer.setSectionReady(h.x, level.getMinSectionY() + s, h.z, false);
            neighbours(h.x, h.z);
        }
        for (int n = 0; n < BUDGET && !queue.isEmpty() && frame - queue.peek().since >= DELAY; ) {
            Held h = queue.poll();
            if (held.get(ChunkPos.pack(h.x, h.z)) != h) continue;
            build(h);
            n++;
        }
        for (long k : dirty) {
            Held h = held.get(k);
            if (h != null && h.built) fluidEdges(h, level.getChunk(h.x, h.z));
        }
        dirty.clear();
    }

    private void build(Held h) {
        LevelChunk chunk = level.getChunk(h.x, h.z);
        LevelChunkSection[] sections = chunk.getSections();
        for (int s = 0; s < sections.length; s++) {
            if (!sections[s].hasOnlyAir()) {
                RenderSection section = new RenderSection();
                section.fadePending = true;
                if (section.consumeFade()) fades++;
            }
            renderer.setSectionReady(h.x, level.getMinSectionY() + s, h.z, true);
        }
        fluidEdges(h, chunk);
        h.built = true;
    }

    /** Asks the fluid renderer about each water block's faces across the chunk's border. */
    private void fluidEdges(Held h, LevelChunk chunk) {
        h.drawn = h.hidden = 0;
        BlockAndTintGetter view = pos -> {
            LevelChunk c = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
            return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(pos);
        };
        LevelChunkSection[] sections = chunk.getSections();
        for (Direction d : SIDES) {
            for (int i = 0; i < 16; i++) {
                int x = h.x * 16 + (d == Direction.WEST ? 0 : d == Direction.EAST ? 15 : i);
                int z = h.z * 16 + (d == Direction.NORTH ? 0 : d == Direction.SOUTH ? 15 : i);
                boolean unheld = !level.getChunkSource().hasChunk((x + d.getStepX()) >> 4, (z + d.getStepZ()) >> 4);
                for (int s = 0; s < sections.length; s++) {
                    if (sections[s].hasOnlyAir()) continue;
                    for (int y = (level.getMinSectionY() + s) * 16, top = y + 16; y < top; y++) {
                        BlockState water = chunk.getBlockState(new BlockPos(x, y, z));
                        if (!water.is(Blocks.WATER)) continue;
                        float height = chunk.getBlockState(new BlockPos(x, y + 1, z)).is(Blocks.WATER) ? 1f : 8f / 9f;
                        boolean shown = fluids.isFluidSideExposed(view, water,
                                new BlockPos(x + d.getStepX(), y, z + d.getStepZ()), d, height);
                        if (unheld && shown) h.drawn++;
                        else if (unheld) h.hidden++;
                    }
                }
            }
        }
    }
}
