package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** The registered texture, else an empty one registered under the name. */
    public AbstractTexture getTexture(Identifier id) {
        return textures.computeIfAbsent(id, k -> new AbstractTexture(new GpuTextureView(k.toString(), 1, 1)));
    }
}
