/*
 * Registers a Sodium options page with two groups: the on/off switch and the quality preset, then
 * the Custom group with distance, full detail band, tree distance and shadows. Each option binds
 * straight to a field of the FarSettings instance taken once at registration, and all of them
 * share one storage handler that calls save. The preset can only be changed while the switch reads
 * on, and each Custom option only while the switch is on and the preset reads CUSTOM; each
 * Identifier array names the options its condition reads.
 */
package net.cyrivio.farview;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** The settings Sodium shows, bound to the same values the tuning screen uses. */
public final class FarSodiumOptions implements ConfigEntryPoint {

    /**
     * All option ids share one namespace, so each option needs its own path.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("sprezfarview", path);
    }

    /**
     * A switch expression over an enum with no default must cover every constant, so adding a
     * Preset fails to compile until it gets a name here.
     */
    private static Component name(FarSettings.Preset p) {
        return Component.literal(switch (p) {
            case POTATO -> "Potato";
            case LOW -> "Low";
            case MEDIUM -> "Medium";
            case HIGH -> "High";
            case ULTRA -> "Ultra";
            case CUSTOM -> "Custom";
        });
    }

    @Override
    public void registerConfigLate(ConfigBuilder b) {
        FarSettings s = FarSettings.get();
        // One handler shared by every option, so any change made through Sodium is written by
        // FarSettings.save.
        StorageEventHandler keep = s::save;
        Identifier enabled = id("enabled");
        Identifier preset = id("preset");

        OptionGroupBuilder main = b.createOptionGroup().setName(Component.literal("Far view"));
        main.addOption(b.createBooleanOption(enabled)
            .setName(Component.literal("Far View"))
            .setTooltip(Component.literal("The land past your render distance, out to the horizon, drawn from the world's generator. "
                + "Singleplayer worlds; off while Distant Horizons is installed."))
            .setImpact(OptionImpact.MEDIUM)
            .setDefaultValue(true)
            .setBinding(v -> s.enabled = v, () -> s.enabled)
            .setStorageHandler(keep));
        // The tooltip is computed per preset value by FarSettings.describe.
        main.addOption(b.createEnumOption(preset, FarSettings.Preset.class)
            .setName(Component.literal("Quality"))
            .setTooltip(p -> Component.literal(FarSettings.describe(p)))
            .setElementNameProvider(FarSodiumOptions::name)
            .setImpact(OptionImpact.VARIES)
            .setDefaultValue(FarSettings.Preset.HIGH)
            .setBinding(v -> s.preset = v, () -> s.preset)
            .setStorageHandler(keep)
            .setEnabledProvider(
                state -> state.readBooleanOption(enabled),
                new Identifier[] { enabled }));

        // The four options below carry the same enabled condition, so they are editable only while
        // Far View is on and the preset is CUSTOM.
        OptionGroupBuilder own = b.createOptionGroup().setName(Component.literal("Custom"));
        // Same range and step as the tuning screen's distance slider, 256 to 4096 chunks in steps
        // of 128.
        own.addOption(b.createIntegerOption(id("distance"))
            .setName(Component.literal("Far View Distance"))
            .setTooltip(Component.literal("How far the far view reaches, in chunks."))
            .setRange(256, 4096, 128)
            .setValueFormatter(v -> Component.literal(v + " chunks"))
            .setImpact(OptionImpact.LOW)
            .setDefaultValue(1024)
            .setBinding(v -> s.distanceChunks = v, () -> s.distanceChunks)
            .setStorageHandler(keep)
            .setEnabledProvider(
                state -> state.readBooleanOption(enabled)
                    && state.readEnumOption(preset, FarSettings.Preset.class) == FarSettings.Preset.CUSTOM,
                new Identifier[] { enabled, preset }));
        // Bound to the stored bandBlocks, whereas the tuning screen's slider starts from
        // FarView.effectiveBand; 0 is shown as Off.
        own.addOption(b.createIntegerOption(id("band"))
            .setName(Component.literal("Full Detail"))
            .setTooltip(Component.literal("How far past your render distance the land is drawn in blocks, with every tree, "
                + "before the lighter far view takes over: a block wide near you, wider farther out. The most costly setting."))
            .setRange(0, 16384, 256)
            .setValueFormatter(v -> Component.literal(v == 0 ? "Off" : v + " blocks"))
            .setImpact(OptionImpact.HIGH)
            .setDefaultValue(4096)
            .setBinding(v -> s.bandBlocks = v, () -> s.bandBlocks)
            .setStorageHandler(keep)
            .setEnabledProvider(
                state -> state.readBooleanOption(enabled)
                    && state.readEnumOption(preset, FarSettings.Preset.class) == FarSettings.Preset.CUSTOM,
                new Identifier[] { enabled, preset }));
        own.addOption(b.createIntegerOption(id("trees"))
            .setName(Component.literal("Tree Distance"))
            .setTooltip(Component.literal("How far out trees stand as trees; past it, forests are drawn as their canopy."))
            .setRange(0, 6144, 256)
            .setValueFormatter(v -> Component.literal(v == 0 ? "Off" : v + " blocks"))
            .setImpact(OptionImpact.MEDIUM)
            .setDefaultValue(2048)
            .setBinding(v -> s.treeBlocks = v, () -> s.treeBlocks)
            .setStorageHandler(keep)
            .setEnabledProvider(
                state -> state.readBooleanOption(enabled)
                    && state.readEnumOption(preset, FarSettings.Preset.class) == FarSettings.Preset.CUSTOM,
                new Identifier[] { enabled, preset }));
        // Bound to the plain shadows field, whereas the tuning screen labels its button from
        // s.sunShadows().
        own.addOption(b.createBooleanOption(id("shadows"))
            .setName(Component.literal("Far Shadows"))
            .setTooltip(Component.literal("The sun's shadows on the far view: hills and mountains shade the land behind them. "
                + "(With a shader pack, the pack lights the far view.)"))
            .setImpact(OptionImpact.LOW)
            .setDefaultValue(true)
            .setBinding(v -> s.shadows = v, () -> s.shadows)
            .setStorageHandler(keep)
            .setEnabledProvider(
                state -> state.readBooleanOption(enabled)
                    && state.readEnumOption(preset, FarSettings.Preset.class) == FarSettings.Preset.CUSTOM,
                new Identifier[] { enabled, preset }));

        // Both groups go on one page under the mod's own entry in Sodium's options.
        b.registerOwnModOptions()
            .setName("Rowan's Far View")
            .addPage(b.createOptionPage()
                .setName(Component.literal("Far View"))
                .addOptionGroup(main)
                .addOptionGroup(own));
    }
}
