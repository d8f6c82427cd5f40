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
        // Reads the stub Window's settable key set, where Minecraft asks GLFW for the key's state.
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
            return this.map.computeIfAbsent(value, v -> new Key(this.defaultPrefix + "." + suffix(v), this, v));
        }

        private String suffix(int value) {
            if (this == MOUSE) {
                return switch (value) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> String.valueOf(value + 1);
                };
            }
            if (this == KEYSYM) {
                if (value == -1) return "unknown";
                if (value >= 65 && value <= 90) return String.valueOf((char) (value + 32));
                if (value >= 48 && value <= 57) return String.valueOf((char) value);
                switch (value) {
                    case 32: return "space";
                    case 256: return "escape";
                    case 257: return "enter";
                    case 258: return "tab";
                    case 340: return "left.shift";
                    case 341: return "left.control";
                    case 342: return "left.alt";
                    case 344: return "right.shift";
                    default: break;
                }
            }
            // Any other code is named by its number here, whereas Minecraft gives every GLFW key
            // its own name, such as key.keyboard.f1.
            return String.valueOf(value);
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
