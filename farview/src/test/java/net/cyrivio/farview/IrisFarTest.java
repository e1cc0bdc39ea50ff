/*
 * Steps IrisFar.checkFrame through a sequence of Iris states with the far view switched off. A set
 * Iris.currentPack stands for shaders on, and Iris.pipeline turning null marks a reload. packBuilt
 * tells IrisFar whether the pack was built for the far view. Only a mismatch with shaders on
 * reloads, and only once.
 */
package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Constructor;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** When IrisFar.checkFrame reloads the pack: once what it was built for no longer matches, with shaders on. The far
 *  view is off here, so it never stands in. A reload drops Iris's pipeline. */
class IrisFarTest {
    @Test
    void thePackReloadsOnceWhenBuiltForTheFarViewAndShadersAreOn(@TempDir Path game) throws Exception {
        FabricLoader.getInstance().setGameDir(game);
        FabricLoader.getInstance().addMod("iris", "1");
        Constructor<?> c = Class.forName("net.cyrivio.farview.fabric.FabricFarPlatform").getDeclaredConstructor();
        c.setAccessible(true);
        FarPlatform.set((FarPlatform) c.newInstance());
        // With the far view off, a pack built for it through packBuilt(true) no longer matches.
        System.setProperty("sprezfarview", "false");
        Iris.currentPack = "test";
        Iris.pipeline = new IrisRenderingPipeline(null, null, false, 1, 1);

        assertFalse(IrisFar.checkFrame());
        assertNotNull(Iris.pipeline, "not told yet what the pack was built for");
        IrisFar.packBuilt(false);
        IrisFar.checkFrame();
        assertNotNull(Iris.pipeline, "built for what holds");
        IrisFar.packBuilt(true);
        Iris.currentPack = null;
        IrisFar.checkFrame();
        assertNotNull(Iris.pipeline, "shaders off");
        Iris.currentPack = "test";
        IrisFar.checkFrame();
        assertNull(Iris.pipeline, "reloaded");
        // A fresh pipeline after the reload; the next frame leaves it in place, so the mismatch
        // was acted on once.
        Iris.pipeline = new IrisRenderingPipeline(null, null, false, 1, 1);
        IrisFar.checkFrame();
        assertNotNull(Iris.pipeline, "once");
    }
}
