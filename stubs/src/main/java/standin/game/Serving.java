// Part of the stand-in game: the server's side of its players' connections (integrated or dedicated).
package standin.game;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Each player's connection: at login the server names the payload channels it receives, and hears the
 * player's; payloads from the player are decoded with the codecs the loader registered and handed to the
 * mods on the server thread; the loader's sends go out through its codecs. A remote player (over TCP)
 * is also sent the chunks within its view, nearest first, and the blocks that change in them; its
 * position comes in as it moves. A closed connection is the player leaving.
 */
final class Serving {
    /** Chunks sent to one remote player in one tick. */
    private static final int CHUNKS_A_TICK = 24;

    private final GameServer game;
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private ServerSocket listener;

    private static final class Player {
        final GameServer.Seat seat;
        final Wire wire;
        final boolean remote;
        /** The chunks this remote player was sent and still holds; server thread only. */
        final Set<Long> sent = new HashSet<>();

        Player(GameServer.Seat seat, Wire wire, boolean remote) {
            this.seat = seat;
            this.wire = wire;
            this.remote = remote;
        }
    }

    Serving(GameServer game) {
        this.game = game;
        ModLoader.get().sender(true, this::send);
        game.addTicker(this::sendChunks);
        game.blockChanged.add(this::blockChanged);
    }

    private void send(ServerPlayer to, String channel, byte[] body) {
        Player p = players.get(to.getUUID());
        // To a player who has gone, as on a closed connection, nothing is sent.
        if (p != null) p.wire.send(channel, body);
    }

    /** A player's connection is made: the channels the server receives go to it, then what arrives is handled. */
    void attach(GameServer.Seat seat, Wire wire, boolean remote) {
        Player p = new Player(seat, wire, remote);
        wire.send("minecraft:register", Wire.channels(ModLoader.get().channels(true)));
        if (remote) {
            // The login's answer: the player's id, where it stands, and the level's heights.
            Level o = game.overworld;
            FriendlyByteBuf a = Wire.buffer();
            a.writeUtf(seat.player.getUUID().toString());
            a.source().writeDouble(seat.x).writeDouble(seat.y).writeDouble(seat.z);
            a.writeInt(o.getMinY()).writeVarInt(o.getHeight()).writeVarInt(o.getSeaLevel());
            wire.send("minecraft:login", Wire.bytes(a));
        }
        wire.receiver(new Wire.Receiver() {
            @Override
            public void frame(String channel, byte[] body) {
                if (channel.equals("minecraft:move")) {
                    FriendlyByteBuf m = Wire.read(body);
                    seat.x = m.source().readDouble();
                    seat.y = m.source().readDouble();
                    seat.z = m.source().readDouble();
                    seat.view = m.readVarInt();
                    return;
                }
                if (channel.equals("minecraft:register")) {
                    ModLoader.get().named(true, seat.handler.connection, Wire.channels(body));
                    return;
                }
                Runnable handle = ModLoader.get().received(true, channel, body, seat.player);
                if (handle == null) return; // a channel nobody here registered
                game.server.execute(() -> {
                    try {
                        handle.run();
                    } catch (RuntimeException e) {
                        GameServer.LOG.error("server: handling {} from {} failed", channel, seat.player.getName().getString(), e);
                    }
                });
            }

            @Override
            public void closed(String reason) {
                if (players.remove(seat.player.getUUID(), p)) {
                    GameServer.LOG.info("server: {} disconnected: {}", seat.player.getName().getString(), reason);
                    game.leave(seat);
                }
            }
        });
        players.put(seat.player.getUUID(), p);
    }

    // ===== a dedicated server's listener =====

