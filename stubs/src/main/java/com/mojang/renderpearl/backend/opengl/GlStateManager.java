package com.mojang.renderpearl.backend.opengl;

/** Stand-in for the game's renderer (Minecraft): only what this mod calls, written from its callers. */
public final class GlStateManager {
    // The state the calls asked for, kept rather than sent to GL.
    public static boolean depthMask = true;
    public static boolean depthTest;
    public static int depthFunc = 0x0201;   // GL_LESS
    public static int blendMask;   // bit i: blending on draw buffer i
    public static boolean cull;
    public static final int[] blendFunc = {1, 0, 1, 0};   // src rgb, dst rgb, src alpha, dst alpha
    public static int readFramebuffer;
    public static int drawFramebuffer;

    private GlStateManager() {
    }

    public static void _depthMask(boolean mask) {
        depthMask = mask;
    }

    public static void _enableDepthTest() {
        depthTest = true;
    }

    public static void _depthFunc(int func) {
        depthFunc = func;
    }

    public static void _enableBlend(int buffer) {
        blendMask |= 1 << buffer;
    }

    public static void _disableBlend(int buffer) {
        blendMask &= ~(1 << buffer);
    }

    public static void _enableCull() {
        cull = true;
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        blendFunc[0] = srcRgb;
        blendFunc[1] = dstRgb;
        blendFunc[2] = srcAlpha;
        blendFunc[3] = dstAlpha;
    }

    /** GL_READ_FRAMEBUFFER 0x8CA8, GL_DRAW_FRAMEBUFFER 0x8CA9, GL_FRAMEBUFFER 0x8D40 (both). */
    public static void _glBindFramebuffer(int target, int framebuffer) {
        if (target != 0x8CA9) readFramebuffer = framebuffer;
        if (target != 0x8CA8) drawFramebuffer = framebuffer;
    }
}
