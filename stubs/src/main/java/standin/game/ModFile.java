// Part of the stand-in game: one mod file as the FML loaders (Forge, NeoForge) read it: its toml and its classes.
package standin.game;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import standin.launch.Start;

/**
 * A mod file: the tables of its toml ({@code [[mods]]} by mod id, {@code [modproperties.ID]}), and
 * its classes, scanned with ASM as FML does, with the mod ids of those marked {@code @Mod}.
 */
final class ModFile {
    /** Each [[mods]] table, in order: modId, version, displayName... */
    final List<Map<String, String>> mods = new ArrayList<>();
    /** The [modproperties.ID] tables by mod id. */
    final Map<String, Map<String, String>> properties = new LinkedHashMap<>();
    /** Every class, by internal name. */
    final List<String> classes = new ArrayList<>();
    /** The class marked @Mod(id), by id. */
    final Map<String, String> entries = new LinkedHashMap<>();

    private static final Pattern LINE = Pattern.compile("^\\s*(?:\\[\\[(\\S+)]]|\\[(\\S+)]|\"?([\\w:.-]+)\"?\\s*=\\s*\"([^\"]*)\")");

    /** Every mod file of the loader (mods.toml or neoforge.mods.toml) on the class path; mod: the @Mod annotation's descriptor. */
    static List<ModFile> all(String loader, String mod) throws Exception {
        List<ModFile> out = new ArrayList<>();
        for (URL url : Start.modFileUrls(loader)) out.add(new ModFile(url, mod));
        return out;
    }

    private ModFile(URL url, String mod) throws Exception {
        Map<String, String> table = new LinkedHashMap<>();
        for (String line : Start.text(url).split("\n")) {
            Matcher m = LINE.matcher(line);
            if (!m.find()) continue;
            if (m.group(1) != null) {
                table = new LinkedHashMap<>();
                if (m.group(1).equals("mods")) mods.add(table);
            } else if (m.group(2) != null) {
                table = new LinkedHashMap<>();
                if (m.group(2).startsWith("modproperties.")) properties.put(m.group(2).substring(14), table);
            } else {
                table.put(m.group(3), m.group(4));
            }
        }
        URI uri = url.toURI();
        if (uri.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException open) {
                // opened for another file of the jar
            }
        }
        Path root = Path.of(uri).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) scan(Files.readAllBytes(f), mod);
        }
    }

    private void scan(byte[] bytes, String mod) throws IOException {
        ClassReader r = new ClassReader(bytes);
        String name = r.getClassName();
        classes.add(name);
        r.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                return !descriptor.equals(mod) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String key, Object value) {
                        if (key.equals("value")) entries.put((String) value, name.replace('/', '.'));
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /** The entrypoints other mods look up in these files' mod properties ({@code "key" = "class"}), made, with their mod ids. */
    static <T> List<Map.Entry<String, T>> entrypoints(List<ModFile> files, String key, Class<T> type) {
        List<Map.Entry<String, T>> out = new ArrayList<>();
        for (ModFile f : files)
            for (Map.Entry<String, Map<String, String>> p : f.properties.entrySet()) {
                String cls = p.getValue().get(key);
                try {
                    if (cls != null) out.add(Map.entry(p.getKey(), type.cast(ModLoader.make(cls))));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(p.getKey() + "'s " + key + " " + cls + " could not be made", e);
                }
            }
        return out;
    }
}
