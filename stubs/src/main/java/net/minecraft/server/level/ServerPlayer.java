package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class ServerPlayer extends Player {
    private final NameAndId nameAndId;
    /** The player's play connection; set when the player joins. */
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(NameAndId nameAndId) {
        this.nameAndId = nameAndId;
    }

    public UUID getUUID() {
        return nameAndId.id();
    }

    public Component getName() {
        return Component.literal(nameAndId.name());
    }

    public NameAndId nameAndId() {
        return nameAndId;
    }
}
