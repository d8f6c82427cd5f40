// Stand-in for Minecraft's SoundInstance (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getIdentifier();

    Sound getSound();

    SoundSource getSource();

    double getX();

    double getY();

    double getZ();

    float getVolume();

    float getPitch();
}
