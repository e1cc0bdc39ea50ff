package net.minecraft.client;

import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class Camera {
    private Vec3 position;
    private float xRot, yRot;
    /** The projection the frame is drawn with; set by the game renderer. */
    public final Matrix4f projection = new Matrix4f();
    private EnvironmentAttributeProbe attributeProbe;

    /** Places the camera for a frame: yaw and pitch in degrees, as the player's. */
    public void setup(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 position() { return position; }

    public float yRot() { return yRot; }

    public float xRot() { return xRot; }

    /** Projection times the view rotation (no translation: positions are taken camera-relative). */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        return dest.set(projection)
                .rotateX((float) Math.toRadians(xRot))
                .rotateY((float) Math.toRadians(yRot + 180f));
    }

    /** The environment (sun, moon, fog...) as seen from the camera. */
    public EnvironmentAttributeProbe attributeProbe() { return attributeProbe; }

    public void setAttributeProbe(EnvironmentAttributeProbe probe) { this.attributeProbe = probe; }
}
