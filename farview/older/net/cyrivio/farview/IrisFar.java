package net.cyrivio.farview;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The far view's side of working with Iris shader packs.
 */
public final class IrisFar {
   static final boolean IRIS = FabricLoader.getInstance().isModLoaded("iris");

   private IrisFar() {
   }

   /**
    * Whether Iris is loaded and the far view is wanted and can be drawn.
    */
   public static boolean standsIn() {
      return IRIS && FarView.wanted() && FarView.canDraw();
   }

   // What standsIn() was when the shader pack was last built; null until it has been.
   private static Boolean builtFor;

   /**
    * Records what standsIn() was at build time, which checkFrame() compares against.
    */
   public static void packBuilt(boolean far) {
      builtFor = far;
   }

   // Reloads the shader pack when standsIn() no longer matches what it was built for.
   public static boolean checkFrame() {
      boolean now = standsIn();
      // No reload happens before the first build or while no pack is in use. builtFor is updated
      // first, so each change asks for one reload even if the reload fails.
      if (builtFor != null && builtFor != now && shadersOn()) {
         builtFor = now;
         IrisFarHooks.reload();
      }
      return now;
   }

   // Whether Iris is loaded and a shader pack is in use.
   static boolean shadersOn() {
      return IRIS && IrisFarPipeline.packInUse();
   }

   public static int renderDistance() {
      return FarView.plannedReach();
   }

   public static float nearPlane() {
      return 16.0f;
   }

   public static float farPlane() {
      // The far plane is twice the planned reach: a reach of 1024 gives 2048.
      return 2.0f * FarView.plannedReach();
   }
}
