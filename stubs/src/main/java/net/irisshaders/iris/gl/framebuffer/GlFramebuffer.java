package net.irisshaders.iris.gl.framebuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class GlFramebuffer {
    private int id;

    public void bind() {
        if (this.id == 0)
            this.id = GL30C.glGenFramebuffers();
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, this.id);
    }

    /** attaches a depth texture made elsewhere, replacing the current one */
    public void addDepthAttachmentBypass(int texture) {
        attach(GL30C.GL_DEPTH_ATTACHMENT, texture);
    }

    /** attaches one of the pack's colour targets */
    public void addColorAttachment(int index, int texture) {
        attach(GL30C.GL_COLOR_ATTACHMENT0 + index, texture);
    }

    private void attach(int attachment, int texture) {
        // the caller's bindings are kept
        int read = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        bind();
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, attachment, GL11C.GL_TEXTURE_2D, texture, 0);
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, read);
        GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, draw);
    }

    public void destroy() {
        if (this.id != 0)
            GL30C.glDeleteFramebuffers(this.id);
        this.id = 0;
    }
}
