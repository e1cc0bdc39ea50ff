package net.minecraft.world.attribute;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public final class EnvironmentAttributes {
    /** Degrees the sun has turned through the day; the moon's likewise. */
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("sun_angle", 0f);
    public static final EnvironmentAttribute<Float> MOON_ANGLE = new EnvironmentAttribute<>("moon_angle", 180f);

    private EnvironmentAttributes() {}
}
