package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class LocalPlayer extends Player {
    /** What the player may do and is doing. */
    public static final class Abilities {
        public boolean flying, mayfly;

        public Abilities copy() {
            Abilities a = new Abilities();
            a.flying = flying;
            a.mayfly = mayfly;
            return a;
        }
    }

    public final ClientPacketListener connection;
    private final Abilities abilities = new Abilities();
    private double x, y, z;
    private float xRot, yRot;
    /** The yaw at the last tick, which frames interpolate from. */
    public float yRotO;
    private Component overlayMessage;

    public LocalPlayer(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public BlockPos blockPosition() {
        return new BlockPos(getBlockX(), getBlockY(), getBlockZ());
    }

    /** Pitch in degrees, held to straight up or down. */
    public void setXRot(float xRot) { this.xRot = Math.clamp(xRot, -90f, 90f); }

    public float getXRot() { return xRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getYRot() { return yRot; }

    public Abilities getAbilities() { return abilities; }

    /** Tells the server the abilities changed. */
    public void onUpdateAbilities() {
        connection.outgoing.add(abilities.copy());
    }

    /** Shows text above the hotbar. */
    public void sendOverlayMessage(Component message) {
        overlayMessage = message;
    }

    public Component overlayMessage() { return overlayMessage; }
}
