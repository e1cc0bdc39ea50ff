// Part of the stand-in game: loads the mods as NeoForge does and posts its events.
package standin.game;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

/**
 * NeoForge: every META-INF/neoforge.mods.toml, its mods in ModList with their files' scan data, each
 * {@code @Mod} class built with its own mod bus (the real bus) and container, then the mod bus events
 * (payload handlers, key mappings on a client). Payloads go by the registrations: to the server at most
 * the game's 32767 bytes; to a client as large as the wire carries (NeoForge splits what passes the
 * game's 1 MiB and joins it again; here it crosses whole).
 */
final class NeoForgeLoader extends ModLoader {
    static final String VERSION = "21.11.0";
    private static final int TO_SERVER = 32767, TO_CLIENT = Wire.MOST - 1024;

    private final List<IEventBus> modBuses = new ArrayList<>();
    private List<ModFile> files;
    private List<Registration<?>> payloads = List.of();
    private List<KeyMapping> keys = List.of();

    private record Info(String getModId, String getVersion) implements IModInfo {}

    @Override
    void load(Path gameDir, List<String> installed, boolean client) throws Exception {
        // The bus logs through log4j's API; with no log4j behind it, its own simple logger, without a warning.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.setDist(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        ModList mods = ModList.get();
        mods.addMod(new ModContainer(new Info("minecraft", "1.21.11")));
        mods.addMod(new ModContainer(new Info("neoforge", VERSION)));
        for (String id : installed) mods.addMod(new ModContainer(new Info(id, OTHER_VERSION)));
        files = ModFile.all("neoforge", "Lnet/neoforged/fml/common/Mod;");
        for (ModFile f : files) {
            ModFileScanData scan = new ModFileScanData();
            f.classes.forEach(scan::addClass);
            List<IModInfo> infos = new ArrayList<>();
            for (Map<String, String> m : f.mods) infos.add(new Info(m.get("modId"), m.getOrDefault("version", "1")));
            scan.addModFileInfo((IModFileInfo) () -> infos);
            mods.addScanData(scan);
            for (IModInfo i : infos) mods.addMod(new ModContainer(i));
        }
        for (ModFile f : files) {
            for (Map.Entry<String, String> e : f.entries.entrySet()) {
                IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                construct(e.getValue(), bus, mods.getModContainerById(e.getKey()).orElseThrow());
                modBuses.add(bus);
                LOG.info("neoforge: {} built: {}", e.getKey(), e.getValue());
            }
        }
        RegisterPayloadHandlersEvent registering = new RegisterPayloadHandlersEvent();
        for (IEventBus bus : modBuses) bus.post(registering);
        payloads = registering.registrations();
        if (client) {
            RegisterKeyMappingsEvent k = new RegisterKeyMappingsEvent();
            for (IEventBus bus : modBuses) bus.post(k);
            keys = k.mappings();
        }
        LOG.info("neoforge: loaded {}; {} payloads, {} key mappings", files.stream().flatMap(f -> f.mods.stream()).map(m -> m.get("modId")).toList(),
                payloads.size(), keys.size());
    }

    /** The @Mod class's constructor takes what it names of the mod bus, the container and the dist. */
    private static void construct(String className, IEventBus bus, ModContainer container) throws Exception {
        Constructor<?> c = Class.forName(className, true, Thread.currentThread().getContextClassLoader()).getConstructors()[0];
        Object[] args = new Object[c.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> t = c.getParameterTypes()[i];
            args[i] = t == IEventBus.class ? bus : t == ModContainer.class ? container : t == Dist.class ? FMLEnvironment.getDist() : null;
            if (args[i] == null) throw new IllegalStateException(className + ": a mod's constructor can't take " + t.getName());
        }
        c.newInstance(args);
    }

