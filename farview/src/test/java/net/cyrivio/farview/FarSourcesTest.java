/*
 * Builds a platform whose providers are five lambdas in a fixed order, each counting its calls in
 * asked. It then runs FarSources.find and offered against one server level while two flags switch
 * the last two answers off. The final counts show which providers each lookup reached, and that
 * the two that threw (one an exception, one a linkage Error) were never asked again. When no
 * provider answers, find falls back to a VanillaSource reported as minecraft, while offered
 * returns null.
 */
package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.cyrivio.farview.api.FarSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.junit.jupiter.api.Test;

/** Which source a world gets: the first add-on that answers; null passes on; one that throws is dropped for good; else the generator. */
class FarSourcesTest {
    private final Map<String, Integer> asked = new TreeMap<>();

    @Test
    void firstAnswerWinsNullPassesOnAThrowerIsDroppedAndTheGeneratorComesLast() {
        FarSource mine = source(), theirs = source();
        // answer[0] and answer[1] switch mine and theirs between answering and returning null.
        boolean[] answer = {true, true};
        FarPlatform.set(platform(List.of(
                provider("none", () -> null),
                provider("broken", () -> { throw new IllegalStateException("broken"); }),
                provider("unlinked", () -> { throw new NoClassDefFoundError("gone"); }),
                provider("mine", () -> answer[0] ? mine : null),
                provider("theirs", () -> answer[1] ? theirs : null))));
        NoiseBasedChunkGenerator gen = NoiseBasedChunkGenerator.overworld(1);
        Path none = Path.of("unused");
        // A server level built around an overworld noise generator gives the fallback a generator
        // to wrap.
        ServerLevel w = new ServerLevel(new MinecraftServer(none), Level.OVERWORLD, new RegistryAccess(gen.getBiomeSource().registry()),
                gen.getMinY(), gen.getGenDepth(), gen.getSeaLevel(), new ServerChunkCache(new ChunkMap(none), gen, gen.randomState()), 1,
                new ServerLevel.RespawnData(BlockPos.ZERO));

        FarSources.Found found = FarSources.find(w);
        assertSame(mine, found.source());
        assertEquals("mine", found.mod());
        answer[0] = false;
        assertEquals("theirs", FarSources.offered(w).mod());
        answer[1] = false;
        assertNull(FarSources.offered(w));
        found = FarSources.find(w);
        assertInstanceOf(VanillaSource.class, found.source(), "no add-on answers: the world's own generator");
        assertEquals("minecraft", found.mod());
        // Trace: the first find asks none, broken, unlinked and mine once each. Each of the three
        // later lookups asks none, mine and then theirs, stopping at the first answer. That gives
        // none 4, mine 4 and theirs 3, while the throwers stay at 1.
        assertEquals(Map.of("broken", 1, "mine", 4, "none", 4, "theirs", 3, "unlinked", 1), asked, "the throwers were asked once");
    }

    private FarPlatform.Provider provider(String mod, Supplier<FarSource> answer) {
        return new FarPlatform.Provider(mod, level -> {
            asked.merge(mod, 1, Integer::sum);
            return answer.get();
        });
    }

    private static FarSource source() {
        // A proxy whose every method returns null; only its identity matters, to assertSame.
        return (FarSource) Proxy.newProxyInstance(FarSource.class.getClassLoader(), new Class<?>[] {FarSource.class}, (p, m, a) -> null);
    }

    private static FarPlatform platform(List<FarPlatform.Provider> providers) {
        return new FarPlatform() {
            @Override public Path configDir() { return Path.of("unused"); }
            @Override public Path gameDir() { return Path.of("unused"); }
            @Override public boolean loaded(String modId) { return false; }
            @Override public String version(String modId) { return "?"; }
            @Override public List<Provider> providers() { return providers; }
            @Override public boolean serverTakes(CustomPacketPayload.Type<?> type) { return false; }
            @Override public void toServer(CustomPacketPayload payload) {}
            @Override public void toPlayer(ServerPlayer player, CustomPacketPayload payload) {}
        };
    }
}
