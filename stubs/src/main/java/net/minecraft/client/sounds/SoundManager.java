// Stand-in for Minecraft's SoundManager (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.sounds;

public class SoundManager {
    public final SoundEngine soundEngine = new SoundEngine();
}
