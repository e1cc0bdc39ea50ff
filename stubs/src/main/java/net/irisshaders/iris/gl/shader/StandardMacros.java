package net.irisshaders.iris.gl.shader;

import java.util.LinkedHashMap;
import java.util.Map;

import net.irisshaders.iris.platform.IrisPlatformHelpers;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class StandardMacros {
    /** the defines every pack program is compiled with, name to value */
    public static Map<String, String> createStandardEnvironmentDefines() {
        Map<String, String> defines = new LinkedHashMap<>();
        if (IrisPlatformHelpers.getInstance().isModLoaded("distanthorizons"))
            defines.put("DISTANT_HORIZONS", "");
        return defines;
    }
}
