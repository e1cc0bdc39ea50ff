// Part of the stand-in game: the client's side of its connection to a server (integrated or dedicated).
package standin.game;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The client's end: the loader's sends go out through the codecs it registered, payloads that arrive
 * are decoded with them and handed to the mods on the game thread, and the channels the server named
 * at login answer the loader's presence checks ({@code canSend}, {@code hasChannel}, {@code isRemotePresent});
 * the client names its own once the server listens. On a dedicated server the level is
 * the client's own, filled with the chunks the server sends; the player's moves go back to it.
 */
final class ServerLink {
    final Wire wire;
    final ClientPacketListener listener = new ClientPacketListener();
    private final Client client;
    private final CompletableFuture<Void> login = new CompletableFuture<>();
    /** The client's level on a dedicated server; null in singleplayer. */
    volatile ClientLevel level;
    private double x, y, z;
    private int view;

    private ServerLink(Client client, Wire wire) {
        this.client = client;
        this.wire = wire;
        ModLoader.get().sender(false, (to, channel, body) -> wire.send(channel, body));
        wire.receiver(new Wire.Receiver() {
            @Override
            public void frame(String channel, byte[] body) {
                arrived(channel, body);
            }

            @Override
            public void closed(String reason) {
                client.mc.execute(() -> client.disconnected(ServerLink.this, reason));
            }
        });
    }

    /** Singleplayer: the integrated server's end in memory. */
    static ServerLink integrated(Client client, Serving serving, GameServer.Seat seat) {
        Wire[] ends = Wire.pair();
        ServerLink link = new ServerLink(client, ends[0]);
        serving.attach(seat, ends[1], false);
        link.announce();
        return link;
    }

    /** A dedicated server: logs in over TCP and waits for its answer; the level is made from it. */
    static ServerLink connect(Client client, String host, int port, String name, int view) throws Exception {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 10_000);
        ServerLink link = new ServerLink(client, Wire.tcp(socket, "Connection"));
        FriendlyByteBuf b = Wire.buffer();
        b.writeUtf(name).writeVarInt(view);
        link.wire.send("minecraft:login", Wire.bytes(b));
        try {
            link.login.get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            link.wire.close("no answer");
            throw new IOException("the server did not answer the login: " + e.getMessage());
        }
        link.announce();
        return link;
    }

    /** The login's answer: where the player stands, and the level, made before the chunks that follow arrive. */
    private void login(FriendlyByteBuf a) {
        a.readUtf();
        x = a.source().readDouble();
        y = a.source().readDouble();
        z = a.source().readDouble();
        Registry<Biome> biomes = new Registry<>(Registries.BIOME);
        Biomes.bootstrap(biomes);
        RegistryAccess access = new RegistryAccess(BuiltInRegistries.BLOCK, BuiltInRegistries.FLUID, biomes, new Registry<>(Registries.STRUCTURE));
        level = new ClientLevel(Level.OVERWORLD, access, a.readInt(), a.readVarInt(), a.readVarInt());
        login.complete(null);
    }

    double[] spawn() {
        return new double[] {x, y, z};
    }

    /** Names the server the channels the client receives, once the server is listening for them. */
    private void announce() {
        wire.send("minecraft:register", Wire.channels(ModLoader.get().channels(false)));
    }

    private void arrived(String channel, byte[] body) {
        switch (channel) {
            case "minecraft:register" -> {
                Map<String, String> named = Wire.channels(body);
                for (String id : named.keySet()) listener.addChannel(new CustomPacketPayload.Type<>(Identifier.parse(id)));
                ModLoader.get().named(false, listener.getConnection(), named);
            }
            case "minecraft:login" -> login(Wire.read(body));
            case "minecraft:chunk" -> {
                ClientLevel l = level;
                LevelChunk c = Serving.chunk(l, body);
                client.mc.execute(() -> {
                    if (client.mc.level == l) l.getChunkSource().replace(c.getPos().x(), c.getPos().z(), c);
                });
            }
            case "minecraft:block" -> {
                FriendlyByteBuf b = Wire.read(body);
                BlockPos pos = new BlockPos(b.readInt(), b.readInt(), b.readInt());
                var state = Block.stateById(b.readVarInt());
                ClientLevel l = level;
                client.mc.execute(() -> {
                    LevelChunk c = l.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4);
                    if (c != null && state != null) c.setBlockState(pos, state);
                });
            }
            default -> {
                Runnable handle = ModLoader.get().received(false, channel, body, null);
                if (handle == null) return; // nothing here registered that channel
                client.mc.execute(() -> {
                    try {
                        handle.run();
                    } catch (RuntimeException e) {
                        GameServer.LOG.error("game: handling {} failed", channel, e);
                    }
                });
            }
        }
    }

    /** Each tick on a dedicated server: the player's position and view go to the server when they change. */
    void moved(double px, double py, double pz, int rd) {
        if (level == null || (px == x && py == y && pz == z && rd == view)) return;
        x = px;
        y = py;
        z = pz;
        view = rd;
        FriendlyByteBuf b = Wire.buffer();
        b.source().writeDouble(px).writeDouble(py).writeDouble(pz);
        b.writeVarInt(rd);
        wire.send("minecraft:move", Wire.bytes(b));
    }

    /** Leaving: the connection ends, and what the server named is forgotten. */
    void close(String reason) {
        wire.close(reason);
        ModLoader.get().sender(false, null);
    }
}
