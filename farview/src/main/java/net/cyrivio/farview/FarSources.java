package net.cyrivio.farview;

import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.cyrivio.farview.api.FarSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Finds the source of a world's far ground.
///
/// Mods offer a [FarSource] for their worlds through the platform's providers; the first
/// provider that answers wins. Without one, a world with vanilla's noise generator is
/// read directly.
final class FarSources {

  /** Vanilla's noise worlds are read when no mod offers a source. */
  static final boolean VANILLA = true;

  private static final Logger LOGGER = LoggerFactory.getLogger("sprezfarview");

  private FarSources() {}

  record Found(FarSource source, String mod) {}

  /** A mod's offered source, else vanilla's; null when neither applies. */
  static Found find(ServerLevel w) {
    // A mod's source wins even over a noise generator.
    Found offered = offered(w);
    if (offered != null) {
      return offered;
    }
    if (w.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator noise) {
      return new Found(new VanillaSource(w, noise), "minecraft");
    }
    return null;
  }

  /** Whether [#find] would find a source for this world. */
  static boolean canRead(ServerLevel w) {
    // Asks the providers just as find does, so a failing one is dropped here too.
    return offered(w) != null || w.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator;
  }

  /** The first provider's source for this world; a provider that throws is dropped. */
  static Found offered(ServerLevel w) {
    // Read once into a local; the volatile field makes the double-checked load publish a full
    // list.
    List<FarPlatform.Provider> list = providers;
    if (list == null) {
      synchronized (FarSources.class) {
        if (providers == null) {
          // Mutable, so that a failing provider can be removed.
          List<FarPlatform.Provider> found = new CopyOnWriteArrayList<>();
          // A provider that can't be loaded leaves the list empty.
          try {
            // Loaded once; a failure here isn't retried.
            found.addAll(FarPlatform.get().providers());
          } catch (RuntimeException | ServiceConfigurationError e) {
            LOGGER.warn("Far view: a mod's far ground couldn't be loaded", e);
          }
          providers = found;
        }
        list = providers;
      }
    }
    // The copy-on-write list iterates a snapshot, so removing inside the loop doesn't throw.
    for (FarPlatform.Provider p : list) {
      try {
        FarSource s = p.provider().sourceFor(w);
        // A provider that answers null passes the world to the next one.
        if (s == null) {
          continue;
        }
        return new Found(s, p.mod());
      } catch (RuntimeException | LinkageError e) {
        // Not asked again.
        LOGGER.warn("Far view: {}'s far ground failed; not asked again", p.mod(), e);
        list.remove(p);
      }
    }
    return null;
  }

  /** The providers, loaded on first use. */
  private static volatile List<FarPlatform.Provider> providers;
}
