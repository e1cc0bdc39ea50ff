package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Large payloads split into parts and rejoined, and the parts that are dropped. */
class FarPartsTest {
    private final List<FarPayloads.Tile> routed = new ArrayList<>();

    @BeforeEach
    void handler() {
        FarPayloads.onClient(FarPayloads.Tile.TYPE, routed::add);
    }

    @Test
    void largePayloadIsSplitAndRejoined() {
        byte[] data = new byte[2 * FarParts.PIECE + 500];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        List<CustomPacketPayload> parts = FarParts.split(new FarPayloads.Tile(7, data));

        assertEquals(3, parts.size());
        // Delivered out of order, each through the part's codec as the channel carries it.
        for (int i : new int[] {2, 0, 1}) {
            assertTrue(routed.isEmpty(), "nothing is routed before every part is in");
            FarParts.received(wire((FarParts.Part) parts.get(i)));
        }
        assertEquals(1, routed.size());
        assertEquals(7, routed.get(0).id());
        assertArrayEquals(data, routed.get(0).data());

        // Small payloads and kinds that are not large go out unchanged.
        FarPayloads.Tile small = new FarPayloads.Tile(8, new byte[1000]);
        assertSame(small, FarParts.split(small).get(0));
        FarPayloads.Welcome welcome = new FarPayloads.Welcome(true);
        assertEquals(List.of(welcome), FarParts.split(welcome));
    }

    @Test
    void oddCountsAndIndexesAreDropped() {
        byte[] tile = encode(new FarPayloads.Tile(9, new byte[] {1, 2, 3}));
        FarParts.received(part(1, 0, 0, tile));
        FarParts.received(part(2, 0, 4097, tile));
        FarParts.received(part(3, -1, 1, tile));
        FarParts.received(part(4, 1, 1, tile));
        // A count that disagrees with the first part's drops the whole set.
        FarParts.received(part(5, 0, 2, new byte[0]));
        FarParts.received(part(5, 1, 3, tile));
        FarParts.received(part(5, 1, 2, tile));
        // Parts still coming when the client leaves are forgotten.
        FarParts.received(part(6, 0, 2, new byte[0]));
        FarParts.clear();
        FarParts.received(part(6, 1, 2, tile));
        assertTrue(routed.isEmpty());

        FarParts.received(part(7, 0, 1, tile));
        assertEquals(1, routed.size(), "a whole one-part payload still gets through");
        assertArrayEquals(new byte[] {1, 2, 3}, routed.get(0).data());
    }

    @Test
    void eachSetIsKeptApartUntilWhole() {
        // Two large payloads whose parts cross interleaved rejoin each on its own.
        byte[] one = new byte[FarParts.PIECE + 1], two = new byte[FarParts.PIECE + 2];
        one[0] = 1;
        two[0] = 2;
        List<CustomPacketPayload> a = FarParts.split(new FarPayloads.Tile(1, one)), b = FarParts.split(new FarPayloads.Tile(2, two));
        for (int i = 0; i < 2; i++) {
            FarParts.received((FarParts.Part) a.get(i));
            FarParts.received((FarParts.Part) b.get(i));
        }
        assertEquals(2, routed.size());
        assertArrayEquals(one, routed.get(0).data());
        assertArrayEquals(two, routed.get(1).data());

        // A repeated index replaces the piece it had.
        byte[] tile = encode(new FarPayloads.Tile(9, new byte[] {1, 2, 3}));
        FarParts.received(part(10, 0, 2, new byte[] {9, 9}));
        FarParts.received(part(10, 0, 2, Arrays.copyOf(tile, 2)));
        FarParts.received(part(10, 1, 2, Arrays.copyOfRange(tile, 2, tile.length)));
        assertArrayEquals(new byte[] {1, 2, 3}, routed.get(2).data());

        // A whole set of a kind the client does not take is dropped, and leaves its number free.
        FarParts.received(new FarParts.Part(11, 0, 1, FarPayloads.Hi.TYPE.id(), tile));
        FarParts.received(part(11, 0, 2, Arrays.copyOf(tile, 2)));
        FarParts.received(part(11, 1, 2, Arrays.copyOfRange(tile, 2, tile.length)));
        assertEquals(4, routed.size());

        // A part longer than a piece and its headers does not decode.
        assertThrows(IllegalStateException.class, () -> wire(part(12, 0, 1, new byte[FarParts.PIECE + 65])));
    }

    private static FarParts.Part part(int id, int index, int count, byte[] data) {
        return new FarParts.Part(id, index, count, FarPayloads.Tile.TYPE.id(), data);
    }

    private static FarParts.Part wire(FarParts.Part part) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        FarParts.Part.CODEC.encode(buf, part);
        return FarParts.Part.CODEC.decode(buf);
    }

    private static byte[] encode(FarPayloads.Tile tile) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        FarPayloads.Tile.CODEC.encode(buf, tile);
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }
}
