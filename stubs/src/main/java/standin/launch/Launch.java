// Part of the stand-in game's launcher (a stand-in for what the mod loaders do).
package standin.launch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Starts the game the way Fabric's Knot or (Neo)Forge's launcher does: bootstraps the real Mixin,
 * adds the mods' mixin configs, moves Mixin to its DEFAULT phase, then runs the game's main class
 * inside a {@link TransformingClassLoader} so that every game and mod class passes through Mixin.
 */
public final class Launch {
    private static volatile TransformingClassLoader loader;
    private static volatile String side;

    private Launch() {}

    /** {@code java standin.launch.Launch CLIENT|SERVER a.mixins.json[,b.mixins.json] main.Class [args...]} */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Launch CLIENT|SERVER config.json[,config.json...] main.Class [args...]");
            System.exit(2);
        }
        List<String> configs = args[1].isEmpty() ? List.of() : List.of(args[1].split(","));
        run(args[0], configs, args[2], Arrays.copyOfRange(args, 3, args.length));
    }

    /** Launches {@code mainClass}'s static main(String[]) with Mixin applied; once per JVM. */
    public static synchronized void run(String side, List<String> mixinConfigs, String mainClass, String[] args)
            throws Exception {
        if (loader != null) throw new IllegalStateException("the game was already launched in this JVM");
        String s = side.toUpperCase(Locale.ROOT);
        if (!s.equals("CLIENT") && !s.equals("SERVER")) throw new IllegalArgumentException("side must be CLIENT or SERVER: " + side);
        Launch.side = s;
        TransformingClassLoader l = new TransformingClassLoader(TransformingClassLoader.classPath(), Launch.class.getClassLoader());
        loader = l;

        // Name the service outright: ServiceLoader order follows the class path, and the LaunchWrapper
        // service that the Mixin jar registers breaks ServiceLoader's iteration when it comes first.
        if (System.getProperty("mixin.service") == null) System.setProperty("mixin.service", StandinMixinService.class.getName());
        if (System.getProperty("mixin.bootstrapService") == null) System.setProperty("mixin.bootstrapService", StandinMixinBootstrap.class.getName());
        MixinBootstrap.init();
        for (String config : mixinConfigs) Mixins.addConfiguration(config);
        // What Fabric's FabricLauncherBase.finishMixinBootstrapping does: gotoPhase is package-private.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        l.transformer = StandinMixinService.createTransformer();

        Thread.currentThread().setContextClassLoader(l);
        Method main = Class.forName(mainClass, true, l).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception ex) throw ex;
            if (cause instanceof Error err) throw err;
            throw e;
        }
    }

    /** The loader of the game's and mods' classes (also the game thread's context class loader); null before launch. */
    public static ClassLoader loader() {
        return loader;
    }

    /** CLIENT or SERVER; null before launch. */
    public static String side() {
        return side;
    }

    static TransformingClassLoader transformingLoader() {
        TransformingClassLoader l = loader;
        if (l == null) throw new IllegalStateException("standin.launch.Launch.run has not been called");
        return l;
    }
}
