// Stand-in for Minecraft's DefaultPlayerSkin (host; not rebuilt): picks one of the built-in skins from the UUID.
package net.minecraft.client.resources;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import java.util.UUID;

public class DefaultPlayerSkin {
    /**
     * Two skins here against Minecraft's eighteen, so a UUID can pick a different skin.
     */
    private static final PlayerSkin[] DEFAULT_SKINS = {
            create("entity/player/slim/alex", PlayerModelType.SLIM),
            create("entity/player/wide/steve", PlayerModelType.WIDE)
    };

    private DefaultPlayerSkin() {}

    public static PlayerSkin get(UUID id) {
        return DEFAULT_SKINS[Math.floorMod(id.hashCode(), DEFAULT_SKINS.length)];
    }

    private static PlayerSkin create(String texture, PlayerModelType model) {
        return new PlayerSkin(new ClientAsset.ResourceTexture(Identifier.withDefaultNamespace(texture)), null, null, model, true);
    }
}
