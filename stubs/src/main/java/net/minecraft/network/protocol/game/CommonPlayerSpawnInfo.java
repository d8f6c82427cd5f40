// Stand-in for Minecraft's CommonPlayerSpawnInfo (host; not rebuilt): the spawn details shared by the login and respawn packets.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public record CommonPlayerSpawnInfo(Holder<DimensionType> dimensionType, ResourceKey<Level> dimension, long seed, GameType gameType,
		GameType previousGameType, boolean isDebug, boolean isFlat, int portalCooldown, int seaLevel) {
}
