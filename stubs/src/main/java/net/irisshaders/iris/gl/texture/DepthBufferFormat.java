package net.irisshaders.iris.gl.texture;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public enum DepthBufferFormat {
    DEPTH32F(GL30C.GL_DEPTH_COMPONENT32F, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT);

    public final int internalFormat, format, type;

    DepthBufferFormat(int internalFormat, int format, int type) {
        this.internalFormat = internalFormat;
        this.format = format;
        this.type = type;
    }
}
