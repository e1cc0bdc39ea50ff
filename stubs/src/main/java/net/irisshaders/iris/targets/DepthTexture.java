/*
 * Allocates a fixed-size, single-level depth texture; unlike Iris's DepthTexture it has no resize,
 * so a new size needs a new texture.
 */
package net.irisshaders.iris.targets;

import net.irisshaders.iris.gl.texture.DepthBufferFormat;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class DepthTexture {
    public final String name;
    private final int id;

    public DepthTexture(String name, int width, int height, DepthBufferFormat format) {
        this.name = name;
        this.id = GL11C.glGenTextures();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, this.id);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MAX_LEVEL, 0);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, format.internalFormat, width, height, 0, format.format, format.type, 0L);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
    }

    public int getTextureId() {
        return this.id;
    }

    public void destroy() {
        GL11C.glDeleteTextures(this.id);
    }
}
