package net.cyrivio.farview;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.backend.opengl.GlStateManager;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.compat.dh.IrisLodRenderProgram;
import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.gl.program.ProgramImages;
import net.irisshaders.iris.gl.program.ProgramSamplers;
import net.irisshaders.iris.gl.program.ProgramUniforms;
import net.irisshaders.iris.gl.texture.DepthBufferFormat;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.targets.Blaze3dRenderTargetExt;
import net.irisshaders.iris.targets.DepthTexture;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;
import net.minecraft.client.Minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws the far view through the shader pack's far-terrain programs (dh_terrain and dh_water).
 *
 * <p>The solid pass draws into its own depth texture, which is then copied into a second texture
 * that keeps the depth without water; the water pass draws on top of the first.
 */
final class IrisFarPipeline {
   private static final Logger LOGGER = LoggerFactory.getLogger("sprezfarview");

   // The pipeline for the current shader pack, or null if the far view isn't drawn through it.
   static IrisFarPipeline current;

   private final IrisLodRenderProgram solid;
   private final IrisLodRenderProgram water;
   private final GlFramebuffer solidFramebuffer;
   private final GlFramebuffer waterFramebuffer;
   private final int solidId;
   private final int waterId;

   // The far view's depth, and a copy of it taken before the water pass.
   private DepthTexture depth;
   private DepthTexture depthNoWater;
   private int width;
   private int height;
   /**
    * -1 until the depth textures are first made.
    */
   private int version = -1;

   /**
    * When the pack has no dh_water, the water program and framebuffer are null and drawWater does
    * nothing.
    */
   private IrisFarPipeline(IrisRenderingPipeline pipeline, ProgramSource terrain, ProgramSource waterSource) {
      CustomUniforms custom = pipeline.getCustomUniforms();
      this.solid = IrisLodRenderProgram.createProgram(terrain.getName(), false, false, terrain, custom, pipeline);
      this.solidFramebuffer = pipeline.createDHFramebuffer(terrain, false);
      if (waterSource != null) {
         this.water = IrisLodRenderProgram.createProgram(waterSource.getName(), false, true, waterSource, custom, pipeline);
         this.waterFramebuffer = pipeline.createDHFramebuffer(waterSource, true);
      } else {
         this.water = null;
         this.waterFramebuffer = null;
      }
      // The GL program ids are read by reflection; they key FAR_LOCATIONS and the "far" uniform
      // lookup.
      this.solidId = idOf(this.solid);
      this.waterId = this.water == null ? 0 : idOf(this.water);
   }

   // Whether a shader pack is in use.
   static boolean packInUse() {
      return IrisApi.getInstance().isShaderPackInUse();
   }

   // Takes up the new pipeline's far-terrain programs, if the far view stands in and the pack has them.
   static void created(IrisRenderingPipeline pipeline) {
      // The old pipeline is freed first, so its programs and textures go even when the new pack
      // isn't taken up.
      cleared();
      if (!IrisFar.standsIn())
         return;
      try {
         if (pipeline.getDHTerrainShader().isEmpty()) {
            LOGGER.info("Far view: the shader pack has no far-terrain programs (dh_terrain): the far view isn't drawn with it");
            return;
         }
         current = new IrisFarPipeline(
            pipeline,
            pipeline.getDHTerrainShader().get(),
            pipeline.getDHWaterShader().orElse(null)
         );
         LOGGER.info("Far view: drawn with the shader pack's far-terrain programs");
      } catch (Throwable e) {
         LOGGER.warn("Far view: couldn't take up the shader pack's far-terrain programs", e);
         current = null;
      }
   }

   static void cleared() {
      if (current != null) {
         current.free();
         current = null;
      }
      // The freed programs' ids may come back for the next pack's programs.
      FAR_LOCATIONS.clear();
   }

   static int depthTexture() {
      IrisFarPipeline p = current;
      // Returns 0 until the depth exists, and while the far view isn't drawn through the pack.
      return p != null && p.depth != null && FarView.drawingThroughPack() ? p.depth.getTextureId() : 0;
   }

   static int depthTextureNoWater() {
      IrisFarPipeline p = current;
      return p != null && p.depthNoWater != null && FarView.drawingThroughPack() ? p.depthNoWater.getTextureId() : 0;
   }

