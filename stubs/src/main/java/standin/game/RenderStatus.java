// Part of the stand-in game: what the status command tells of the frame's drawing.
package standin.game;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.renderer.LevelRenderer;

/** The far plane and fog of the last frame, its passes and draws by pipeline, and the uploads by buffer so far. */
final class RenderStatus {
    private RenderStatus() {}

    static String describe(LevelRenderer r) {
        CommandEncoder e = RenderSystem.getDevice().createCommandEncoder();
        StringBuilder s = new StringBuilder();
        if (r.fog != null) s.append(String.format(Locale.ROOT, "far plane %.0f, fog %.0f to %.0f (environmental %.0f to %.0f)",
                r.depthFar, r.fog.renderDistanceStart, r.fog.renderDistanceEnd, r.fog.environmentalStart, r.fog.environmentalEnd));
        s.append("\nlast frame: ").append(e.framePasses).append(" passes");
        e.drawn.forEach((pipeline, d) -> s.append(", ").append(pipeline).append(' ').append(d[0]).append(" draws ").append(d[1]).append(" indices"));
        // Buffers of one kind (numbered rings, pages, ring slots) are summed under one name.
        Map<String, long[]> kinds = new TreeMap<>();
        e.uploads.forEach((label, u) -> {
            long[] k = kinds.computeIfAbsent(label.replaceAll(" #?\\d+", ""), x -> new long[2]);
            k[0] += u[0];
            k[1] += u[1];
        });
        s.append("\nuploaded:");
        kinds.forEach((label, u) -> s.append(String.format(Locale.ROOT, "\n  %s: %d writes, %.1f MB", label, u[0], u[1] / 1e6)));
        return s.toString();
    }
}
