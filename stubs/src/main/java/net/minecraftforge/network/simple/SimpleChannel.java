package net.minecraftforge.network.simple;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
// Messages by index and class; a packet is the index as a VarInt, then the message's own bytes.
public class SimpleChannel {
    /** Largest packet to a client, in bytes: a FarParts piece (1,000,000 bytes) with its headers fits, a large tile does not. */
    public static final int MAX_TO_CLIENT = 1 << 20;
    /** Largest packet to the server, in bytes. */
    public static final int MAX_TO_SERVER = 32767;

    /** One registered message type. */
    public record Message<M>(Class<M> type, int index, BiConsumer<M, FriendlyByteBuf> encoder,
                             Function<FriendlyByteBuf, M> decoder,
                             BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final Identifier name;
    private final String version;
    private final Predicate<String> clientAccepts;
    private final Predicate<String> serverAccepts;
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();
    /** Connections whose other side has this channel. */
    private final Set<Connection> present = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Set by the game: carries one packet of this channel to its target. */
    public volatile BiConsumer<PacketDistributor.PacketTarget, byte[]> sender;

    public SimpleChannel(Identifier name, String version, Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
    }

    public Identifier name() {
        return name;
    }

    public String version() {
        return version;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index) {
        return new MessageBuilder<>(type, index);
    }

    public final class MessageBuilder<M> {
        private final Class<M> type;
        private final int index;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        private MessageBuilder(Class<M> type, int index) {
            this.type = type;
            this.index = index;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the game's main thread: the game calls receive there. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = handler;
            return this;
        }

        public void add() {
            Message<M> m = new Message<>(type, index, encoder, decoder, handler);
            byIndex.put(index, m);
            byType.put(type, m);
        }
    }

    /**
     * The game calls this at login with the version the other side has for this channel (null: none);
     * false means the connection is refused.
     */
    public boolean handshake(Connection connection, String remoteVersion, boolean remoteIsServer) {
        Predicate<String> accepts = remoteIsServer ? clientAccepts : serverAccepts;
        if (!accepts.test(remoteVersion == null ? NetworkRegistry.ABSENT : remoteVersion)) return false;
        if (remoteVersion != null) present.add(connection);
        return true;
    }

    public boolean isRemotePresent(Connection connection) {
        return present.contains(connection);
    }

    public void sendToServer(Object message) {
        send(PacketDistributor.SERVER.noArg(), message);
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        byte[] packet = encode(message);
        int most = target.direction() == NetworkDirection.PLAY_TO_SERVER ? MAX_TO_SERVER : MAX_TO_CLIENT;
        if (packet.length > most) {
            throw new IllegalArgumentException("Packet on " + name + " may not be larger than " + most + " bytes, got " + packet.length);
        }
        var s = sender;
        if (s == null) throw new IllegalStateException("No connection to send " + name + " on");
        s.accept(target, packet);
    }

    private <M> byte[] encode(M message) {
        @SuppressWarnings("unchecked")
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.writeVarInt(m.index());
            m.encoder().accept(message, buf);
            byte[] out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            return out;
        } finally {
            buf.release();
        }
    }

    /** The game calls this on its main thread with a packet of this channel that arrived. */
    public void receive(byte[] packet, NetworkEvent.Context context) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(packet));
        int index = buf.readVarInt();
        Message<?> m = byIndex.get(index);
        if (m == null) throw new IllegalArgumentException("Unknown message index " + index + " on " + name);
        handle(m, buf, context);
    }

    private <M> void handle(Message<M> m, FriendlyByteBuf buf, NetworkEvent.Context context) {
        M message = m.decoder().apply(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Message " + m.index() + " on " + name + " left " + buf.readableBytes() + " bytes unread");
        }
        m.handler().accept(message, () -> context);
    }
}
