package net.irisshaders.iris.shaderpack.programs;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class ProgramSource {
}
