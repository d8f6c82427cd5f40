// Stand-in for Minecraft's MobEffect (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.effect;

public class MobEffect {
}
