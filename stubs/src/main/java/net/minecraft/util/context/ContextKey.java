package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) {
        this.name = name;
    }

    public Identifier name() {
        return name;
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}
