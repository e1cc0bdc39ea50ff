// Part of the stand-in game: the player's keyboard and mouse, typed as console commands.
package standin.game;

import static org.lwjgl.glfw.GLFW.glfwGetKeyScancode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * {@code key NAME} (a GLFW key name: to the open screen, else to the key mappings bound to it, which
 * the mods poll on the next tick), {@code screen} (what is open and what it drew, and the overlay
 * message), {@code click LABEL}, {@code slide LABEL FRACTION} (press, drag, let go),
 * {@code drag LABEL FRACTION} (press and drag, held until {@code release}), {@code open title|video},
 * {@code file PATH} (a file under the game dir).
 */
final class ScreenCommands {
    private final Minecraft mc;
    /** Where the mouse button is held down, or null. */
    private MouseButtonEvent held;

    private ScreenCommands(Minecraft mc) {
        this.mc = mc;
    }

    static void register(Client client) {
        ScreenCommands s = new ScreenCommands(client.mc);
        Console c = client.console;
        c.add("key", a -> s.key(a[0]));
        c.add("screen", a -> s.screen());
        c.add("click", a -> s.click(String.join(" ", a)));
        c.add("slide", a -> s.slide(a, true));
        c.add("drag", a -> s.slide(a, false));
        c.add("release", a -> s.release());
        c.add("open", a -> s.open(a[0]));
        c.add("file", a -> s.file(a[0]));
    }

    String file(String path) throws IOException {
        Path f = mc.gameDirectory.toPath().resolve(path);
        return Files.exists(f) ? Files.readString(f) : "no file " + path;
    }

    private Screen open() {
        Screen s = mc.gui.screen();
        if (s == null) throw new IllegalStateException("no screen open");
        return s;
    }

    private String now() {
        Screen s = mc.gui.screen();
        return s == null ? "no screen open" : "open: " + s.getTitle().getString();
    }

    /** A key pressed and let go: the open screen takes it; with none, the key mappings bound to it queue a click. */
    String key(String name) throws IllegalAccessException {
        int code;
        try {
            code = GLFW.class.getField("GLFW_KEY_" + name.toUpperCase(Locale.ROOT)).getInt(null);
        } catch (NoSuchFieldException e) {
            return "no key named " + name + " (GLFW names: F7, ESCAPE, A, SPACE...)";
        }
        Screen s = mc.gui.screen();
        if (s != null) {
            String title = s.getTitle().getString();
            boolean used = s.keyPressed(new KeyEvent(code, glfwGetKeyScancode(code), 0));
            return name + " to the screen " + title + ": " + (used ? "taken" : "not used") + "; " + now();
        }
        List<String> hit = new ArrayList<>();
        for (KeyMapping m : ModLoader.get().keyMappings()) {
            if (m.getKey() != code) continue;
            m.setDown(true);
            m.setDown(false);
            hit.add(Component.translatable(m.getName()).getString());
        }
        return hit.isEmpty() ? name + ": no screen open and no key mapping on it" : name + " pressed: " + String.join(", ", hit);
    }

    /** Every widget of the screen, those in option lists too. */
    private static List<AbstractWidget> widgets(Screen s) {
        List<AbstractWidget> out = new ArrayList<>();
        for (GuiEventListener child : s.children()) {
            if (child instanceof OptionsList l) {
                for (OptionsList.Row r : l.rows()) out.addAll(r.widgets());
            } else if (child instanceof AbstractWidget w) {
                out.add(w);
            }
        }
        return out;
    }

    String screen() {
        Screen s = mc.gui.screen();
        StringBuilder b = new StringBuilder();
        if (s == null) {
            b.append("no screen open");
        } else {
            b.append("screen \"").append(s.getTitle().getString()).append("\" (").append(s.getClass().getSimpleName()).append("), ")
                    .append(s.width).append('x').append(s.height).append("; pauses the game: ")
                    .append(s.isPauseScreen() ? "yes" : "no").append("; Esc closes it: ").append(s.shouldCloseOnEsc() ? "yes" : "no");
            for (GuiEventListener child : s.children()) {
                if (child instanceof OptionsList l) {
                    for (OptionsList.Row r : l.rows()) {
                        if (r.header() != null) b.append("\n  header \"").append(r.header().getString()).append('"');
                        for (AbstractWidget w : r.widgets()) describe(b, w, s);
                    }
                } else if (child instanceof AbstractWidget w) {
                    describe(b, w, s);
                }
            }
            // What the screen drew itself: all of its text less what its widgets drew.
            GuiGraphicsExtractor all = new GuiGraphicsExtractor(), parts = new GuiGraphicsExtractor();
            s.extractRenderState(all, -1, -1, 0);
            for (Renderable r : s.renderables()) r.extractRenderState(parts, -1, -1, 0);
            List<GuiGraphicsExtractor.Op> own = new ArrayList<>(all.ops());
            for (GuiGraphicsExtractor.Op op : parts.ops()) own.remove(op);
            b.append("\n  drew:");
            for (GuiGraphicsExtractor.Op op : own)
                if (op instanceof GuiGraphicsExtractor.Text t) b.append("\n    ").append(t.text());
        }
        if (mc.player != null && mc.player.overlayMessage() != null)
            b.append("\noverlay: ").append(mc.player.overlayMessage().getString());
        return b.toString();
    }

