package net.minecraft.server.players;

import java.util.UUID;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record NameAndId(UUID id, String name) {
}
