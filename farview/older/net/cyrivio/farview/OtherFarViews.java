/*
 * Finds the first installed mod from a fixed list of two other far-view mods and, unless its id is
 * already in the settings' dismissed notices or FarDev.driving() holds, registers listeners so a
 * notice opens once per run, on the title screen or on joining a world. The notice text depends on
 * which mod was found and on whether "terraintool" is loaded. The notice screen lays out that text
 * above three buttons, and its dismiss button stores the mod id in the settings and saves them.
 */
package net.cyrivio.farview;

import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.slf4j.LoggerFactory;

/**
 * Detects other far-view mods (Distant Horizons, Voxy) and shows a notice about them once.
 */
final class OtherFarViews {
   private OtherFarViews() {
   }

   /**
    * Pairs the loader mod id, used both for the loaded check and for the dismissed list, with the
    * name shown to the player.
    */
   record Other(String id, String name) {
   }

   // Checked in this order; the first one installed is reported.
   private static final Other[] OTHERS = {
      new Other("distanthorizons", "Distant Horizons"),
      new Other("voxy", "Voxy")
   };

   /**
    * Returns null when neither mod is loaded; with both loaded, Distant Horizons is returned
    * because it is checked first.
    */
   static Other installed() {
      for (Other o : OTHERS)
         if (FabricLoader.getInstance().isModLoaded(o.id()))
            return o;
      return null;
   }

   /**
    * Shared by both listeners, so whichever event fires first opens the notice and every later
    * call returns at once.
    */
   private static boolean shown;

