package net.irisshaders.iris;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class Iris {
}
