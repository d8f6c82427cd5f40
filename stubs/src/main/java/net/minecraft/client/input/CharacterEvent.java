// Stand-in for Minecraft's CharacterEvent (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
