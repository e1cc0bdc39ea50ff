package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldPath) {
        super(worldPath);
    }
}
