package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
// One player's play connection on the server; Fabric's connection events hand it out.
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final Connection connection = new Connection();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }
}
