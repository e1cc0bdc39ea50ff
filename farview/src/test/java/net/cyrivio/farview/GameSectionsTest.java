/*
 * Checks GameSections.built, which uses Sodium's per-section readiness to decide whether a chunk
 * counts as built, against hand-made client chunks. chunk places stone in five columns to set a
 * chunk's surface, and ready marks a range of sections in Sodium's renderer. built opens one frame
 * with beginFrame around the chunk and then asks. The Minecraft, the level and the renderer are
 * static and shared, so each test uses its own chunk coordinates.
 */
package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With Sodium loaded: which of a chunk's sections are probed, and how long an answer is kept. */
class GameSectionsTest {
    static Minecraft mc;
    static SodiumWorldRenderer sodium;

    @BeforeAll
    static void sodiumLoaded(@TempDir Path game) throws Exception {
        FabricLoader.getInstance().setGameDir(game);
        FabricLoader.getInstance().addMod("sodium", "1.0.0");
        var fabric = Class.forName("net.cyrivio.farview.fabric.FabricFarPlatform").getDeclaredConstructor();
        fabric.setAccessible(true);
        FarPlatform.set((FarPlatform) fabric.newInstance());
        mc = new Minecraft(game.toFile());
        mc.level = new ClientLevel(Level.OVERWORLD, new Level().registryAccess(), -64, 384, 63);
        sodium = new SodiumWorldRenderer();
    }

    /** A held chunk with its top blocks at these heights: four corners, then the middle. */
    static LevelChunk chunk(int cx, int cz, int... tops) {
        LevelChunk c = new LevelChunk(mc.level, new ChunkPos(cx, cz));
        int[] x = {0, 15, 0, 15, 8}, z = {0, 0, 15, 15, 8};
        // Stone at corners (0,0), (15,0), (0,15) and (15,15), then the middle (8,8), each at its
        // own height from tops.
        for (int k = 0; k < 5; k++) c.setBlockState(new BlockPos(cx * 16 + x[k], tops[k], cz * 16 + z[k]), Blocks.STONE.defaultBlockState());
        mc.level.getChunkSource().replace(cx, cz, c);
        return c;
    }

    static void ready(int cx, int cz, boolean built, int from, int to) {
        for (int y = from; y <= to; y++) sodium.setSectionReady(cx, y, cz, built);
    }

    /** One frame with the chunk inside the area. */
    static boolean built(int cx, int cz) {
        // An area nine chunks wide that starts four chunks before the chunk puts it in the middle.
        GameSections.beginFrame(cx - 4, cz - 4, 9);
        return GameSections.built(mc, cx, cz);
    }

    @Test
    void probesSpreadOverTheSurfaceSectionsThenTheTop() {
        // surface from y 62 to 175: sections 3 to 10, probed at 3, 5, 7, 9, then 10 on its own
        chunk(0, 0, 62, 100, 80, 175, 90);
        long held = GameSections.held;
        assertFalse(built(0, 0));
        for (int y : new int[]{3, 5, 7, 9}) sodium.setSectionReady(0, y, 0, true);
        assertFalse(built(0, 0), "the top the steps pass over");
        sodium.setSectionReady(0, 10, 0, true);
        assertTrue(built(0, 0), "4, 6 and 8 are not probed");
        // Two calls to built returned false above, so held rose by two.
        assertTrue(GameSections.held == held + 2, "each frame held back is counted");
        // a surface within one section needs only it
        chunk(2, 0, 70, 70, 70, 70, 79);
        // Tops 70 to 79 all fall in section 4, since 70 / 16 and 79 / 16 both round down to 4.
        sodium.setSectionReady(2, 4, 0, true);
        assertTrue(built(2, 0));
    }

    @Test
    void aBuiltChunkIsAskedAgainOneFrameInEightAndItsSurfaceForgottenWhenGoneOrOutside() {
        LevelChunk c = chunk(20, 20, 70, 70, 70, 70, 70);
        ready(20, 20, true, 4, 4);
        assertTrue(built(20, 20));
        ready(20, 20, false, 4, 4);
        int stillBuilt = 0;
        // Of eight frames after the section goes unready, at least one still reports built and at
        // least one asks again and finds it not built.
        for (int f = 0; f < 8; f++) stillBuilt += built(20, 20) ? 1 : 0;
        assertTrue(stillBuilt < 8 && stillBuilt > 0, "asked again within eight frames, not each one");
        assertFalse(built(20, 20), "no longer counted built");

        ready(20, 20, true, 4, 4);
        // A block at y 200 raises the middle column, but the stored surface stays in section 4
        // until it is forgotten.
        c.setBlockState(new BlockPos(20 * 16 + 8, 200, 20 * 16 + 8), Blocks.STONE.defaultBlockState());
        assertTrue(built(20, 20), "the surface found first is kept");
        GameSections.gone(20, 20);
        assertFalse(built(20, 20), "once gone, the surface is found again: up to section 12");

        // 200 / 16 rounds down to 12, so sections 4 to 12 must all be ready.
        ready(20, 20, true, 4, 12);
        assertTrue(built(20, 20));
        // y 250 is in section 15, which only a surface found again would reach.
        c.setBlockState(new BlockPos(20 * 16 + 8, 250, 20 * 16 + 8), Blocks.STONE.defaultBlockState());
        // 64 frames with the chunk two chunks outside the area: kept (the margin)
        for (int f = 0; f < 64; f++) GameSections.beginFrame(22, 22, 9);
        // Each built call centres the area on the chunk again, and the kept surface still answers.
        for (int f = 0; f < 8; f++) assertTrue(built(20, 20), "the surface within the margin is kept");
        // three chunks outside: dropped, and the surface found again up to section 15
        for (int f = 0; f < 64; f++) GameSections.beginFrame(23, 23, 9);
        // Sections 13 to 15 were never marked ready, so the surface found again reports not built.
        assertFalse(built(20, 20));
    }
}
