/*
 * Runs after the video settings screen has added its own options, builds two options bound to the
 * shared FarSettings object, and appends them under a header of their own.
 */
package net.cyrivio.farview.mixin;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.network.chat.Component;
import net.cyrivio.farview.FarSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the far view switch and its quality preset to the video settings.
 */
@Mixin(VideoSettingsScreen.class)
abstract class VideoSettingsFarViewMixin {

    @Inject(method = "addOptions", at = @At("RETURN"))
    private void sprezfarview$farView(CallbackInfo ci) {
        // Both options start from the stored values and, on each change, write into this same
        // object and save at once, with no separate apply step.
        FarSettings s = FarSettings.get();

        OptionInstance<Boolean> enabled = OptionInstance.createBoolean(
                "options.sprezfarview",
                OptionInstance.cachedConstantTooltip(Component.translatable("options.sprezfarview.tooltip")),
                s.enabled,
                value -> { s.enabled = value; s.save(); });

        // say what the buttons reach, not what they are called
        OptionInstance<FarSettings.Preset> quality = new OptionInstance<>(
                "options.sprezfarview.quality",
                preset -> Tooltip.create(Component.literal(FarSettings.describe(preset))),
                (caption, preset) -> Component.translatable(
                        "options.sprezfarview.quality." + preset.name().toLowerCase(Locale.ROOT)),
                new OptionInstance.Enum<>(
                        Arrays.asList(FarSettings.Preset.values()),
                        Codec.STRING.xmap(FarSettings.Preset::valueOf, FarSettings.Preset::name)),
                s.preset,
                value -> { s.preset = value; s.save(); });

        // The cast works because the accessor mixin is applied to OptionsSubScreen, the class that
        // holds list; the quality caption key is the lowercased enum name, so a preset named X
        // reads options.sprezfarview.quality.x.
        OptionsList list = ((OptionsSubScreenAccessor) this).sprezfarview$list();
        list.addHeader(Component.translatable("options.sprezfarview.header"));
        // addSmall puts the switch and the quality preset side by side in one row below the
        // header.
        list.addSmall(enabled, quality);
    }
}
