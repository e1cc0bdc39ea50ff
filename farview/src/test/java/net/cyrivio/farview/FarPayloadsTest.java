/*
 * Sends one sample of each payload kind through the codec its Kind carries, encoding into a fresh
 * buffer and decoding straight back. The kinds come from FarPayloads.toServer and toClient
 * together, and each finds its sample by type. A decode must leave no byte unread and must give a
 * record that prints the same, arrays included. A separate case writes only a tile's head with an
 * oversized length and expects the codec to throw.
 */
package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Array;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.Test;

/** Every payload through the codec it is registered with: back as it went, every byte read; a tile past the ceiling refused. */
class FarPayloadsTest {
    private static final UUID WORLD = UUID.randomUUID();
    /**
     * Keyed by type so each listed kind finds its sample. The values include negatives, a long
     * past 32 bits and an empty list, so a field written narrower or unsigned would not come back
     * equal.
     */
    private static final Map<CustomPacketPayload.Type<?>, CustomPacketPayload> SAMPLES = Map.of(
            FarPayloads.Hi.TYPE, new FarPayloads.Hi(1),
            FarPayloads.Join.TYPE, new FarPayloads.Join(WORLD, 300, 12, -7L),
            FarPayloads.Ask.TYPE, new FarPayloads.Ask(9, (byte) 1, -30_000_000, 2048, 64, 16, 1.5e9f),
            FarPayloads.AskEdits.TYPE, new FarPayloads.AskEdits(new long[] {1L << 40, -3}),
            FarPayloads.Hello.TYPE, new FarPayloads.Hello(1, WORLD, "the game's own noise"),
            FarPayloads.Welcome.TYPE, new FarPayloads.Welcome(true),
            FarPayloads.Palette.TYPE, new FarPayloads.Palette(4, List.of("minecraft:stone", "minecraft:dirt"), 0, List.of()),
            FarPayloads.Tile.TYPE, new FarPayloads.Tile(3, new byte[] {1, 0, -1}),
            FarPayloads.EditIndex.TYPE, new FarPayloads.EditIndex(new long[] {5, -6}, new int[] {-1, 300}),
            FarPayloads.Edit.TYPE, new FarPayloads.Edit(-9L, -123456, new byte[] {7}));

    @Test
    void everyKindComesBackThroughItsCodec() {
        List<FarPayloads.Kind<?>> kinds = new ArrayList<>(FarPayloads.toServer());
        kinds.addAll(FarPayloads.toClient());
        // Equal counts mean there is no sample without a kind to test it.
        assertEquals(SAMPLES.size(), kinds.size());
        for (FarPayloads.Kind<?> k : kinds) {
            CustomPacketPayload sent = SAMPLES.get(k.type());
            FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
            encode(k.codec(), b, sent);
            CustomPacketPayload back = k.codec().decode(b);
            // A decoder that reads less than its encoder wrote leaves bytes here.
            assertEquals(0, b.readableBytes(), k.type() + " read every byte");
            // Compared as text because a record's equals compares array components by reference,
            // so two separately decoded arrays would never be equal.
            assertEquals(show(sent), show(back), k.type().toString());
        }
    }

    @Test
    void aTileLongerThanTheCeilingIsRefused() {
        FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
        // Only a head: a first varint of 1, then a length one past FarPayloads.LARGE, with no
        // bytes after it.
        b.writeVarInt(1).writeVarInt(FarPayloads.LARGE + 1);
        assertThrows(RuntimeException.class, () -> FarPayloads.Tile.CODEC.decode(b));
    }

    /**
     * The wildcard on a Kind's codec keeps it from taking a plain CustomPacketPayload, and the
     * unchecked cast binds T so the sample can be passed in.
     */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void encode(StreamCodec<FriendlyByteBuf, T> codec, FriendlyByteBuf b, CustomPacketPayload p) {
        codec.encode(b, (T) p);
    }

    /**
     * Prints each record component as name=value, turning an array into a list of its items so the
     * text shows contents rather than identity. A failed reflective call becomes an AssertionError
     * and fails the test.
     */
    private static String show(Object record) {
        StringBuilder s = new StringBuilder();
        try {
            for (RecordComponent c : record.getClass().getRecordComponents()) {
                Object v = c.getAccessor().invoke(record);
                if (v != null && v.getClass().isArray()) {
                    List<Object> items = new ArrayList<>();
                    for (int i = 0; i < Array.getLength(v); i++) items.add(Array.get(v, i));
                    v = items;
                }
                s.append(c.getName()).append('=').append(v).append(' ');
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return s.toString();
    }
}
