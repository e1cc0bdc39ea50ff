// Part of the stand-in game: Iris's shader packs, when Iris is installed: the `shaders on|off` command, what Iris
// does in the level renderer's frame, and what `status` tells of it.
package standin.game;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Locale;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.compat.dh.DHCompat;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.uniforms.CapturedRenderingState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryUtil;

/** {@code shaders on} turns the built-in test pack on, {@code shaders off} turns shaders off; each reloads. */
public final class Shaders {
    private static boolean installed;
    /** What the last frame asked of Iris's far-terrain compat, and the far depth textures it was given. */
    private static String asked;
    private static int depth, depthNoWater;

    private Shaders() {}

    static void register(Client client) {
        installed = ModLoader.get().installed("iris");
        if (installed) client.console.add("shaders", a -> switch (a.length > 0 ? a[0] : "") {
            case "on" -> turn("test");
            case "off" -> turn(null);
            default -> "shaders on|off";
        });
    }

    private static String turn(String pack) throws IOException {
        Iris.currentPack = pack;
        Iris.reload();
        return pack == null ? "shaders off" : "shader pack " + pack + " on";
    }

    /** The frame begins: Iris checks its far-terrain compat, makes the pipeline when it has none, and captures the
     *  world's matrices; then asks the compat what the frame's far terrain is. */
    public static void beginFrame(Matrix4fc projection, Matrix4fc modelView) {
        if (!installed || Iris.currentPack == null) return;
        boolean frame = DHCompat.checkFrame();
        IrisRenderingPipeline p = Iris.pipeline();
        p.drawn.clear();
        CapturedRenderingState.INSTANCE.setGbufferModelView(modelView);
        CapturedRenderingState.INSTANCE.setGbufferProjection(projection);
        boolean on = DHCompat.hasRenderingEnabled();
        Matrix4f far = DHCompat.getProjection();
        asked = String.format(Locale.ROOT, "far terrain %s, this frame %s, planes %.0f to %.0f, render distance %d, projection %s, pack incompatible %s",
                on, frame, DHCompat.getNearPlane(), DHCompat.getFarPlane(), DHCompat.getRenderDistance(),
                on ? String.format(Locale.ROOT, "%.0f to %.0f", far.perspectiveNear(), far.perspectiveFar()) : "none",
                DHCompat.lastPackIncompatible());
    }

    /** The translucent pass begins; then the later passes ask for the far depth. */
    public static void translucents() {
        IrisRenderingPipeline p = installed ? Iris.pipeline : null;
        if (p == null) return;
        p.beginTranslucents();
        depth = p.getDHCompat().getDepthTex();
        depthNoWater = p.getDHCompat().getDepthTexNoTranslucent();
    }

    static String status() {
        if (!installed) return "";
        IrisRenderingPipeline p = Iris.pipeline;
        if (Iris.currentPack == null || p == null) return "\nshaders off";
        StringBuilder s = new StringBuilder("\nshader pack ").append(Iris.currentPack).append(", defines ").append(Iris.defines.keySet())
                .append("\nIris asked: ").append(asked)
                .append("\nfar depth: ").append(drawn(depth)).append("; without water: ").append(drawn(depthNoWater))
                .append("\nthrough the pack last frame:");
        p.drawn.forEach((program, d) -> s.append(' ').append(program).append(' ').append(d[0]).append(" triangles ").append(d[1]).append(" samples;"));
        return s.toString();
    }

    /** A depth texture and how much of it holds something nearer than the far clear. */
    private static String drawn(int texture) {
        if (texture == 0) return "none";
        int w = GL45C.glGetTextureLevelParameteri(texture, 0, GL11C.GL_TEXTURE_WIDTH), h = GL45C.glGetTextureLevelParameteri(texture, 0, GL11C.GL_TEXTURE_HEIGHT);
        FloatBuffer b = MemoryUtil.memAllocFloat(w * h);
        try {
            GL45C.glGetTextureImage(texture, 0, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, b);
            int n = 0;
            for (int i = 0; i < w * h; i++) if (b.get(i) < 1f) n++;
            return String.format(Locale.ROOT, "texture %d, %.0f%% drawn", texture, 100.0 * n / (w * h));
        } finally {
            MemoryUtil.memFree(b);
        }
    }
}