   // The world's field of view and aspect ratio, with the far view's near and far planes.
   static Matrix4f projection() {
      Matrix4f world = new Matrix4f(CapturedRenderingState.INSTANCE.getGbufferProjection());
      // For a perspective matrix m00 = m11 / aspect, so m11 / m00 gives the aspect back. For
      // example, m11 = 2 and m00 = 1.125 give 1.78.
      return new Matrix4f().setPerspective(world.perspectiveFov(), world.m11() / world.m00(), IrisFar.nearPlane(), IrisFar.farPlane());
   }

   // (Re)creates the depth textures when the main target's size or depth buffer changes.
   private void sizeDepth() {
      RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
      int now = ((Blaze3dRenderTargetExt) target).iris$getDepthBufferVersion();
      if (this.depth != null && target.width == this.width && target.height == this.height && now == this.version)
         return;
      this.version = now;
      if (this.depth != null) {
         this.depth.destroy();
         // depthNoWater is always made together with depth, so it is non-null whenever depth is.
         this.depthNoWater.destroy();
      }
      this.width = target.width;
      this.height = target.height;
      this.depth = new DepthTexture("Far view depth", this.width, this.height, DepthBufferFormat.DEPTH32F);
      this.depthNoWater = new DepthTexture("Far view depth (no water)", this.width, this.height, DepthBufferFormat.DEPTH32F);
      // Both framebuffers draw into the same depth texture.
      this.solidFramebuffer.addDepthAttachmentBypass(this.depth.getTextureId());
      if (this.waterFramebuffer != null)
         this.waterFramebuffer.addDepthAttachmentBypass(this.depth.getTextureId());
   }

   // Draws the solid meshes into a cleared depth, then keeps a copy of that depth; the previous
   // framebuffer bindings are restored afterwards.
   void drawSolid(DhMeshes meshes, FarView.Frame frame) {
      this.sizeDepth();

      // The current bindings are saved here and restored at the end, because binding the far-view
      // framebuffer replaces them.
      int read = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
      int draw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);

      this.solidFramebuffer.bind();
      GlStateManager._depthMask(true);
      boolean reverse = IrisApi.getInstance().isReverseZDuringShaders();
      // Clear to the farthest depth, which is 0 under reversed Z.
      GL30C.glClearBufferfv(GL30C.GL_DEPTH, 0, new float[]{reverse ? 0.0f : 1.0f});
      GlStateManager._enableDepthTest();
      // The depth test must match the clear value: GREATER under reversed Z, LESS otherwise.
      GlStateManager._depthFunc(reverse ? GL11C.GL_GREATER : GL11C.GL_LESS);
      // Blending is turned off on draw buffers 0 to 7 for the opaque pass.
      for (int i = 0; i < 8; i++)
         GlStateManager._disableBlend(i);
      GlStateManager._enableCull();

      this.solid.bind();
      uniforms(this.solid, this.solidId, frame);
      meshes.draw(false, this.solid.modelOffsetUniform, frame);
      this.solid.unbind();

      // Keep the depth as it is before the water pass.
      GL43C.glCopyImageSubData(this.depth.getTextureId(), GL11C.GL_TEXTURE_2D, 0, 0, 0, 0,
         this.depthNoWater.getTextureId(), GL11C.GL_TEXTURE_2D, 0, 0, 0, 0, this.width, this.height, 1);

      GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, read);
      GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, draw);
   }

   // Draws the water meshes blended over the solid pass, if the pack has a water program.
   void drawWater(DhMeshes meshes, FarView.Frame frame) {
      if (this.water == null || this.depth == null)
         return;

      int read = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
      int draw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);

      this.waterFramebuffer.bind();
      GlStateManager._enableDepthTest();
      GlStateManager._depthFunc(IrisApi.getInstance().isReverseZDuringShaders() ? GL11C.GL_GREATER : GL11C.GL_LESS);
      // Water writes depth too, so after this pass depth includes water and only depthNoWater is
      // solid-only.
      GlStateManager._depthMask(true);
      for (int i = 0; i < 8; i++)
         GlStateManager._enableBlend(i);
      // Colour is alpha-blended; alpha is src alpha plus dst alpha times (1 - src alpha).
      GlStateManager._blendFuncSeparate(
         GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA, GL11C.GL_ONE, GL11C.GL_ONE_MINUS_SRC_ALPHA
      );
      GlStateManager._enableCull();

      this.water.bind();
      uniforms(this.water, this.waterId, frame);
      meshes.draw(true, this.water.modelOffsetUniform, frame);
      this.water.unbind();

      // Blending is switched back off on all eight buffers before bindings are restored.
      for (int i = 0; i < 8; i++)
         GlStateManager._disableBlend(i);

      GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, read);
      GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, draw);
   }

   /**
    * Sets the program's matrices and far-terrain uniforms, then has Iris update its own samplers,
    * uniforms, custom uniforms and images for it, and sets "far" if the pack wants one.
    */
   private static void uniforms(IrisLodRenderProgram program, int id, FarView.Frame frame) {
      Matrix4fc modelView = CapturedRenderingState.INSTANCE.getGbufferModelView();
      Matrix4f projection = projection();

      try (MemoryStack stack = MemoryStack.stackPush()) {
         // One 16-float buffer is reused for the four matrices; each upload reads it before the
         // next fill. The stack memory is released when the try block ends.
         FloatBuffer m = stack.mallocFloat(16);
         matrix(program.modelViewUniform, modelView, m);
         matrix(program.modelViewInverseUniform, new Matrix4f(modelView).invert(), m);
         matrix(program.projectionUniform, projection, m);
         matrix(program.projectionInverseUniform, new Matrix4f(projection).invert(), m);

         // The normal matrix is the transpose of the inverse modelview's upper 3x3. A negative
         // location means the program lacks the uniform.
         if (program.normalMatrix3fUniform >= 0) {
            FloatBuffer n = stack.mallocFloat(9);
            new Matrix4f(modelView).invert().transpose3x3(new Matrix3f()).get(n);
            GL20C.glUniformMatrix3fv(program.normalMatrix3fUniform, false, n);
         }
      }

      if (program.mircoOffsetUniform >= 0)
         GL20C.glUniform1f(program.mircoOffsetUniform, 0.01f);
      if (program.worldYOffsetUniform >= 0)
         GL20C.glUniform1f(program.worldYOffsetUniform, 0.0f);
      if (program.clipDistanceUniform >= 0)
         GL20C.glUniform1f(program.clipDistanceUniform, frame.own());

      // These fields are private in Iris's program, so reflection is needed to have Iris update
      // its samplers, uniforms, custom uniforms and images.
      try {
         ((ProgramSamplers) programSamplers.get(program)).update();
         ((ProgramUniforms) programUniforms.get(program)).update();
         ((CustomUniforms) programCustom.get(program)).push(program);
         ((ProgramImages) programImages.get(program)).update();
      } catch (ReflectiveOperationException e) {
         // A reflective failure here becomes unchecked and ends the draw.
         throw new IllegalStateException(e);
      }

      // The location of "far" is looked up once per program and cached until the pipeline goes.
      float far = FarView.packFar();
      // A negative packFar() leaves "far" unset.
      if (far >= 0) {
         // A location of -1 is cached too, so a program without "far" isn't looked up again.
         int location = FAR_LOCATIONS.computeIfAbsent(id, k -> GL20C.glGetUniformLocation(k, "far"));
         if (location >= 0)
            GL20C.glUniform1f(location, far);
      }
   }

   private static final Map<Integer, Integer> FAR_LOCATIONS = new HashMap<>();

   private static void matrix(int location, Matrix4fc m, FloatBuffer b) {
      if (location >= 0) {
         m.get(b);
         GL20C.glUniformMatrix4fv(location, false, b);
      }
   }

   // Private fields of IrisLodRenderProgram, opened by reflection on first use.
   private static Field programId;
   private static Field programUniforms;
   private static Field programSamplers;
   private static Field programCustom;
   private static Field programImages;

   private static int idOf(IrisLodRenderProgram program) {
      try {
         // All five fields are opened together on the first call; the null test on programId
         // covers them all.
         if (programId == null) {
            Class<?> c = IrisLodRenderProgram.class;
            programId = open(c, "id");
            programUniforms = open(c, "uniforms");
            programSamplers = open(c, "samplers");
            programCustom = open(c, "customUniforms");
            programImages = open(c, "images");
         }
         return programId.getInt(program);
      } catch (ReflectiveOperationException e) {
         // The message states that Iris's program no longer has the fields this code reads.
         throw new IllegalStateException("Iris's far-terrain program has changed", e);
      }
   }

   private static Field open(Class<?> c, String name) throws NoSuchFieldException {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   private void free() {
      this.solid.free();
      if (this.water != null)
         this.water.free();
      // depth is null when the pipeline never drew.
      if (this.depth != null) {
         this.depth.destroy();
         this.depthNoWater.destroy();
      }
   }
}
