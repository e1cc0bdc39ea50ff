package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    public static final TagType<ListTag> TYPE = new TagType<>(TAG_LIST, "List", (in, depth) -> {
        // With the End type and a length above zero, this builds that many End tags; the game
        // rejects such a list as missing its type.
        TagType<?> type = TagType.getType(in.readByte());
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative list length " + n);
        ListTag list = new ListTag();
        for (int i = 0; i < n; i++) list.add(type.load(in, depth + 1));
        return list;
    });

    // All elements share one type, as the binary layout stores it once.
    private final List<Tag> list = new ArrayList<>();

    @Override
    public TagType<ListTag> getType() {
        return TYPE;
    }

    /** The elements' type id, or TAG_END when empty. */
    public byte elementType() {
        return list.isEmpty() ? TAG_END : list.get(0).getId();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int i, Tag tag) {
        check(tag, list.size() == 1);
        return list.set(i, tag);
    }

    @Override
    public void add(int i, Tag tag) {
        check(tag, list.isEmpty());
        list.add(i, tag);
    }

    @Override
    public Tag remove(int i) {
        return list.remove(i);
    }

    private void check(Tag tag, boolean alone) {
        if (!alone && tag.getId() != elementType()) {
            throw new IllegalArgumentException("Trying to add tag of type " + tag.getId() + " to list of " + elementType());
        }
    }

    public Optional<CompoundTag> getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }
}
