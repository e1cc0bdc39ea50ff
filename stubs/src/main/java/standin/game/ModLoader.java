// Part of the stand-in game: loads the mods as the chosen loader does and fires its events.
package standin.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.launch.Start;

/**
 * The loader's part: finds the mods on the class path, runs their entrypoints, and turns the
 * game's moments (server start, ticks, chunk unloads, joins, screens...) into the loader's events.
 * One instance a run, reached by the game through {@link #get()}.
 */
public abstract class ModLoader {
    static final Logger LOG = LoggerFactory.getLogger("loader");
    private static ModLoader current;

    /** The loader of this run; set by {@link #start}. */
    public static ModLoader get() {
        return current;
    }

    /** Loads the mods with the named loader: common entrypoints, then the client's on a client. */
    static ModLoader start(String name, Path gameDir, List<String> installed, boolean client) throws Exception {
        current = switch (name) {
            case "fabric" -> new Fabric();
            case "neoforge" -> new NeoForgeLoader();
            case "forge" -> new ForgeLoader();
            default -> throw new IllegalArgumentException("unknown loader: " + name);
        };
        current.load(gameDir, installed, client);
        return current;
    }

    abstract void load(Path gameDir, List<String> installed, boolean client) throws Exception;

    /** The version that other mods counted as installed report; they have no code here. */
    static final String OTHER_VERSION = "1.0.0";

    static Object make(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                .getDeclaredConstructor().newInstance();
    }

    public abstract void serverStarted(MinecraftServer server);
    public abstract void serverStopping(MinecraftServer server);
    public abstract void serverTick(MinecraftServer server);
    public abstract void chunkUnload(ServerLevel level, LevelChunk chunk);
    public abstract void playerLeft(ServerGamePacketListenerImpl handler, MinecraftServer server);
    public abstract void clientTick(Minecraft mc);
    public abstract void clientJoin(Minecraft mc);
    public abstract void clientLeave(Minecraft mc);
    public abstract void screenInit(Minecraft mc, Screen screen);

    /** The key mappings the mods registered through the loader, which the game's options hold. */
    public List<KeyMapping> keyMappings() { return List.of(); }

    /** Before the server's and the client's tick (loaders with a start phase post it here). */
    public void serverTickStart(MinecraftServer server) {}
    public void clientTickStart(Minecraft mc) {}

    /** Whether the loader has this mod: one on the class path or counted as installed (--mods). */
    public abstract boolean installed(String modId);

    /** The mods' entrypoints of a kind other mods look up (e.g. sodium:config_api_user), with their mod ids. */
    public abstract <T> List<Map.Entry<String, T>> entrypoints(String key, Class<T> type);

    // ===== payloads on a connection (ServerLink on the client, Serving on the server) =====

    /** Where this side's payload bytes go: on the server to a player, on the client to the server (player null). */
    @FunctionalInterface
    public interface Sender {
        void send(ServerPlayer to, String channel, byte[] body);
    }

    /** The channels this side receives, with their versions: named to the other side as it connects. */
    public abstract Map<String, String> channels(boolean server);

    /** The other side named its channels (connection: the one they are present on); throws when the loader refuses them. */
    public abstract void named(boolean server, Connection connection, Map<String, String> channels);

    /** Where this side's sends go; null when the connection ended (what the other side named is forgotten too). */
    public abstract void sender(boolean server, Sender out);

    /** A frame that arrived: what the game thread runs to hand it, decoded, to the mod; null when nothing here takes its channel. */
    public abstract Runnable received(boolean server, String channel, byte[] body, ServerPlayer from);

