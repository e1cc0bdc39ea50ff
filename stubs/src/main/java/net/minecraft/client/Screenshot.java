package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class Screenshot {
    private Screenshot() {}

    /** A shot asked for: the game reads the target back and saves it under gameDirectory/screenshots. */
    public record Request(File gameDirectory, String name, RenderTarget target, int downscale,
                          Consumer<Component> done) {}

    /** Shots waiting for the game to take them, oldest first. */
    public static final Queue<Request> PENDING = new ConcurrentLinkedQueue<>();

    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale,
                            Consumer<Component> done) {
        PENDING.add(new Request(gameDirectory, name, target, downscale, done));
    }
}
