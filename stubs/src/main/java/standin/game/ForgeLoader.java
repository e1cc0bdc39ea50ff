// Part of the stand-in game: loads the mods as Forge does and posts its events.
package standin.game;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cpw.mods.jarhandling.SecureJar;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Forge: every META-INF/mods.toml, its mods in ModList, each {@code @Mod} class built with no
 * arguments while FMLJavaModLoadingContext holds its mod bus, then the mod bus events (key mappings
 * on a client); ticks are posted in two phases. Payloads go on the mods' SimpleChannels, each packet
 * held to the channel's size limit.
 */
final class ForgeLoader extends ModLoader {
    static final String VERSION = "61.0.0";

    private final List<IEventBus> modBuses = new ArrayList<>();
    private List<ModFile> files;
    private List<KeyMapping> keys = List.of();
    /** Where packets to players and to the server go; null when not connected that way. */
    private volatile Sender toClients, toServer;

    private record Info(String getModId, String getVersion, IModFileInfo getOwningFile) implements IModInfo {}

    /** A mod file as Forge opened it, its module named after its first mod. */
    private static IModFileInfo file(String module) {
        SecureJar jar = () -> module;
        IModFile f = () -> jar;
        return () -> f;
    }

    @Override
    void load(Path gameDir, List<String> installed, boolean client) throws Exception {
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        ModList mods = ModList.get();
        mods.addMod(new ModContainer(new Info("minecraft", "1.21.11", file("minecraft"))));
        mods.addMod(new ModContainer(new Info("forge", VERSION, file("forge"))));
        // Ids passed in as installed only get a ModList entry, so that isLoaded answers true for
        // them. No jar is read and no class is built for them, unlike Forge, which loads each
        // installed mod's file.
        for (String id : installed) mods.addMod(new ModContainer(new Info(id, OTHER_VERSION, file(id))));
        files = ModFile.all("forge", "Lnet/minecraftforge/fml/common/Mod;");
        for (ModFile f : files) {
            IModFileInfo owner = file(f.mods.get(0).get("modId"));
            for (Map<String, String> m : f.mods) mods.addMod(new ModContainer(new Info(m.get("modId"), m.getOrDefault("version", "1"), owner)));
        }
        for (ModFile f : files) {
            for (Map.Entry<String, String> e : f.entries.entrySet()) {
                EventBus bus = new EventBus();
                FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(bus));
                try {
                    make(e.getValue());
                } finally {
                    FMLJavaModLoadingContext.set(null);
                }
                modBuses.add(bus);
                LOG.info("forge: {} built: {}", e.getKey(), e.getValue());
            }
        }
        if (client) {
            RegisterKeyMappingsEvent k = new RegisterKeyMappingsEvent();
            for (IEventBus bus : modBuses) bus.post(k);
            keys = k.mappings();
        }
        for (SimpleChannel ch : NetworkRegistry.channels().values()) {
            ch.sender = (target, packet) -> {
                boolean up = target.direction() == NetworkDirection.PLAY_TO_SERVER;
                Sender s = up ? toServer : toClients;
                if (s == null) throw new IllegalStateException("No connection to send " + ch.name() + " on");
                s.send(up ? null : (ServerPlayer) target.to(), ch.name().toString(), packet);
            };
        }
        LOG.info("forge: loaded {}; channels {}, {} key mappings", files.stream().flatMap(f -> f.mods.stream()).map(m -> m.get("modId")).toList(),
                NetworkRegistry.channels().keySet(), keys.size());
    }

    /**
     * Only server start and stop, the two tick phases, chunk unload, logout, client connect and
     * disconnect, and screen opening reach MinecraftForge.EVENT_BUS here. Forge itself also posts
     * events such as chunk loads and player logins, which these mods never hear.
     */
    @Override public void serverStarted(MinecraftServer server) { MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server)); }
    @Override public void serverStopping(MinecraftServer server) { MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server)); }
    @Override public void serverTickStart(MinecraftServer server) { MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server)); }
    @Override public void serverTick(MinecraftServer server) { MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server)); }
    @Override public void chunkUnload(ServerLevel level, LevelChunk chunk) { MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(level, chunk)); }
    @Override public void playerLeft(ServerGamePacketListenerImpl handler, MinecraftServer server) { MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(handler.player)); }
    @Override public void clientTickStart(Minecraft mc) { MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START)); }
    @Override public void clientTick(Minecraft mc) { MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END)); }
    @Override public void clientJoin(Minecraft mc) { MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn()); }
    @Override public void clientLeave(Minecraft mc) { MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut()); }
    @Override public void screenInit(Minecraft mc, Screen screen) { MinecraftForge.EVENT_BUS.post(new ScreenEvent.Opening(screen)); }
    @Override public List<KeyMapping> keyMappings() { return keys; }
    @Override public boolean installed(String modId) { return ModList.get().isLoaded(modId); }

    @Override
    public <T> List<Map.Entry<String, T>> entrypoints(String key, Class<T> type) {
        return ModFile.entrypoints(files, key, type);
    }

    // ===== payloads: one SimpleChannel carries both ways =====

    @Override
    public Map<String, String> channels(boolean server) {
        Map<String, String> out = new TreeMap<>();
        NetworkRegistry.channels().forEach((name, ch) -> out.put(name.toString(), ch.version()));
        return out;
    }

    /** Each channel's handshake with the version the other side named (none: absent); a refusal ends the connection. */
    @Override
    public void named(boolean server, Connection connection, Map<String, String> channels) {
        NetworkRegistry.channels().forEach((name, ch) -> {
            String version = channels.get(name.toString());
            // A version mismatch on any channel throws, which ends the whole connection at once. A
            // channel the other side did not name reaches handshake with a null version, so the
            // channel decides whether its absence is allowed.
            if (!ch.handshake(connection, version, !server))
                throw new IllegalStateException("channel " + name + ": version " + ch.version() + " here, " + (version == null ? "none" : version) + " there");
        });
    }

    @Override
    public void sender(boolean server, Sender out) {
        if (server) toClients = out;
        else toServer = out;
    }

    @Override
    public Runnable received(boolean server, String channel, byte[] body, ServerPlayer from) {
        Identifier id = Identifier.tryParse(channel);
        SimpleChannel ch = id == null ? null : NetworkRegistry.channels().get(id);
        if (ch == null) return null;
        NetworkEvent.Context context = new NetworkEvent.Context(server ? NetworkDirection.PLAY_TO_SERVER : NetworkDirection.PLAY_TO_CLIENT, server ? from : null);
        return () -> ch.receive(body, context);
    }
}