    /** Fabric: every fabric.mod.json, its main entrypoints, then its client ones. */
    static final class Fabric extends ModLoader {
        @Override
        void load(Path gameDir, List<String> installed, boolean client) throws Exception {
            FabricLoader fabric = FabricLoader.getInstance();
            fabric.setGameDir(gameDir);
            fabric.addMod("minecraft", "1.21.11");
            for (String id : installed) fabric.addMod(id, OTHER_VERSION);
            List<ModInitializer> main = new ArrayList<>();
            List<ClientModInitializer> clients = new ArrayList<>();
            for (String text : Start.modFiles("fabric")) {
                JsonObject mod = JsonParser.parseString(text).getAsJsonObject();
                String id = mod.get("id").getAsString();
                fabric.addMod(id, mod.get("version").getAsString());
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null) continue;
                for (Map.Entry<String, JsonElement> e : entrypoints.entrySet()) {
                    if (e.getKey().equals("client") && !client) continue;
                    for (JsonElement value : e.getValue().getAsJsonArray()) {
                        String cls = value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString();
                        Object entrypoint = make(cls);
                        fabric.addEntrypoint(e.getKey(), id, entrypoint);
                        if (e.getKey().equals("main")) main.add((ModInitializer) entrypoint);
                        if (e.getKey().equals("client")) clients.add((ClientModInitializer) entrypoint);
                        LOG.info("fabric: {} entrypoint '{}': {}", id, e.getKey(), cls);
                    }
                }
            }
            for (ModInitializer m : main) m.onInitialize();
            for (ClientModInitializer c : clients) c.onInitializeClient();
            LOG.info("fabric: loaded {}", fabric.getAllMods().stream().map(m -> m.getMetadata().getId()).toList());
        }

        @Override public void serverStarted(MinecraftServer server) { ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server); }
        @Override public void serverStopping(MinecraftServer server) { ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server); }
        @Override public void serverTick(MinecraftServer server) { ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server); }
        @Override public void chunkUnload(ServerLevel level, LevelChunk chunk) { ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, chunk); }
        @Override public void playerLeft(ServerGamePacketListenerImpl handler, MinecraftServer server) { ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, server); }
        @Override public void clientTick(Minecraft mc) { ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc); }
        @Override public void clientJoin(Minecraft mc) { ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.getConnection(), null, mc); }
        @Override public void clientLeave(Minecraft mc) { ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc); }
        @Override public void screenInit(Minecraft mc, Screen screen) { ScreenEvents.AFTER_INIT.invoker().afterInit(mc, screen, screen.width, screen.height); }
        @Override public List<KeyMapping> keyMappings() { return KeyMappingHelper.mappings(); }
        @Override public boolean installed(String modId) { return FabricLoader.getInstance().isModLoaded(modId); }

        @Override
        public <T> List<Map.Entry<String, T>> entrypoints(String key, Class<T> type) {
            return FabricLoader.getInstance().getEntrypointContainers(key, type).stream()
                    .map(e -> Map.entry(e.getProvider().getMetadata().getId(), e.getEntrypoint())).toList();
        }

        @Override
        public Map<String, String> channels(boolean server) {
            Map<String, String> out = new TreeMap<>();
            for (CustomPacketPayload.Type<?> t : server ? ServerPlayNetworking.channels() : ClientPlayNetworking.channels()) out.put(t.id().toString(), "");
            return out;
        }

        @Override
        public void named(boolean server, Connection connection, Map<String, String> channels) {
            if (!server) ClientPlayNetworking.setServerChannels(channels.keySet().stream().map(id -> new CustomPacketPayload.Type<>(Identifier.parse(id))).toList());
        }

        @Override
        public void sender(boolean server, Sender out) {
            if (server) {
                ServerPlayNetworking.sender = out == null ? null : (p, payload) -> out.send(p, payload.type().id().toString(), Wire.encode(payload, PayloadTypeRegistry.clientboundPlay()));
            } else {
                ClientPlayNetworking.sender = out == null ? null : payload -> out.send(null, payload.type().id().toString(), Wire.encode(payload, PayloadTypeRegistry.serverboundPlay()));
                if (out == null) ClientPlayNetworking.setServerChannels(List.of());
            }
        }

        @Override
        public Runnable received(boolean server, String channel, byte[] body, ServerPlayer from) {
            CustomPacketPayload p = Wire.decode(channel, body, server ? PayloadTypeRegistry.serverboundPlay() : PayloadTypeRegistry.clientboundPlay());
            if (p == null) return null;
            if (server) {
                ServerPlayNetworking.Context context = new ServerPlayNetworking.Context(from);
                return () -> ServerPlayNetworking.receive(p, context);
            }
            ClientPlayNetworking.Context context = new ClientPlayNetworking.Context(Minecraft.getInstance());
            return () -> ClientPlayNetworking.receive(p, context);
        }
    }
}
