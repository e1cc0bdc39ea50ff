package net.cyrivio.farview;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.cyrivio.farview.api.FarSourceProvider;

/**
 * The loader seam: every loader-specific operation (directories, mod presence and
 * versions, addon providers, payload delivery) is one of the calls below, each
 * implemented by the loader's platform class.
 */
public abstract class FarPlatform {
    /**
     * This holds the single installed implementation. set replaces any earlier one, and access is
     * unsynchronized.
     */
    private static FarPlatform instance;

    /** Installs the loader's implementation. */
    public static void set(FarPlatform platform) { instance = platform; }

    /**
     * Lets callers check for an implementation without triggering the exception in get.
     */
    static boolean ready() { return instance != null; }

    static FarPlatform get() {
        // Any platform call made before set has run fails here.
        if (instance == null) throw new IllegalStateException("Sprez's Far View: no loader set it up");
        return instance;
    }

    // ===== paths =====

    /** The config folder. */
    public abstract Path configDir();

    /** The game folder. */
    public abstract Path gameDir();

    // ===== other mods =====

    /** Whether a mod with this id is loaded. */
    public abstract boolean loaded(String modId);

    /** The version of a mod with this id. */
    public abstract String version(String modId);

    /** Every registered addon provider, with the mod that declared it. */
    public abstract List<Provider> providers();

    // ===== payloads =====

    /** Whether the server accepts this payload type. */
    public abstract boolean serverTakes(CustomPacketPayload.Type<?> type);

    /** Sends a payload to the server. */
    public abstract void toServer(CustomPacketPayload payload);

    /** Sends a payload to one player. */
    public abstract void toPlayer(ServerPlayer player, CustomPacketPayload payload);

    /** One addon provider instance plus the mod id that declared it. */
    public record Provider(String mod, FarSourceProvider provider) {}
}
