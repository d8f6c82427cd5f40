// Stand-in for Minecraft's SoundEngine (host; not rebuilt): only the members FlashReplay calls; no audio device is opened.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Library;

public class SoundEngine {
    /** Null: no audio device is opened here, so nothing is rendered from one. */
    public Library library;
}
