package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class CompoundTag implements Tag {
    public static final TagType<CompoundTag> TYPE = new TagType<>(TAG_COMPOUND, "Compound", (in, depth) -> {
        CompoundTag c = new CompoundTag();
        byte type;
        while ((type = in.readByte()) != TAG_END) {
            String name = in.readUTF();
            c.put(name, TagType.getType(type).load(in, depth + 1));
        }
        return c;
    });

    /**
     * Insertion order is kept, so entries are written in the order they were put; the game's
     * compound keeps them in a hash map, whose order can differ.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public TagType<CompoundTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    /** The entries, read-only. */
    public Map<String, Tag> entries() {
        return Collections.unmodifiableMap(tags);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag tag) {
        if (tag == null) throw new IllegalArgumentException("Null tag for " + key);
        return tags.put(key, tag);
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public ListTag getListOrEmpty(String key) {
        return tags.get(key) instanceof ListTag l ? l : new ListTag();
    }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof StringTag s ? s.value() : fallback;
    }

    public long getLongOr(String key, long fallback) {
        return tags.get(key) instanceof NumericTag n ? n.box().longValue() : fallback;
    }

    public byte getByteOr(String key, byte fallback) {
        return tags.get(key) instanceof NumericTag n ? n.box().byteValue() : fallback;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && tags.equals(c.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints the Java map form here, not the SNBT text the game prints.
        return tags.toString();
    }
}
