package net.cyrivio.farview;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

/// Far view's settings, kept as JSON in the config directory.
///
/// A preset fixes the distance, the full-detail band, the tree distance and the shadows;
/// [Preset#CUSTOM] takes them from the fields here instead. System properties override
/// each of them for the run.
public final class FarSettings {

  public enum Preset {
    POTATO(512, 0, 1024, false),
    LOW(512, 512, 1024, true),
    MEDIUM(768, 1536, 1536, true),
    HIGH(1024, 4096, 2048, true),
    ULTRA(2048, 12288, 3072, true),
    /// The player's own values.
    CUSTOM(1024, 4096, 2048, true);

    final int distance;
    final int band;
    final int trees;
    /**
     * The same for every preset, so it isn't a constructor argument.
     */
    final int coarse = 256;
    final boolean shadows;

    Preset(int distance, int band, int trees, boolean shadows) {
      this.distance = distance;
      this.band = band;
      this.trees = trees;
      this.shadows = shadows;
    }
  }

  /**
   * The other profile. Its field names match the settings' own, so Gson writes both alike.
   */
  public static final class Values {
    public Preset preset = Preset.HIGH;
    public int distanceChunks = 1024;
    public int bandBlocks = 4096;
    public int treeBlocks = 2048;
    public int coarseBlocks = 256;
    public boolean shadows = true;
  }

  /**
   * Resolved when the class loads, so the platform must be up before the settings are first
   * touched.
   */
  private static final Path FILE = FarPlatform.get().configDir().resolve("sprezfarview.json");
  private static final Path OLD_FILE = FILE.resolveSibling("zrtg-farview.json");
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  private static FarSettings current;

  /**
   * The public fields are the JSON keys.
   */
  public boolean enabled = true;
  public Preset preset = Preset.HIGH;
  public int distanceChunks = 1024;
  public int bandBlocks = 4096;
  public int treeBlocks = 2048;
  public boolean shadows = true;
  public int coarseBlocks = 256;
  /** Which of the two profiles stands ("A"/"B"); {@link #other} keeps the other one. */
  public String slot = "A";
  public Values other;
  /** Notices the player has dismissed. */
  public List<String> noticesDismissed = new ArrayList<>();
  /** Whether the first-start question has been asked. */
  public boolean asked = false;
  /** Whether vanilla worlds get a far view; null until chosen. */
  public Boolean vanillaWorlds = null;

  /**
   * Loaded once. Defaults from a failed read aren't written until a save.
   */
  public static synchronized FarSettings get() {
    if (current == null) {
      current = load();
    }
    return current;
  }

  private static FarSettings load() {
    FarSettings s = read(FILE);
    // Settings under the old file name are carried over.
    if (s == null && !Files.exists(FILE) && Files.exists(OLD_FILE)) {
      s = read(OLD_FILE);
      if (s != null) {
        // The old file stays where it is.
        s.write();
        LoggerFactory.getLogger("sprezfarview").info("Far view: the settings in {} taken over into {}", OLD_FILE, FILE);
      }
    }
    return s != null ? s : new FarSettings();
  }

  private static FarSettings read(Path file) {
    if (!Files.exists(file)) {
      return null;
    }
    try (Reader r = Files.newBufferedReader(file)) {
      // Null for an empty file. The no-argument constructor keeps the defaults for keys the file
      // lacks.
      FarSettings s = GSON.fromJson(r, FarSettings.class);
      if (s == null) {
        return null;
      }
      // Gson leaves null for an unknown preset name.
      if (s.preset == null) {
        s.preset = Preset.HIGH;
      }
      return s;
    } catch (IOException | JsonParseException e) {
      LoggerFactory.getLogger("sprezfarview").warn("Far view: couldn't read {}: the defaults", file, e);
      return null;
    }
  }

  public synchronized void save() {
    write();
    FarView.settingsChanged();
  }

  private void write() {
    try {
      Files.createDirectories(FILE.getParent());
      try (Writer w = Files.newBufferedWriter(FILE)) {
        GSON.toJson(this, w);
      }
    } catch (IOException e) {
      LoggerFactory.getLogger("sprezfarview").warn("Far view: couldn't keep {}", FILE, e);
    }
  }

  Preset preset() {
    String p = System.getProperty("sprezfarview.preset");
    // ROOT locale, so case folding doesn't depend on the system language. An unknown name throws.
    return p != null ? Preset.valueOf(p.toUpperCase(Locale.ROOT)) : preset;
  }

