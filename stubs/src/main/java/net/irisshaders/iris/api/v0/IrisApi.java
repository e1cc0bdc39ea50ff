package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    /** whether the pack draws with depth reversed (near 1, far 0) */
    public boolean reverseZ;

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return Iris.currentPack != null;
    }

    public boolean isReverseZDuringShaders() {
        return this.reverseZ && isShaderPackInUse();
    }
}
