package net.minecraft.client.renderer.fog;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class FogData {
    public float environmentalStart;
    public float environmentalEnd;
    public float renderDistanceStart;
    public float renderDistanceEnd;
}
