/*
 * Exposes a static setter for class_5944's static field field_29486 through a Mixin accessor,
 * whose throwing body Mixin replaces.
 */
package net.cyrivio.farview.mixin;

import net.minecraft.class_5944;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_5944.class)
public interface ShaderInstanceAccessor {
    @Accessor("field_29486")
    static void sprezfarview$setLastProgramId(int id) {
        throw new AssertionError();
    }
}
