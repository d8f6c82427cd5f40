// Stand-in for Minecraft's TextureManager (host; not rebuilt): registered textures by id.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture previous = this.byPath.put(id, texture);
        if (previous != null && previous != texture) {
            // An exception from close() propagates here; Minecraft catches and logs it instead.
            previous.close();
        }
    }

    public void release(Identifier id) {
        AbstractTexture texture = this.byPath.remove(id);
        if (texture != null) {
            texture.close();
        }
    }
}
