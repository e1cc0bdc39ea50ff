package net.minecraft.nbt.visitors;

import java.io.DataInput;
import java.io.IOException;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagType;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class CollectFields {
    private final List<FieldSelector> wanted;
    private CompoundTag result;

    public CollectFields(FieldSelector... wanted) {
        this.wanted = List.of(wanted);
    }

    /** Streams a named root compound, keeping only the top-level fields selected by name and type. */
    public void visitRoot(DataInput in) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound");
        in.readUTF();
        CompoundTag kept = new CompoundTag();
        byte type;
        while ((type = in.readByte()) != Tag.TAG_END) {
            String name = in.readUTF();
            Tag tag = TagType.getType(type).load(in, 1);
            if (wants(type, name)) kept.put(name, tag);
        }
        result = kept;
    }

    private boolean wants(byte type, String name) {
        for (FieldSelector f : wanted) {
            if (f.type().id() == type && f.name().equals(name)) return true;
        }
        return false;
    }

    /** The kept fields, or null when nothing was visited. */
    public Tag getResult() {
        return result;
    }
}
