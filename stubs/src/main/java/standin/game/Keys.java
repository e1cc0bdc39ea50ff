// Part of the stand-in game: the key command, a key pressed and let go as a player would.
package standin.game;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;

/** Presses the key mappings bound to a key, named as GLFW names it: a letter or digit, or F1 to F25. */
final class Keys {
    private Keys() {}

    static String press(String name) {
        String n = name.toUpperCase(java.util.Locale.ROOT);
        int key = n.matches("F\\d+") ? 289 + Integer.parseInt(n.substring(1)) : n.length() == 1 ? n.charAt(0) : -1;
        int pressed = 0;
        for (KeyMapping m : KeyMappingHelper.mappings()) {
            if (m.getKey() != key) continue;
            m.setDown(true);
            m.setDown(false);
            pressed++;
        }
        return "pressed " + n + (pressed == 0 ? " (bound to nothing)" : " (" + pressed + " key mapping" + (pressed > 1 ? "s)" : ")"));
    }
}
