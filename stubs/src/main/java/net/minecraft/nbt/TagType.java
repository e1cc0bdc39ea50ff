package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class TagType<T extends Tag> {
    /** Reads one payload; depth counts the enclosing lists and compounds. */
    public interface Reader<T> {
        T load(DataInput in, int depth) throws IOException;
    }

    static final int MAX_DEPTH = 512;

    private final byte id;
    private final String name;
    private final Reader<T> reader;

    public TagType(byte id, String name, Reader<T> reader) {
        this.id = id;
        this.name = name;
        this.reader = reader;
    }

    public byte id() {
        return id;
    }

    public String getName() {
        return name;
    }

    public T load(DataInput in, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT nested deeper than " + MAX_DEPTH);
        return reader.load(in, depth);
    }

    /**
     * An unknown id throws at once here; the game hands back an invalid type that throws only when
     * a payload is loaded with it.
     */
    public static TagType<?> getType(int id) throws IOException {
        return switch (id) {
            case Tag.TAG_END -> EndTag.TYPE;
            case Tag.TAG_BYTE -> ByteTag.TYPE;
            case Tag.TAG_SHORT -> ShortTag.TYPE;
            case Tag.TAG_INT -> IntTag.TYPE;
            case Tag.TAG_LONG -> LongTag.TYPE;
            case Tag.TAG_FLOAT -> FloatTag.TYPE;
            case Tag.TAG_DOUBLE -> DoubleTag.TYPE;
            case Tag.TAG_BYTE_ARRAY -> ByteArrayTag.TYPE;
            case Tag.TAG_STRING -> StringTag.TYPE;
            case Tag.TAG_LIST -> ListTag.TYPE;
            case Tag.TAG_COMPOUND -> CompoundTag.TYPE;
            case Tag.TAG_INT_ARRAY -> IntArrayTag.TYPE;
            case Tag.TAG_LONG_ARRAY -> LongArrayTag.TYPE;
            default -> throw new IOException("Unknown NBT tag type " + id);
        };
    }

    @Override
    public String toString() {
        return "TAG_" + name;
    }
}