    private static void describe(StringBuilder b, AbstractWidget w, Screen s) {
        String label = w.getMessage().getString();
        if (w instanceof MultiLineTextWidget) {
            b.append("\n  text: ").append(label.replace("\n", "\n    "));
            return;
        }
        b.append("\n  ").append(w instanceof AbstractSliderButton ? "slider" : w instanceof Button ? "button" : "widget")
                .append(" \"").append(label).append('"');
        if (w instanceof AbstractSliderButton sl) b.append(String.format(Locale.ROOT, " at %.3f", sl.value()));
        if (!w.active) b.append(", inactive");
        if (w.getX() < 0 || w.getY() < 0 || w.getX() + w.getWidth() > s.width || w.getY() + w.getHeight() > s.height)
            b.append(", off the screen");
        if (w.getTooltip() != null) b.append("; tooltip: ").append(w.getTooltip().message().getString());
    }

    /** The widget labelled so; else the one whose label goes on with ":" after it; else the one it starts. */
    private AbstractWidget find(String label) {
        List<AbstractWidget> all = widgets(open()).stream().filter(w -> !(w instanceof MultiLineTextWidget)).toList();
        for (Predicate<String> p : List.<Predicate<String>>of(t -> t.equals(label), t -> t.startsWith(label + ":"), t -> t.startsWith(label))) {
            List<AbstractWidget> found = all.stream().filter(w -> p.test(w.getMessage().getString())).toList();
            if (found.size() == 1) return found.get(0);
            if (found.size() > 1) throw new IllegalArgumentException("more than one widget is \"" + label + "\"");
        }
        throw new IllegalArgumentException("no widget \"" + label + "\" on the screen " + open().getTitle().getString());
    }

    String click(String label) {
        release();
        Screen s = open();
        AbstractWidget w = find(label);
        String was = w.getMessage().getString();
        MouseButtonEvent e = new MouseButtonEvent(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
        boolean taken = s.mouseClicked(e);
        s.mouseReleased(e);
        return taken ? "clicked \"" + was + "\"; " + now() : "\"" + was + "\" is inactive: nothing happened";
    }

    /** Presses on the slider where FRACTION of its track lies, drags there, and lets go unless told to hold. */
    String slide(String[] a, boolean letGo) {
        release();
        Screen s = open();
        double f = Double.parseDouble(a[a.length - 1]);
        AbstractWidget w = find(String.join(" ", Arrays.copyOf(a, a.length - 1)));
        if (!(w instanceof AbstractSliderButton)) throw new IllegalArgumentException("\"" + w.getMessage().getString() + "\" is not a slider");
        String was = w.getMessage().getString();
        MouseButtonEvent e = new MouseButtonEvent(w.getX() + 4 + f * (w.getWidth() - 8), w.getY() + w.getHeight() / 2.0, 0);
        if (!s.mouseClicked(e)) return "\"" + was + "\" is inactive: nothing happened";
        s.mouseDragged(e, 0, 0);
        String out = "\"" + was + "\" to " + a[a.length - 1] + ": \"" + w.getMessage().getString() + "\"";
        if (!letGo) {
            held = e;
            return "dragged " + out + ", held";
        }
        s.mouseReleased(e);
        return "slid " + out + ", let go";
    }

    String release() {
        if (held == null) return "no mouse button held";
        MouseButtonEvent e = held;
        held = null;
        if (mc.gui.screen() != null) mc.gui.screen().mouseReleased(e);
        return "let go";
    }

    String open(String which) {
        release();
        mc.gui.setScreen(switch (which) {
            case "title" -> new TitleScreen();
            case "video" -> new VideoSettingsScreen(mc.gui.screen(), mc.options);
            default -> throw new IllegalArgumentException("open title|video");
        });
        return now();
    }
}
