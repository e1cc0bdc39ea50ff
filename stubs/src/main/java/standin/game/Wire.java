// Part of the stand-in game: the connection between a client and a server, one design with two carriers.
package standin.game;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * One end of a connection. What crosses is a frame: a channel's id and its bytes. The game's own
 * messages use {@code minecraft:} channels; a mod's payload crosses on its type's id, encoded by the
 * codec its loader registered and held to that registration's size limit. Two carriers: {@link #pair}
 * in memory (the integrated server and its client) and {@link #tcp} over a socket (a dedicated server).
 */
public abstract class Wire {
    /** The largest frame a socket reads: past every size a loader grants, with room for the channel's id. */
    static final int MOST = (64 << 20) + 1024;

    /** What an end does with what arrives; called on the carrier's thread. */
    public interface Receiver {
        void frame(String channel, byte[] body) throws Exception;

        void closed(String reason);
    }

    private volatile Receiver receiver;
    private volatile boolean closed;
    /** Set once the connection is over for this end: closed here, or the receiver told it ended. */
    private final AtomicBoolean over = new AtomicBoolean();
    /** Per channel: frames and bytes, sent and received. */
    private final Map<String, long[]> sent = new TreeMap<>(), received = new TreeMap<>();

    /** Who hears what arrives; a socket starts reading once there is one. */
    public void receiver(Receiver r) {
        receiver = r;
        listening();
    }

    void listening() {}

    public boolean closed() {
        return closed;
    }

    /** Sends a frame; dropped once closed. */
    public void send(String channel, byte[] body) {
        if (closed) return;
        count(sent, channel, body.length);
        carry(channel, body);
    }

    abstract void carry(String channel, byte[] body);

    /** Ends the connection: the other end hears why. */
    public void close(String reason) {
        if (closed) return;
        closed = true;
        over.set(true);
        hangUp(reason);
    }

    abstract void hangUp(String reason);

    void arrived(String channel, byte[] body) {
        if (closed) return;
        count(received, channel, body.length);
        try {
            receiver.frame(channel, body);
        } catch (Exception e) {
            GameServer.LOG.warn("wire: a frame on {} could not be read", channel, e);
            String why = "a bad frame on " + channel + ": " + e.getMessage();
            ended(why);
            hangUp(why);
        }
    }

    /** The connection ended from the other side (or was refused here): the receiver hears why, once. */
    void ended(String reason) {
        closed = true;
        if (over.getAndSet(true)) return;
        Receiver r = receiver;
        if (r != null) r.closed(reason);
    }

    private static void count(Map<String, long[]> map, String channel, int bytes) {
        synchronized (map) {
            long[] c = map.computeIfAbsent(channel, k -> new long[2]);
            c[0]++;
            c[1] += bytes;
        }
    }

    /** What crossed, per channel, for the status line. */
    public String stats() {
        return "in " + stats(received) + "\nout " + stats(sent);
    }

    private static String stats(Map<String, long[]> map) {
        StringBuilder s = new StringBuilder();
        synchronized (map) {
            map.forEach((k, c) -> s.append(s.isEmpty() ? "" : ", ").append(k).append(' ').append(c[0])
                    .append(" (").append(c[1]).append(" bytes)"));
        }
        return s.isEmpty() ? "nothing" : s.toString();
    }

    // ===== payloads through their loader's codecs =====

    /** A payload's bytes through the codec its loader registered; refused past the registration's limit. */
    public static <T extends CustomPacketPayload> byte[] encode(T payload, StreamCodec<? super FriendlyByteBuf, T> codec, int maxSize) {
        ByteBuf buf = Unpooled.buffer();
        try {
            codec.encode(new FriendlyByteBuf(buf), payload);
            if (buf.readableBytes() > maxSize) {
                throw new IllegalArgumentException("Payload " + payload.type().id() + " may not be larger than "
                        + maxSize + " bytes, got " + buf.readableBytes());
            }
            byte[] body = new byte[buf.readableBytes()];
            buf.readBytes(body);
            return body;
        } finally {
            buf.release();
        }
    }

    /** A payload that arrived, decoded with the codec its loader registered for the channel. */
    public static <T> T decode(String channel, byte[] body, StreamCodec<? super FriendlyByteBuf, T> codec, int maxSize) {
        if (body.length > maxSize) throw new IllegalStateException("Payload " + channel + " larger than " + maxSize + " bytes");
        ByteBuf buf = Unpooled.wrappedBuffer(body);
        T p = codec.decode(new FriendlyByteBuf(buf));
        if (buf.readableBytes() > 0) throw new IllegalStateException("Payload " + channel + " left " + buf.readableBytes() + " bytes unread");
        return p;
    }

    /** Fabric's registries: a payload's bytes, and one that arrived (null for a channel not registered there). */
    public static <T extends CustomPacketPayload> byte[] encode(T payload, PayloadTypeRegistry registry) {
        @SuppressWarnings("unchecked")
        PayloadTypeRegistry.Entry<T> e = (PayloadTypeRegistry.Entry<T>) registry.get(payload.type());
        if (e == null) throw new IllegalArgumentException("payload type not registered: " + payload.type().id());
        return encode(payload, e.codec(), e.maxSize());
    }

    public static CustomPacketPayload decode(String channel, byte[] body, PayloadTypeRegistry registry) {
        Identifier id = Identifier.tryParse(channel);
        PayloadTypeRegistry.Entry<?> e = id == null ? null : registry.get(new CustomPacketPayload.Type<>(id));
        return e == null ? null : decode(channel, body, e.codec(), e.maxSize());
    }

    /** The channels one side receives, with their versions, as it names them to the other side when it connects. */
    public static byte[] channels(Map<String, String> channels) {
        FriendlyByteBuf b = buffer();
        b.writeVarInt(channels.size());
        channels.forEach((id, version) -> b.writeUtf(id).writeUtf(version));
        return bytes(b);
    }

    public static Map<String, String> channels(byte[] body) {
        FriendlyByteBuf b = read(body);
        Map<String, String> out = new TreeMap<>();
        for (int i = b.readVarInt(); i > 0; i--) out.put(b.readUtf(), b.readUtf());
        return out;
    }

    /** A fresh buffer for a game message, and its bytes once written. */
    public static FriendlyByteBuf buffer() {
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    public static byte[] bytes(FriendlyByteBuf b) {
        byte[] out = new byte[b.readableBytes()];
        b.readBytes(out);
        b.release();
        return out;
    }

    public static FriendlyByteBuf read(byte[] body) {
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(body));
    }

    // ===== carriers =====

    /** Two ends joined in memory: a frame sent on one arrives at the other, on the sender's thread. */
    public static Wire[] pair() {
        Memory a = new Memory(), b = new Memory();
        a.other = b;
        b.other = a;
        return new Wire[] {a, b};
    }

    private static final class Memory extends Wire {
        Memory other;

        @Override
        void carry(String channel, byte[] body) {
            other.arrived(channel, body);
        }

        @Override
        void hangUp(String reason) {
            other.ended(reason);
        }
    }

    /** An end over a connected socket: a writer thread sends what is queued, a reader thread hands on what comes. */
    public static Wire tcp(Socket socket, String name) throws IOException {
        return new Tcp(socket, name);
    }

    private static final class Tcp extends Wire {
        private static final String BYE = "minecraft:disconnect";
        private final Socket socket;
        private final DataOutputStream out;
        private final DataInputStream in;
        private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
        private final String name;
        private final AtomicBoolean reading = new AtomicBoolean();

        Tcp(Socket socket, String name) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 1 << 16));
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 1 << 16));
            this.name = name;
            daemon(this::write, name + " writer");
        }

        @Override
        void listening() {
            if (!reading.getAndSet(true)) daemon(this::read, name + " reader");
        }

        private static void daemon(Runnable r, String name) {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            t.start();
        }

        @Override
        void carry(String channel, byte[] body) {
            queue.add(new Object[] {channel, body});
        }

        @Override
        void hangUp(String reason) {
            queue.add(new Object[] {BYE, reason.getBytes(StandardCharsets.UTF_8)});
        }

        private void write() {
            try {
                while (true) {
                    Object[] f = queue.take();
                    out.writeUTF((String) f[0]);
                    byte[] body = (byte[]) f[1];
                    out.writeInt(body.length);
                    out.write(body);
                    if (queue.isEmpty()) out.flush();
                    if (BYE.equals(f[0])) break;
                }
            } catch (IOException | InterruptedException e) {
                // the other end went away: the reader tells
            } finally {
                try {
                    socket.shutdownOutput();
                } catch (IOException ignored) {
                }
            }
        }

        private void read() {
            String why = "the connection ended";
            try {
                while (true) {
                    String channel = in.readUTF();
                    int n = in.readInt();
                    if (n < 0 || n > MOST) throw new IOException("a frame of " + n + " bytes on " + channel);
                    byte[] body = new byte[n];
                    in.readFully(body);
                    if (channel.equals(BYE)) {
                        why = new String(body, StandardCharsets.UTF_8);
                        break;
                    }
                    arrived(channel, body);
                }
            } catch (EOFException e) {
                // closed
            } catch (IOException e) {
                why = closed() ? why : "the connection failed: " + e.getMessage();
            }
            ended(why);
            hangUp(why);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
