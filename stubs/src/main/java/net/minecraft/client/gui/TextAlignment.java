// Stand-in for Minecraft's TextAlignment (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.gui;

public enum TextAlignment {
    LEFT, CENTER, RIGHT;

    public int calculateLeft(int anchor, int width) {
        return switch (this) {
            case LEFT -> anchor;
            case CENTER -> anchor - width / 2;
            case RIGHT -> anchor - width;
        };
    }
}
