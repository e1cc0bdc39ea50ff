package net.irisshaders.iris.gl.program;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class ProgramImages {
}
