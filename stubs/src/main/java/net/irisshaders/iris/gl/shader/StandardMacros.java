package net.irisshaders.iris.gl.shader;

import java.util.LinkedHashMap;
import java.util.Map;

import net.irisshaders.iris.platform.IrisPlatformHelpers;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class StandardMacros {
    /** the defines every pack program is compiled with, name to value: one for each other mod a pack may care about
     *  that is loaded */
    public static Map<String, String> createStandardEnvironmentDefines() {
        Map<String, String> defines = new LinkedHashMap<>();
        if (IrisPlatformHelpers.getInstance().isModLoaded("distanthorizons"))
            defines.put("DISTANT_HORIZONS", "");
        if (IrisPlatformHelpers.getInstance().isModLoaded("voxy"))
            defines.put("VOXY", "");
        if (IrisPlatformHelpers.getInstance().isModLoaded("sodium"))
            defines.put("SODIUM", "");
        return defines;
    }
}
