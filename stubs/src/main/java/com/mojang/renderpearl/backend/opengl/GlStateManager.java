package com.mojang.renderpearl.backend.opengl;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL30C;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. Each call
 *  sets the GL state it names. */
public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _depthMask(boolean mask) {
        GL11C.glDepthMask(mask);
    }

    public static void _enableDepthTest() {
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
    }

    public static void _depthFunc(int func) {
        GL11C.glDepthFunc(func);
    }

    /** on one draw buffer */
    public static void _enableBlend(int buffer) {
        GL30C.glEnablei(GL11C.GL_BLEND, buffer);
    }

    public static void _disableBlend(int buffer) {
        GL30C.glDisablei(GL11C.GL_BLEND, buffer);
    }

    public static void _enableCull() {
        GL11C.glEnable(GL11C.GL_CULL_FACE);
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL14C.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30C.glBindFramebuffer(target, framebuffer);
    }
}
