// Stand-in for Minecraft's SoundInstance (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getIdentifier();
}
