package net.irisshaders.iris;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.irisshaders.iris.gl.shader.StandardMacros;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for Iris: only what this mod calls, written from its callers. A pack is a folder
 *  {@code shaderpacks/NAME/shaders/} on the class path: a program's {@code .vsh} and {@code .fsh}, and
 *  {@code shaders.properties} where {@code program.NAME.enabled=DEFINE} keeps a program out unless DEFINE is set. */
public class Iris {
    private static final Logger LOG = LoggerFactory.getLogger("iris");
    /** the programs the stand-in reads from a pack */
    private static final List<String> PROGRAMS = List.of("dh_terrain", "dh_water");

    /** the shader pack in use, or null with shaders off */
    public static String currentPack;
    /** the pipeline built from the pack; null until made, and again after a reload */
    public static IrisRenderingPipeline pipeline;
    /** the defines the pipeline was built with */
    public static Map<String, String> defines = Map.of();
    // the pack's files as the last reload read them, by name
    private static final Map<String, String> files = new HashMap<>();

    /** Drops the current pipeline and reads the pack again; the next frame builds a new pipeline from it. */
    public static void reload() throws IOException {
        if (pipeline != null) {
            pipeline.destroy();
            pipeline = null;
        }
        files.clear();
        if (currentPack == null)
            return;
        for (String program : PROGRAMS)
            for (String ext : List.of(".vsh", ".fsh"))
                read(program + ext);
        if (!read("shaders.properties") && files.isEmpty())
            throw new IOException("no shader pack " + currentPack);
    }

    private static boolean read(String name) throws IOException {
        try (InputStream in = Iris.class.getClassLoader().getResourceAsStream("shaderpacks/" + currentPack + "/shaders/" + name)) {
            if (in != null)
                files.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return in != null;
        }
    }

    /** The pipeline for this frame: built from the pack with the standard defines when there is none. */
    public static IrisRenderingPipeline pipeline() {
        if (pipeline != null || currentPack == null)
            return pipeline;
        defines = StandardMacros.createStandardEnvironmentDefines();
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(files.getOrDefault("shaders.properties", "")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ProgramSource terrain = program("dh_terrain", properties), water = program("dh_water", properties);
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        pipeline = new IrisRenderingPipeline(terrain, water, false, main.width, main.height);
        String programs = Stream.of(terrain, water).filter(Objects::nonNull).map(ProgramSource::getName).collect(Collectors.joining(", "));
        LOG.info("iris: shader pack {} built, defines {}; far-terrain programs: {}", currentPack, defines.keySet(),
                programs.isEmpty() ? "none" : programs);
        return pipeline;
    }

    private static ProgramSource program(String name, Properties properties) {
        String when = properties.getProperty("program." + name + ".enabled");
        String vertex = files.get(name + ".vsh"), fragment = files.get(name + ".fsh");
        if (vertex == null || fragment == null || when != null && !defines.containsKey(when.trim()))
            return null;
        return new ProgramSource(name, defined(vertex), defined(fragment));
    }

    /** the source with a #define for each standard define after its #version line */
    private static String defined(String source) {
        StringBuilder d = new StringBuilder();
        defines.forEach((k, v) -> d.append("#define ").append(k).append(' ').append(v).append('\n'));
        int line = source.startsWith("#version") ? source.indexOf('\n') + 1 : 0;
        return source.substring(0, line) + d + source.substring(line);
    }
}
