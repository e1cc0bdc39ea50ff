package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraftforge.network.simple.SimpleChannel;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
public final class NetworkRegistry {
    private NetworkRegistry() {}

    /** The version tested for a channel the other side does not have. */
    public static final String ABSENT = "ABSENT";

    private static final Map<Identifier, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    public static SimpleChannel newSimpleChannel(Identifier name, Supplier<String> version,
                                                 Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        SimpleChannel channel = new SimpleChannel(name, version.get(), clientAccepts, serverAccepts);
        CHANNELS.put(name, channel);
        return channel;
    }

    /** The given version, or a peer without the channel. */
    public static Predicate<String> acceptMissingOr(String version) {
        return v -> ABSENT.equals(v) || version.equals(v);
    }

    /** Every channel by name: the game offers them at login and routes arriving packets by name. */
    public static Map<Identifier, SimpleChannel> channels() {
        return Map.copyOf(CHANNELS);
    }
}
