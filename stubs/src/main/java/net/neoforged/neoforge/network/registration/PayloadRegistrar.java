/*
 * Appends each play payload's registration, with this registrar's version and optional flag, to
 * the list it shares with its copies and its event; the same type twice in one direction throws,
 * while once per direction passes.
 */
package net.neoforged.neoforge.network.registration;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
public final class PayloadRegistrar {
    /** One registered play payload; toServer tells its direction. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toServer, String version, boolean optional) {}

    private final String version;
    private final boolean optional;
    private final List<Registration<?>> out;

    /** out collects what this registrar (and its copies) register. */
    public PayloadRegistrar(String version, boolean optional, List<Registration<?>> out) {
        this.version = version;
        this.optional = optional;
        this.out = out;
    }

    /** A copy whose channels a peer may lack and still connect. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true, out);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, true, version, optional));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, false, version, optional));
    }

    private PayloadRegistrar add(Registration<?> r) {
        synchronized (out) {
            for (Registration<?> o : out) {
                if (o.type().equals(r.type()) && o.toServer() == r.toServer()) {
                    throw new IllegalArgumentException("payload type registered twice: " + r.type());
                }
            }
            out.add(r);
        }
        return this;
    }
}
