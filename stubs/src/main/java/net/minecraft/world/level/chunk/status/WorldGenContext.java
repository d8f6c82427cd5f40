// Stand-in for Minecraft's WorldGenContext (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerLevel;

public record WorldGenContext(ServerLevel level) {
}
