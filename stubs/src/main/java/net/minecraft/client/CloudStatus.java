// Stand-in for Minecraft's CloudStatus (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY;
}
