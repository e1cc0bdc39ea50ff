package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createString(String value) {
        return new StringTag(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createNumeric(Number n) {
        // Picks the tag by boxed type; the game's createNumeric always makes a double tag.
        return switch (n) {
            case Byte b -> new ByteTag(b);
            case Short s -> new ShortTag(s);
            case Integer i -> new IntTag(i);
            case Long l -> new LongTag(l);
            case Float f -> new FloatTag(f);
            default -> new DoubleTag(n.doubleValue());
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        // Always a list tag here; the game's ops make a byte, int or long array tag when every
        // element is of that one type.
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return switch (input) {
            case ListTag l -> DataResult.success(l.stream());
            case ByteArrayTag a -> DataResult.success(java.util.stream.IntStream.range(0, a.value().length).mapToObj(i -> new ByteTag(a.value()[i])));
            case IntArrayTag a -> DataResult.success(Arrays.stream(a.value()).mapToObj(IntTag::new));
            case LongArrayTag a -> DataResult.success(Arrays.stream(a.value()).mapToObj(LongTag::new));
            default -> DataResult.error(() -> "Not a list: " + input);
        };
    }

    @Override
    public Tag createLongList(LongStream values) {
        return new LongArrayTag(values.toArray());
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        if (input instanceof LongArrayTag a) return DataResult.success(Arrays.stream(a.value()));
        return getStream(input).flatMap(s -> {
            java.util.List<Tag> l = s.toList();
            return l.stream().allMatch(t -> t instanceof NumericTag)
                    ? DataResult.success(l.stream().mapToLong(t -> ((NumericTag) t).box().longValue()))
                    : DataResult.error(() -> "Not a list of numbers: " + input);
        });
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag c = new CompoundTag();
        values.forEach(c::put);
        return c;
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        return input instanceof CompoundTag c ? DataResult.success(c.entries()) : DataResult.error(() -> "Not a map: " + input);
    }
}
