package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class LevelRenderer {
    private final Minecraft mc;
    private final FogRenderer fogRenderer = new FogRenderer();
    /** The last frame's fog and far plane. */
    public FogData fog;
    public float depthFar;

    public LevelRenderer(Minecraft mc) {
        this.mc = mc;
    }

    /** One frame of the world: camera, projection, fog, then the opaque terrain and the translucent pass. */
    public void renderLevel(DeltaTracker deltaTracker) {
        LocalPlayer p = mc.player;
        Camera camera = mc.gameRenderer.mainCamera();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        // The eye sits at a fixed 1.62 blocks and the position ignores the partial tick, unlike
        // the game, which interpolates and changes eye height when sneaking.
        camera.setup(new Vec3(p.getX(), p.getY() + 1.62, p.getZ()), p.getYRot(), p.getXRot());
        // These angles are fixed here, whereas the game works the sun and moon angles out from the
        // time of day.
        camera.attributeProbe().setValue(EnvironmentAttributes.SUN_ANGLE, 30f);
        camera.attributeProbe().setValue(EnvironmentAttributes.MOON_ANGLE, 210f);
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        depthFar = mc.gameRenderer.getDepthFar();
        camera.projection.setPerspective((float) Math.toRadians(mc.options.fov().get()),
                (float) target.width / target.height, 0.05f, depthFar);
        Matrix4f modelView = new Matrix4f().rotateX((float) Math.toRadians(camera.xRot()))
                .rotateY((float) Math.toRadians(camera.yRot() + 180f));
        RenderSystem.setProjectionMatrix(camera.projection);
        RenderSystem.setModelViewMatrix(modelView);
        standin.game.Shaders.beginFrame(camera.projection, modelView);
        fog = fogRenderer.setupFog(camera, mc.options.getEffectiveRenderDistance(), deltaTracker, partialTick, mc.level);
        RenderSystem.setShaderFog(fog, 0xFF99BFFF);
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.beginFrame();
        renderSolidTerrain(target);
        renderTranslucentTerrain(target);
    }

    /** The held chunks' opaque blocks (none are meshed here: the pass is recorded, empty). */
    private void renderSolidTerrain(RenderTarget target) {
        terrainPass(target, "Solid terrain");
    }

    private void renderTranslucentTerrain(RenderTarget target) {
        standin.game.Shaders.translucents();
        terrainPass(target, "Translucent terrain");
    }

    private static void terrainPass(RenderTarget target, String label) {
        RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> label, target.getColorTextureView(),
                Optional.empty(), target.getDepthTextureView(), OptionalDouble.empty()).close();
    }
}
