package net.minecraft.client.input;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public record MouseButtonEvent(double x, double y, int button) {
}
