package net.cyrivio.farview.api;

import net.minecraft.server.level.ServerLevel;

/**
 * Supplies the far source for a level.
 */
@FunctionalInterface
public interface FarSourceProvider {
    /**
     * Gives the terrain source FarView reads for this server level.
     */
    FarSource sourceFor(ServerLevel level);
}
