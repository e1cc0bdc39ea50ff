package net.cyrivio.farview;

import java.io.IOException;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;

import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

/**
 * Public entry points into the far view's Iris pipeline.
 */
public final class IrisFarHooks {
   private IrisFarHooks() {
   }

   /**
    * The previous pipeline is freed before the new one is taken up.
    */
   public static void created(IrisRenderingPipeline pipeline) {
      IrisFarPipeline.created(pipeline);
   }

   public static void cleared() {
      IrisFarPipeline.cleared();
   }

   /**
    * 0 means there is no far-view depth to sample.
    */
   public static int depthTexture() {
      return IrisFarPipeline.depthTexture();
   }

   // The far view's depth as it was before the water was drawn.
   public static int depthTextureNoWater() {
      return IrisFarPipeline.depthTextureNoWater();
   }

   public static Matrix4f projection() {
      return IrisFarPipeline.projection();
   }

   /**
    * A failed reload is logged and not rethrown, so the frame carries on.
    */
   static void reload() {
      try {
         Iris.reload();
      } catch (IOException e) {
         LoggerFactory.getLogger("sprezfarview").warn("Far view: couldn't reload the shader pack", e);
      }
   }
}
