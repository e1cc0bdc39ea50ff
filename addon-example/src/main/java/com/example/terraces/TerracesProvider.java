package com.example.terraces;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.cyrivio.farview.api.FarSource;
import net.cyrivio.farview.api.FarSourceProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offers Far View terraced land for the overworld of the worlds whose folder name starts with
 * {@code -Dterraces.worlds} ("terraces" unless set; empty for every world). Any other world gets
 * null, and Far View asks the next add-on, then reads the world's own generator.
 *
 * <p>Declared twice: under the "sprezfarview" entrypoint in fabric.mod.json (Fabric), and in
 * META-INF/services/net.cyrivio.farview.api.FarSourceProvider (Forge and NeoForge).
 */
public final class TerracesProvider implements FarSourceProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger("terraces");

    @Override
    public FarSource sourceFor(ServerLevel level) {
        String name = level.getServer().getWorldPath(LevelResource.ROOT).getFileName().toString();
        LOGGER.info("Terraces: asked for the far land of {} {}", name, level.dimension().identifier());
        // -Dterraces.fail=true shows what Far View does with an add-on that throws: it is dropped
        // with a warning and not asked again.
        if (Boolean.getBoolean("terraces.fail")) throw new IllegalStateException("told to fail (-Dterraces.fail)");
        if (level.dimension() != Level.OVERWORLD || !name.startsWith(System.getProperty("terraces.worlds", "terraces"))) {
            return null;
        }
        return new TerracesSource(level.registryAccess().lookupOrThrow(Registries.BIOME));
    }
}
