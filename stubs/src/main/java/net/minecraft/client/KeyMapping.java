// Stand-in for Minecraft's KeyMapping (host; not rebuilt): name, key and category, with a down state and click count
// set by click()/set() (the launcher or a test stands in for GLFW input).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();
    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = this.key;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
            MAP.computeIfAbsent(this.key, k -> new ArrayList<>()).add(this);
        }
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : mappingsFor(key)) {
            mapping.clickCount++;
        }
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : mappingsFor(key)) {
            mapping.setDown(down);
        }
    }

    private static List<KeyMapping> mappingsFor(InputConstants.Key key) {
        synchronized (ALL) {
            return List.copyOf(MAP.getOrDefault(key, List.of()));
        }
    }

    public static void releaseAll() {
        synchronized (ALL) {
            ALL.values().forEach(KeyMapping::release);
        }
    }

    public static void resetMapping() {
        synchronized (ALL) {
            MAP.clear();
            for (KeyMapping mapping : ALL.values()) {
                MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
            }
        }
    }

    public boolean isDown() { return this.isDown; }

    public void setDown(boolean down) { this.isDown = down; }

    public boolean consumeClick() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }

    private void release() {
        this.clickCount = 0;
        this.setDown(false);
    }

    public String getName() { return this.name; }
    public InputConstants.Key getKey() { return this.key; }
    public InputConstants.Key getDefaultKey() { return this.defaultKey; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean isUnbound() { return this.key.equals(InputConstants.UNKNOWN); }
    public boolean same(KeyMapping other) { return this.key.equals(other.key); }
    public Component getTranslatedKeyMessage() { return this.key.getDisplayName(); }
    public String saveString() { return this.key.getName(); }

    public record Category(Identifier id) {
        public static final Category MOVEMENT = new Category(Identifier.withDefaultNamespace("movement"));
        public static final Category GAMEPLAY = new Category(Identifier.withDefaultNamespace("gameplay"));
        public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));
    }
}
