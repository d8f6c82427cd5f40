// Stand-in for Minecraft's MapDecoration (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.saveddata.maps;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public record MapDecoration(String type, byte x, byte y, byte rot, Optional<Component> name) {
}
