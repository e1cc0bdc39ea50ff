package net.caffeinemc.mods.sodium.client.render.chunk;

/** Stand-in for Sodium: only what this mod calls, written from its callers. */
public class RenderSection {
    /** set when the section's meshes first arrive, so they fade in */
    public boolean fadePending;

    /** whether to fade in; the fade is used up by asking */
    public boolean consumeFade() {
        boolean fade = this.fadePending;
        this.fadePending = false;
        return fade;
    }
}