   static void register(Other other) {
      // When this returns early no listener is registered, so nothing can open the notice later in
      // the run.
      if (FarSettings.get().noticesDismissed.contains(other.id()) || FarDev.driving())
         return;
      // Shown on the title screen, or on joining a world, whichever comes first.
      ScreenEvents.AFTER_INIT.register((mc, screen, width, height) -> {
         if (screen instanceof TitleScreen)
            show(mc, screen, other);
      });
      ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> show(mc, null, other));
   }

   private static void show(Minecraft mc, Screen back, Other other) {
      // The dismissed list is read again here, at show time, as well as at registration.
      if (shown || FarSettings.get().noticesDismissed.contains(other.id()))
         return;
      shown = true;
      // The screen change is queued through mc.execute rather than made directly inside the event
      // callback.
      mc.execute(() -> mc.gui.setScreen(new NoticeScreen(back, other)));
   }

   static String text(Other other) {
      // This flag picks the SRTG wording for both the opening sentence and the reasons paragraph,
      // giving two texts for each of the two mods.
      boolean srtg = FabricLoader.getInstance().isModLoaded("terraintool");
      String n = other.name();
      String what = (srtg ? "SRTG comes with its own far view, Brindle's Far View. It" : "Brindle's Far View")
         + " stays off while " + n + " is installed, and " + n + " draws the far land instead.";
      String why;
      if (other.id().equals("voxy"))
         why = srtg ?
            "Voxy draws only land whose chunks have already been made, so new land stays empty until you "
               + "explore it or pre-generate it. In an SRTG world, pre-generating 256\u00a0chunks (4\u00a0km) "
               + "round the spawn for Voxy took 12\u00a0minutes. Brindle's Far View draws land nobody has "
               + "visited straight from the world's generator: 16\u00a0km in 14\u00a0seconds, with nothing "
               + "kept on disk."
            :
            "Voxy draws only land whose chunks have already been made, so new land stays empty until you "
               + "explore it or pre-generate it. Brindle's Far View draws land nobody has visited straight "
               + "from the world's generator: a 16\u00a0km view of a vanilla world in about 40\u00a0seconds, "
               + "with nothing kept on disk.";
      else
         why = srtg ?
            "In an SRTG world Brindle's Far View fills the view 55 times faster: 16\u00a0km in 14\u00a0seconds, "
               + "where Distant Horizons took 13\u00a0minutes. It draws real blocks out to 4.6\u00a0km at the "
               + "same frame rate, fades smoothly between levels of detail, and keeps nothing on disk."
            :
            "Brindle's Far View draws the far land straight from the world's generator: a 16\u00a0km view of "
               + "a vanilla world in about 40\u00a0seconds, real blocks out to 4.6\u00a0km at the same frame "
               + "rate as Distant Horizons, and nothing kept on disk.";
      return what + "\n\n" + why + "\n\nBrindle's Far View only draws worlds you play in singleplayer, "
         + "so if you also play on servers, keep " + n + " for those."
         + "\n\nTo use Brindle's Far View, remove " + n + " from your mods folder (or turn it off in "
         + "your launcher) and restart the game.";
   }

   // The notice, with buttons to open the mods folder, close it, or dismiss it for good.
   static final class NoticeScreen extends Screen {
      private static final int WIDTH = 340;

      private final Screen back;
      private final Other other;
      private int titleY;

      NoticeScreen(Screen back, Other other) {
         super(Component.literal(other.name() + " is installed"));
         this.back = back;
         this.other = other;
      }

      @Override
      protected void init() {
         // Caps the text at 340 px while keeping 20 px free on each side; a 300 px wide screen
         // gives w = 260.
         int w = Math.min(WIDTH, this.width - 40);
         MultiLineTextWidget words = new MultiLineTextWidget(Component.literal(text(this.other)), this.font)
            .setMaxWidth(w)
            .setCentered(true);
         int buttons = 24 + 20;
         // 18 px for the title, the wrapped text, a 16 px gap, then 44 px for the two button rows.
         // With text 100 px high the block is 178, so a 480 px high screen gives top = 151; the
         // floor of 12 stops a tall block from starting above the screen.
         int block = 18 + words.getHeight() + 16 + buttons;
         int top = Math.max(12, (this.height - block) / 2);
         words.setPosition((this.width - words.getWidth()) / 2, top + 18);
         this.addRenderableWidget(words);
         int y = top + 18 + words.getHeight() + 16;
         // The first row splits w around a 4 px gap: w = 340 gives two 168 px buttons, the second
         // starting 172 px from x.
         int half = (w - 4) / 2;
         int x = (this.width - w) / 2;
         this.addRenderableWidget(
            Button.builder(Component.literal("Open mods folder"), b -> openMods()).bounds(x, y, half, 20).build()
         );
         this.addRenderableWidget(
            Button.builder(Component.literal("OK"), b -> this.onClose()).bounds(x + half + 4, y, half, 20).build()
         );
         this.addRenderableWidget(
            Button.builder(Component.literal("Don't show this again"), b -> {
               FarSettings s = FarSettings.get();
               // The check stops the same id from being added twice when the notice is dismissed
               // again.
               if (!s.noticesDismissed.contains(this.other.id()))
                  s.noticesDismissed.add(this.other.id());
               s.save();
               this.onClose();
            }).bounds(x, y + 24, w, 20).build()
         );
         // Kept for extractRenderState, which draws the title here, 18 px above the text.
         this.titleY = top;
      }

      @Override
      public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
         super.extractRenderState(g, mx, my, pt);
         g.centeredText(this.font, this.title, this.width / 2, this.titleY, 0xFFFFFFFF);
      }

      @Override
      public void onClose() {
         // back is null when the notice came from joining a world, so closing it then leaves no
         // screen open.
         this.minecraft.gui.setScreen(this.back);
      }

      private static void openMods() {
         Path mods = FabricLoader.getInstance().getGameDir().resolve("mods");
         // Any platform other than Windows or macOS falls through to xdg-open.
         String[] command = switch (Util.getPlatform()) {
            case WINDOWS -> new String[]{"explorer.exe", mods.toString()};
            case OSX -> new String[]{"open", mods.toString()};
            default -> new String[]{"xdg-open", mods.toString()};
         };
         try {
            // A failed launch is only logged, and the notice stays open.
            new ProcessBuilder(command).start();
         } catch (IOException e) {
            LoggerFactory.getLogger("sprezfarview").warn("Far view: couldn't open {}", mods, e);
         }
      }
   }
}