  private boolean custom() {
    return preset() == Preset.CUSTOM;
  }

  /** Whether vanilla worlds are drawn: the stored answer, else only when TerrainTool isn't loaded. */
  boolean drawsVanilla() {
    return vanillaWorlds != null ? vanillaWorlds : !FarPlatform.get().loaded("terraintool");
  }

  boolean on() {
    String p = System.getProperty("sprezfarview");
    return p != null ? Boolean.parseBoolean(p) : enabled;
  }

  int distance() {
    // Integer.getInteger falls back to the default when the property is absent or not a number.
    return Integer.getInteger("sprezfarview.chunks", custom() ? distanceChunks : preset().distance);
  }

  int band() {
    return Integer.getInteger("sprezfarview.band", custom() ? bandBlocks : preset().band);
  }

  int trees() {
    return Integer.getInteger("sprezfarview.trees", custom() ? treeBlocks : preset().trees);
  }

  int coarse() {
    return Integer.getInteger("sprezfarview.bandCoarse", custom() ? coarseBlocks : preset().coarse);
  }

  /**
   * A slider was moved: the settings become [Preset#CUSTOM], starting from the current
   * preset's distance and shadows. Already custom, nothing changes here.
   */
  synchronized void customize(int band, int trees) {
    // Reads the stored preset, not the property override.
    if (preset == Preset.CUSTOM) {
      return;
    }
    distanceChunks = preset.distance;
    bandBlocks = band;
    treeBlocks = trees;
    coarseBlocks = preset.coarse;
    shadows = preset.shadows;
    preset = Preset.CUSTOM;
  }

  /** Swaps the current values with the other profile's, and saves. */
  synchronized void flip() {
    Values now = new Values();
    now.preset = preset;
    now.distanceChunks = distanceChunks;
    now.bandBlocks = bandBlocks;
    now.treeBlocks = treeBlocks;
    now.coarseBlocks = coarseBlocks;
    now.shadows = shadows;
    // With no other profile yet, the values stay and only the slot changes.
    Values next = other != null ? other : now;
    preset = next.preset != null ? next.preset : Preset.HIGH;
    distanceChunks = next.distanceChunks;
    bandBlocks = next.bandBlocks;
    treeBlocks = next.treeBlocks;
    coarseBlocks = next.coarseBlocks;
    shadows = next.shadows;
    other = now;
    // Any slot but "A" becomes "A".
    slot = "A".equals(slot) ? "B" : "A";
    save();
  }

  /** Copies the current values into the other profile, and saves. */
  synchronized void copyToOther() {
    Values now = new Values();
    now.preset = preset;
    now.distanceChunks = distanceChunks;
    now.bandBlocks = bandBlocks;
    now.treeBlocks = treeBlocks;
    now.coarseBlocks = coarseBlocks;
    now.shadows = shadows;
    other = now;
    save();
  }

  String summary() {
    return String.format("%s: %d chunks, full detail %d blocks (finest %d), trees %d blocks%s",
      name(preset()), distance(), band(), Math.min(coarse(), band()), trees(),
      sunShadows() ? "" : ", no shadows");
  }

  static String name(Preset p) {
    // A switch expression over the enum must cover every preset, or it won't compile.
    return switch (p) {
      case POTATO -> "Potato";
      case LOW -> "Low";
      case MEDIUM -> "Medium";
      case HIGH -> "High";
      case ULTRA -> "Ultra";
      case CUSTOM -> "Custom";
    };
  }

  /**
   * Whether the far ground draws the sun's shadows. {@code -Dsprezfarview.shadows=true|false}
   * overrides it.
   */
  boolean sunShadows() {
    String p = System.getProperty("sprezfarview.shadows");
    return p != null ? Boolean.parseBoolean(p) : custom() ? shadows : preset().shadows;
  }

  /** A preset's values in words, for the settings screen. */
  public static String describe(Preset p) {
    if (p == Preset.CUSTOM) {
      return "Your own values, below.";
    }
    // A band of 0 reads "off".
    return String.format("Out to %d chunks; the full-detail band %s; trees as trees to %d blocks; %s.",
      p.distance, p.band == 0 ? "off" : p.band + " blocks past your chunks", p.trees,
      p.shadows ? "the sun's shadows" : "no shadows");
  }
}