    /** Listens on the loopback address's port; each connection logs in with a name and its view. */
    void listen(int port) throws IOException {
        listener = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
        GameServer.LOG.info("server: listening on {}:{}", listener.getInetAddress().getHostAddress(), listener.getLocalPort());
        Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket s = listener.accept();
                    Wire wire = Wire.tcp(s, "Connection " + s.getPort());
                    wire.receiver(new Wire.Receiver() {
                        @Override
                        public void frame(String channel, byte[] body) {
                            if (!channel.equals("minecraft:login")) throw new IllegalStateException("not logged in");
                            FriendlyByteBuf b = Wire.read(body);
                            login(wire, b.readUtf(), b.readVarInt());
                        }

                        @Override
                        public void closed(String reason) {}
                    });
                } catch (IOException e) {
                    if (!listener.isClosed()) GameServer.LOG.warn("server: a connection failed", e);
                }
            }
        }, "Server listener");
        t.setDaemon(true);
        t.start();
    }

    private void login(Wire wire, String name, int view) {
        attach(game.join(name, view), wire, true);
    }

    /** Every connection ends, and the listener with them. */
    void close(String reason) {
        try {
            if (listener != null) listener.close();
        } catch (IOException ignored) {
        }
        for (Player p : players.values()) {
            p.wire.close(reason);
            if (players.remove(p.seat.player.getUUID(), p)) game.leave(p.seat);
        }
    }

    /** The names and ids of who is connected. */
    String list() {
        StringBuilder s = new StringBuilder();
        for (Player p : players.values()) {
            s.append(s.isEmpty() ? "" : ", ").append(p.seat.player.getName().getString()).append(" (")
                    .append(p.seat.player.getUUID()).append(p.remote ? ", remote" : "").append(')');
        }
        return players.size() + " connected" + (s.isEmpty() ? "" : ": " + s);
    }

    // ===== chunks to remote players (server thread) =====

    private void sendChunks() {
        for (Player p : players.values()) {
            if (!p.remote || p.wire.closed()) continue;
            GameServer.Seat s = p.seat;
            int cx = Math.floorDiv((int) Math.floor(s.x), 16), cz = Math.floorDiv((int) Math.floor(s.z), 16), view = s.view;
            p.sent.removeIf(k -> Math.max(Math.abs(ChunkPos.getX(k) - cx), Math.abs(ChunkPos.getZ(k) - cz)) > view);
            int budget = CHUNKS_A_TICK;
            for (int r = 0; r <= view && budget > 0; r++) {
                for (int dz = -r; dz <= r && budget > 0; dz++) for (int dx = -r; dx <= r && budget > 0; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    long k = ChunkPos.pack(cx + dx, cz + dz);
                    LevelChunk c = p.sent.contains(k) ? null : game.chunks.get(k);
                    if (c == null) continue;
                    p.wire.send("minecraft:chunk", chunk(c));
                    p.sent.add(k);
                    budget--;
                }
            }
        }
    }

    private void blockChanged(BlockPos pos, BlockState state) {
        long k = ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
        for (Player p : players.values()) {
            if (!p.remote || !p.sent.contains(k)) continue;
            FriendlyByteBuf b = Wire.buffer();
            b.writeInt(pos.getX()).writeInt(pos.getY()).writeInt(pos.getZ()).writeVarInt(Block.getId(state));
            p.wire.send("minecraft:block", Wire.bytes(b));
        }
    }

    /** A chunk for the wire: its position, then each section bottom first as a palette of state ids and an index per block (none when one state fills it). */
    static byte[] chunk(LevelChunk c) {
        FriendlyByteBuf b = Wire.buffer();
        b.writeInt(c.getPos().x()).writeInt(c.getPos().z());
        LevelChunkSection[] sections = c.getSections();
        b.writeVarInt(sections.length);
        int[] index = new int[PalettedContainer.SIZE];
        for (LevelChunkSection s : sections) {
            if (s.hasOnlyAir()) {
                b.writeVarInt(0);
                continue;
            }
            List<Integer> palette = new ArrayList<>();
            Map<Integer, Integer> at = new HashMap<>();
            PalettedContainer<BlockState> states = s.getStates();
            for (int i = 0; i < PalettedContainer.SIZE; i++) {
                int id = Block.getId(states.get(i));
                index[i] = at.computeIfAbsent(id, k -> {
                    palette.add(k);
                    return palette.size() - 1;
                });
            }
            b.writeVarInt(palette.size());
            for (int id : palette) b.writeVarInt(id);
            if (palette.size() > 1) for (int i : index) b.writeVarInt(i);
        }
        return Wire.bytes(b);
    }

    /** The client's copy of a chunk sent by {@link #chunk}. */
    static LevelChunk chunk(Level level, byte[] body) {
        FriendlyByteBuf b = Wire.read(body);
        LevelChunk c = new LevelChunk(level, new ChunkPos(b.readInt(), b.readInt()));
        LevelChunkSection[] sections = c.getSections();
        int n = b.readVarInt();
        if (n != sections.length) throw new IllegalStateException("a chunk of " + n + " sections, the level has " + sections.length);
        for (LevelChunkSection s : sections) {
            BlockState[] palette = new BlockState[b.readVarInt()];
            for (int i = 0; i < palette.length; i++) palette[i] = Block.stateById(b.readVarInt());
            for (int i = 0; palette.length > 0 && i < PalettedContainer.SIZE; i++) {
                BlockState state = palette[palette.length == 1 ? 0 : b.readVarInt()];
                if (state != null && !state.isAir()) s.setBlockState(i & 15, i >> 8, (i >> 4) & 15, state);
            }
        }
        return c;
    }
}
