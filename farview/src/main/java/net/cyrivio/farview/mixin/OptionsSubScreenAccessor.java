package net.cyrivio.farview.mixin;

import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the option list of a vanilla options screen.
 */
@Mixin(OptionsSubScreen.class)
public interface OptionsSubScreenAccessor {
    /**
     * Lets the video settings mixin add rows to the same list vanilla fills.
     */
    @Accessor("list")
    OptionsList sprezfarview$list();
}
