package net.irisshaders.iris.gl.framebuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class GlFramebuffer {
    private int id;
    /** the depth texture attached, 0 for none */
    public int depthTexture;

    public void bind() {
        if (this.id == 0)
            this.id = GL30C.glGenFramebuffers();
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, this.id);
    }

    /** attaches a depth texture made elsewhere, replacing the current one */
    public void addDepthAttachmentBypass(int texture) {
        this.depthTexture = texture;
        // the caller's bindings are kept
        int read = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        bind();
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, texture, 0);
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, read);
        GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, draw);
    }
}
