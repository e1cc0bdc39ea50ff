package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance",
            OptionInstance.noTooltip(), Options::number, new OptionInstance.IntRange(2, 32), 12, v -> {});
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov",
            OptionInstance.noTooltip(), Options::number, new OptionInstance.IntRange(30, 110), 70, v -> {});
    /** Seconds a newly drawn chunk section takes to fade in; 0 is none. */
    private final OptionInstance<Double> chunkSectionFadeInTime = new OptionInstance<>("options.chunkFade",
            OptionInstance.noTooltip(), Options::number, v -> v >= 0 && v <= 1, 0.75, v -> {});
    /** The server's view distance, or 0 when it has set none. */
    public int serverRenderDistance;

    private static Component number(Component caption, Number value) {
        return Component.literal(caption.getString() + ": " + value);
    }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    public OptionInstance<Integer> fov() { return fov; }

    public OptionInstance<Double> chunkSectionFadeInTime() { return chunkSectionFadeInTime; }

    /** The render distance, capped by the server's. */
    public int getEffectiveRenderDistance() {
        return serverRenderDistance > 0 ? Math.min(serverRenderDistance, renderDistance.get()) : renderDistance.get();
    }
}
