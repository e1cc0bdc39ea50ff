package net.irisshaders.iris.gl.program;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class ProgramUniforms {
    /** one entry per uniforms of the program, each setting its current value */
    public final List<Runnable> updaters = new ArrayList<>();

    public void update() {
        for (Runnable r : this.updaters)
            r.run();
    }
}
