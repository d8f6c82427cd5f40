// Stand-in for Minecraft's ParticleStatus (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.server.level;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
