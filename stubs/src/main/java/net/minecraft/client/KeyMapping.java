package net.minecraft.client;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Stand-in for the game (Minecraft): only what this mod calls, written from its callers. */
public class KeyMapping {
    /** The group a key is listed under in the controls screen. */
    public record Category(String id) {
        public static final Category MISC = new Category("misc");
    }

    private final String name;
    private final Category category;
    private final int defaultKey;
    private int key;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.key = defaultKey;
        this.category = category;
    }

    public String getName() { return name; }

    public Category getCategory() { return category; }

    public int getDefaultKey() { return defaultKey; }

    public int getKey() { return key; }

    public void setKey(int key) { this.key = key; }

    public boolean isDown() { return down; }

    /** The bound key went down (queues a click) or up. */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    /** Takes one queued click, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return event.key() == key;
    }

    /** The bound key's name. */
    public Component getTranslatedKeyMessage() {
        return Component.literal(keyName(key));
    }

    /** GLFW key codes: printable ASCII keys by their character, F1..F25, else the code. */
    static String keyName(int key) {
        if (key == 32) return "Space";
        if (key > 32 && key < 97) return String.valueOf((char) key);
        if (key >= 290 && key <= 314) return "F" + (key - 289);
        return "Key " + key;
    }
}
