/*
 * Mixin accessor that reads the originalImage field of SpriteContents.
 */
package net.cyrivio.farview.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a sprite's original image.
 */
@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {
    /**
     * Mixin implements this getter at runtime; casting a SpriteContents to this interface reaches
     * the field.
     */
    @Accessor("originalImage")
    NativeImage sprezfarview$originalImage();
}
