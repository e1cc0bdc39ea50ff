package net.irisshaders.iris.uniforms.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.irisshaders.iris.compat.dh.IrisLodRenderProgram;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class CustomUniforms {
    /** the pack's own uniforms, each setting its value on the program given */
    public final List<Consumer<IrisLodRenderProgram>> pushers = new ArrayList<>();

    public void push(IrisLodRenderProgram program) {
        for (Consumer<IrisLodRenderProgram> p : this.pushers)
            p.accept(program);
    }
}