    @Override public void serverStarted(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerStartedEvent(server)); }
    @Override public void serverStopping(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)); }
    /**
     * Only the end-of-tick events are posted here, because serverTickStart and clientTickStart are
     * not overridden. NeoForge itself also posts ServerTickEvent.Pre and ClientTickEvent.Pre at
     * the start of each tick, so a mod listening for Pre gets nothing in this stub.
     */
    @Override public void serverTick(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server)); }
    @Override public void chunkUnload(ServerLevel level, LevelChunk chunk) { NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level, chunk)); }
    @Override public void playerLeft(ServerGamePacketListenerImpl handler, MinecraftServer server) { NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(handler.player)); }
    @Override public void clientTick(Minecraft mc) { NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()); }
    @Override public void clientJoin(Minecraft mc) { NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn()); }
    @Override public void clientLeave(Minecraft mc) { NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut()); }
    /**
     * This posts ScreenEvent.Opening at the moment the game initialises a screen. NeoForge posts
     * Opening earlier, when a screen is about to be set, and posts ScreenEvent.Init.Pre and
     * Init.Post around the screen's init, neither of which this stub posts.
     */
    @Override public void screenInit(Minecraft mc, Screen screen) { NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen)); }
    @Override public List<KeyMapping> keyMappings() { return keys; }
    @Override public boolean installed(String modId) { return ModList.get().isLoaded(modId); }

    @Override
    public <T> List<Map.Entry<String, T>> entrypoints(String key, Class<T> type) {
        return ModFile.entrypoints(files, key, type);
    }

    // ===== payloads: by the registrations; a side receives those registered its way =====

    private Registration<?> registration(String channel, boolean toServer) {
        for (Registration<?> r : payloads) if (r.toServer() == toServer && r.type().id().toString().equals(channel)) return r;
        return null;
    }

    @Override
    public Map<String, String> channels(boolean server) {
        Map<String, String> out = new TreeMap<>();
        for (Registration<?> r : payloads) if (r.toServer() == server) out.put(r.type().id().toString(), r.version());
        return out;
    }

    /** A channel the other side receives that this side sends must be there in the same version, unless registered optional(). */
    @Override
    public void named(boolean server, Connection connection, Map<String, String> channels) {
        for (Registration<?> r : payloads) {
            if (r.toServer() == server) continue;
            String version = channels.get(r.type().id().toString());
            if (version == null ? !r.optional() : !version.equals(r.version()))
                throw new IllegalStateException("the other side's channel " + r.type().id() + " is " + (version == null ? "missing" : "version " + version) + ", not " + r.version());
        }
    }

    @Override
    public void sender(boolean server, Sender out) {
        if (server) PacketDistributor.sender = out == null ? null : (player, p) -> out.send(player, p.type().id().toString(), encode(p, false));
        else ClientPacketDistributor.sender = out == null ? null : p -> out.send(null, p.type().id().toString(), encode(p, true));
    }

    private <T extends CustomPacketPayload> byte[] encode(T payload, boolean toServer) {
        @SuppressWarnings("unchecked")
        Registration<T> r = (Registration<T>) registration(payload.type().id().toString(), toServer);
        if (r == null) throw new IllegalArgumentException("payload " + payload.type().id() + " is not registered to go to the " + (toServer ? "server" : "client"));
        return Wire.encode(payload, r.codec(), toServer ? TO_SERVER : TO_CLIENT);
    }

    @Override
    public Runnable received(boolean server, String channel, byte[] body, ServerPlayer from) {
        Registration<?> r = registration(channel, server);
        // The context's player: the sender on the server, the local player on the client.
        return r == null ? null : handle(r, channel, body, server ? () -> from : () -> Minecraft.getInstance().player);
    }

    private static <T extends CustomPacketPayload> Runnable handle(Registration<T> r, String channel, byte[] body, IPayloadContext context) {
        T p = Wire.decode(channel, body, r.codec(), r.toServer() ? TO_SERVER : TO_CLIENT);
        return () -> r.handler().handle(p, context);
    }
}
