package net.irisshaders.iris.shaderpack.programs;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class ProgramSource {
    private final String name;
    public final String vertexSource;
    public final String fragmentSource;

    public ProgramSource(String name, String vertexSource, String fragmentSource) {
        this.name = name;
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    public String getName() {
        return this.name;
    }
}
