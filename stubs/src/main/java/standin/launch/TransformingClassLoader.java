// Part of the stand-in game's launcher (a stand-in for what the mod loaders do).
package standin.launch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first loader over the JVM's class path for the game's and mods' classes, each defined from
 * the bytes Mixin's transformer returns; everything else (JDK, Mixin, libraries, this launcher) comes
 * from the parent as usual.
 */
public final class TransformingClassLoader extends URLClassLoader {
    /** Package prefixes of the classes loaded here through Mixin. */
    public static final List<String> TRANSFORMED = List.of(
            "net.minecraft.", "com.mojang.",
            "net.fabricmc.fabric.", "net.fabricmc.api.", "net.fabricmc.loader.api.",
            "net.neoforged.neoforge.", "net.neoforged.fml.", "net.neoforged.neoforgespi.", "net.minecraftforge.",
            "net.caffeinemc.", "net.irisshaders.", "net.cyrivio.", "standin.game.",
            // Classes Mixin generates itself (e.g. @ModifyArgs' Args subclasses): no bytes on the class path.
            "org.spongepowered.asm.synthetic.");

    static {
        registerAsParallelCapable();
    }

    volatile IMixinTransformer transformer;
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();
    /** Class path entries holding a mod file: their classes are a mod's, loaded here whatever their package. */
    private final Set<String> modRoots = new HashSet<>();

    TransformingClassLoader(URL[] urls, ClassLoader parent) throws IOException {
        super("standin-game", urls, parent);
        for (String file : List.of("fabric.mod.json", "META-INF/mods.toml", "META-INF/neoforge.mods.toml"))
            for (URL u : Collections.list(findResources(file))) modRoots.add(root(u, file));
    }

    public static boolean transforms(String className) {
        for (String prefix : TRANSFORMED) if (className.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!transforms(name) && !inMod(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = transformAndDefine(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private Class<?> transformAndDefine(String name) throws ClassNotFoundException {
        IMixinTransformer t = transformer;
        if (t == null) throw new IllegalStateException("game class " + name + " requested before Mixin was ready");
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        byte[] bytes = null;
        if (url != null) {
            try (InputStream in = url.openStream()) {
                bytes = in.readAllBytes();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        bytes = t.transformClassBytes(name, name, bytes); // null in: Mixin generates the class or returns null
        if (bytes == null) throw new ClassNotFoundException(name);
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            try {
                definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
            } catch (IllegalArgumentException raced) {
                // defined meanwhile by another thread
            }
        }
        return defineClass(name, bytes, 0, bytes.length, url == null ? null : domain(url, path));
    }

    private boolean inMod(String name) {
        if (name.startsWith("java.")) return false;
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        return url != null && modRoots.contains(root(url, path));
    }

    /** The class path entry that a resource was found in. */
    private static String root(URL url, String path) {
        String s = url.toString();
        return s.startsWith("jar:") ? s.substring(4, s.lastIndexOf("!/")) : s.substring(0, s.length() - path.length());
    }

    private ProtectionDomain domain(URL url, String path) {
        return domains.computeIfAbsent(root(url, path), r -> {
            try {
                return new ProtectionDomain(new CodeSource(URI.create(r).toURL(), (CodeSigner[]) null), null, this, null);
            } catch (IOException | IllegalArgumentException e) {
                return null;
            }
        });
    }

    /** The JVM's class path, with the Class-Path of manifest-only jars (as Surefire uses) spelled out. */
    static URL[] classPath() throws IOException {
        Set<URL> urls = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path p = Path.of(entry).toAbsolutePath();
            URI uri = p.toUri();
            urls.add(uri.toURL());
            if (!Files.isRegularFile(p)) continue;
            try (JarFile jar = new JarFile(p.toFile())) {
                Manifest m = jar.getManifest();
                String cp = m == null ? null : m.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
                if (cp != null) for (String rel : cp.trim().split("\\s+")) urls.add(uri.resolve(rel).toURL());
            }
        }
        return urls.toArray(URL[]::new);
    }
}
