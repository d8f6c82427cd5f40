// Stand-in for Minecraft's Sound (host; not rebuilt): a resolved sound file location.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public class Sound {
    private final Identifier location;

    public Sound(Identifier location) {
        this.location = location;
    }

    public Identifier getLocation() { return this.location; }
}
