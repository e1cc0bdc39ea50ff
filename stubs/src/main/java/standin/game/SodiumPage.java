// Part of the stand-in game: the stand-in Sodium's options pages, hosted for the mods' entrypoints.
package standin.game;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.structure.BooleanOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.EnumOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.IntegerOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ModOptionsBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * After the mods load, asks each {@code sodium:config_api_user} entrypoint for its options, as Sodium
 * does; {@code open sodium} prints the pages with each option's value and whether it is enabled, {@code
 * set OPTION VALUE} writes a value through the option's binding, calls its storage handler, and asks
 * the enabled providers that depend on it again.
 */
final class SodiumPage {
    private final List<ModOptionsBuilder> mods = new ArrayList<>();
    private final List<OptionBuilder<?, ?>> options = new ArrayList<>();
    private final Set<OptionBuilder<?, ?>> enabled = new LinkedHashSet<>();

    /** The state the enabled providers read: each option's value through its binding. */
    private final ConfigState state = new ConfigState() {
        @Override
        public boolean readBooleanOption(Identifier id) {
            return (Boolean) option(id).load.get();
        }

        @Override
        public <E extends Enum<E>> E readEnumOption(Identifier id, Class<E> type) {
            return type.cast(option(id).load.get());
        }
    };

    /** Only with Sodium installed: registers the pages and the console commands. */
    static void register(Console console) {
        if (!ModLoader.get().installed("sodium")) return;
        SodiumPage page = new SodiumPage();
        for (Map.Entry<String, ConfigEntryPoint> e : ModLoader.get().entrypoints("sodium:config_api_user", ConfigEntryPoint.class)) {
            ConfigBuilder b = new ConfigBuilder(e.getKey());
            e.getValue().registerConfigLate(b);
            page.mods.addAll(b.registered);
        }
        for (ModOptionsBuilder m : page.mods)
            for (OptionPageBuilder p : m.pages)
                for (OptionGroupBuilder g : p.groups) page.options.addAll(g.options);
        for (OptionBuilder<?, ?> o : page.options) page.check(o);
        ModLoader.LOG.info("sodium: options pages of {}", page.mods.stream().map(m -> m.modId).toList());
        Console.Command before = console.get("open");
        console.add("open", a -> a.length > 0 && a[0].equals("sodium") ? page.show()
                : before != null ? before.run(a) : "no such screen: " + String.join(" ", a));
        console.add("set", page::set);
    }

    private OptionBuilder<?, ?> option(Identifier id) {
        for (OptionBuilder<?, ?> o : options) if (o.id.equals(id)) return o;
        throw new IllegalArgumentException("no option " + id);
    }

    private void check(OptionBuilder<?, ?> o) {
        if (o.enabledProvider == null || o.enabledProvider.test(state)) enabled.add(o);
        else enabled.remove(o);
    }

    String show() {
        StringBuilder s = new StringBuilder("Sodium options");
        for (ModOptionsBuilder m : mods) {
            s.append("\n").append(m.name).append(" (").append(m.modId).append(")");
            for (OptionPageBuilder p : m.pages) {
                s.append("\n page ").append(text(p.name));
                for (OptionGroupBuilder g : p.groups) {
                    s.append("\n  group ").append(text(g.name));
                    for (OptionBuilder<?, ?> o : g.options) {
                        Object v = o.load.get();
                        s.append("\n   ").append(text(o.name)).append(" [").append(o.id).append("]: ")
                                .append(format(o, v)).append(enabled.contains(o) ? "" : ", greyed out")
                                .append(" (impact ").append(o.impact == null ? "none" : o.impact.name().toLowerCase(Locale.ROOT))
                                .append(")\n     ").append(tooltip(o, v));
                    }
                }
            }
        }
        return s.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String tooltip(OptionBuilder o, Object v) {
        return o.tooltipProvider != null ? text((Component) ((Function) o.tooltipProvider).apply(v)) : text(o.tooltip);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String format(OptionBuilder<?, ?> o, Object v) {
        if (o instanceof BooleanOptionBuilder) return (Boolean) v ? "On" : "Off";
        if (o instanceof IntegerOptionBuilder i && i.valueFormatter != null) return text(((IntFunction<Component>) i.valueFormatter).apply((Integer) v));
        if (o instanceof EnumOptionBuilder e && e.elementNameProvider != null) return text((Component) ((Function) e.elementNameProvider).apply(v));
        return String.valueOf(v);
    }

    private static String text(Component c) {
        return c == null ? "" : c.getString();
    }

    /** {@code set OPTION VALUE}: the option by name, id or id path; the value as the page shows it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    String set(String[] a) {
        if (a.length < 2) return "usage: set OPTION VALUE";
        String name = String.join(" ", java.util.Arrays.copyOf(a, a.length - 1)), value = a[a.length - 1];
        OptionBuilder o = null;
        for (OptionBuilder<?, ?> c : options)
            if (text(c.name).equalsIgnoreCase(name) || c.id.toString().equals(name) || c.id.getPath().equals(name)) o = c;
        if (o == null) return "no option " + name;
        if (!enabled.contains(o)) return text(o.name) + " is greyed out";
        Object v = parse(o, value);
        if (v == null) return "not a value for " + text(o.name) + ": " + value;
        ((Consumer) o.save).accept(v);
        StorageEventHandler h = o.storageHandler;
        if (h != null) h.afterSave();
        StringBuilder s = new StringBuilder(text(o.name) + ": " + format(o, o.load.get()));
        for (OptionBuilder<?, ?> d : options) {
            if (!List.of(d.enabledDependencies).contains(o.id)) continue;
            boolean was = enabled.contains(d);
            check(d);
            if (was != enabled.contains(d)) s.append("\n").append(text(d.name)).append(was ? " greyed out" : " enabled");
        }
        return s.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parse(OptionBuilder<?, ?> o, String value) {
        if (o instanceof BooleanOptionBuilder)
            return switch (value.toLowerCase(Locale.ROOT)) {
                case "on", "true" -> true;
                case "off", "false" -> false;
                default -> null;
            };
        if (o instanceof IntegerOptionBuilder i) {
            int v;
            try {
                v = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return null;
            }
            return v < i.min || v > i.max || (v - i.min) % i.step != 0 ? null : v;
        }
        if (o instanceof EnumOptionBuilder e)
            for (Object c : e.type.getEnumConstants())
                if (((Enum) c).name().equalsIgnoreCase(value) || format(o, c).equalsIgnoreCase(value)) return c;
        return null;
    }
}
