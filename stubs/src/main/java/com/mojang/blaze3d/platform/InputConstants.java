// Stand-in for Minecraft's InputConstants (host; not rebuilt): key names and codes; key state comes from the Window stand-in.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_RSHIFT = 344;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> map = new HashMap<>();

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        public synchronized Key getOrCreate(int value) {
            return this.map.computeIfAbsent(value, v -> new Key(
                    v == -1 ? "key.keyboard.unknown" : this.defaultPrefix + "." + v, this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() { return this.type; }
        public int getValue() { return this.value; }
        public String getName() { return this.name; }
        public Component getDisplayName() { return Component.translatable(this.name); }

        @Override
        public String toString() { return this.name; }
    }
}
