// Stand-in for Minecraft's MouseButtonInfo (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
