// Part of the stand-in game's launcher (a stand-in for what the mod loaders do).
package standin.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a player runs: {@code Start client|server [--loader fabric|forge|neoforge] [--gameDir DIR]
 * [--mods sodium,iris,...] [--without MODID,...] [--port N]} ({@code --without}: those of the class
 * path's mods are left out, as if not installed). Finds the mixin configs that the chosen loader's mod files
 * name on the class path, then launches the stand-in game's client or dedicated server through
 * {@link Launch}, with the same arguments.
 */
public final class Start {
    private Start() {}

    /** The ids of the mods left out of this run. */
    private static List<String> without = List.of();

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !(args[0].equals("client") || args[0].equals("server"))) {
            System.err.println("usage: Start client|server [--loader fabric|forge|neoforge] [--gameDir DIR] [--mods a,b] [--without a,b] [--port N]");
            System.exit(2);
        }
        // The game's and the mods' log go to standard output with the console's answers.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showShortLogName", "true");
        String loader = option(args, "--loader", "fabric");
        without = List.of(option(args, "--without", "").split(","));
        boolean client = args[0].equals("client");
        Launch.run(client ? "CLIENT" : "SERVER", mixinConfigs(loader),
                client ? "standin.game.Client" : "standin.game.DedicatedServer", args);
    }

    /** The value after {@code name} in the arguments, or the fallback. */
    public static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return fallback;
    }

    /** The mod file each loader reads. */
    public static String modFile(String loader) {
        return switch (loader) {
            case "fabric" -> "fabric.mod.json";
            case "neoforge" -> "META-INF/neoforge.mods.toml";
            case "forge" -> "META-INF/mods.toml";
            default -> throw new IllegalArgumentException("unknown loader: " + loader);
        };
    }

    private static final Pattern MOD_ID = Pattern.compile("\"?(?:id|modId)\"?\\s*[:=]\\s*\"([^\"]+)\"");

    /** Every mod file of the loader's kind on the class path, as text; those of the mods left out are skipped. */
    public static List<String> modFiles(String loader) throws IOException {
        List<String> out = new ArrayList<>();
        for (URL url : modFileUrls(loader)) out.add(text(url));
        return out;
    }

    /** Where each of those mod files is. */
    public static List<URL> modFileUrls(String loader) throws IOException {
        List<URL> out = new ArrayList<>();
        for (URL url : Collections.list(Start.class.getClassLoader().getResources(modFile(loader)))) {
            Matcher id = MOD_ID.matcher(text(url));
            if (!(id.find() && without.contains(id.group(1)))) out.add(url);
        }
        return out;
    }

    public static String text(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static final Pattern TOML_CONFIG = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");

    static List<String> mixinConfigs(String loader) throws IOException {
        List<String> configs = new ArrayList<>();
        for (String text : modFiles(loader)) {
            if (loader.equals("fabric")) {
                JsonElement mixins = JsonParser.parseString(text).getAsJsonObject().get("mixins");
                if (mixins == null) continue;
                for (JsonElement m : mixins.getAsJsonArray())
                    configs.add(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString());
            } else {
                // [[mixins]] tables: config = "name.mixins.json"
                Matcher m = TOML_CONFIG.matcher(text);
                while (m.find()) configs.add(m.group(1));
            }
        }
        return configs;
    }
}
