package net.minecraft.world.level.levelgen;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class Beardifier {
    /** Where a sampler context holds the structures' contribution to density. */
    public static final ContextKey<Beardifier> CONTEXT_KEY = new ContextKey<>(Identifier.withDefaultNamespace("beardifier"));
    /** No structures: adds nothing. */
    public static final Beardifier EMPTY = new Beardifier();

    private Beardifier() {}
}
