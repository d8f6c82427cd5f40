/*
 * Builds identifiers in the mod's namespace, so "skins" gives flashreplay:skins.
 */
package com.mivefen.flashreplay;

import net.minecraft.resources.Identifier;

public final class FlashReplayResourceLocations {

    public static final String PUBLIC_NAMESPACE = "flashreplay";

    private FlashReplayResourceLocations() {
    }

    public static Identifier createPublicResourceLocation(String value) {
        return Identifier.fromNamespaceAndPath(PUBLIC_NAMESPACE, value);
    }
}
