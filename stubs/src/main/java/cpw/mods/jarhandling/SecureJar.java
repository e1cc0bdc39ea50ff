package cpw.mods.jarhandling;

/** Stand-in for Forge: only what this mod calls, written from its callers. */
// A mod jar as the loader opened it.
public interface SecureJar {
    /** The jar's module name. */
    String name();
}
