// Stand-in for Minecraft's CommonPlayerSpawnInfo (host; not rebuilt): the spawn details shared by the login and respawn packets.
package net.minecraft.network.protocol.game;

import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public record CommonPlayerSpawnInfo(Holder<DimensionType> dimensionType, ResourceKey<Level> dimension, long seed, GameType gameType,
		GameType previousGameType, boolean isDebug, boolean isFlat, Optional<GlobalPos> lastDeathLocation, int portalCooldown, int seaLevel) {
	public CommonPlayerSpawnInfo(RegistryFriendlyByteBuf buf) {
		this(ByteBufCodecs.holderRegistry(Registries.DIMENSION_TYPE).decode(buf), buf.readResourceKey(Registries.DIMENSION), buf.readLong(),
				GameType.byId(buf.readByte()), readNullableGameType(buf), buf.readBoolean(), buf.readBoolean(),
				buf.readOptional(input -> new GlobalPos(input.readResourceKey(Registries.DIMENSION), input.readBlockPos())),
				buf.readVarInt(), buf.readVarInt());
	}

	private static GameType readNullableGameType(RegistryFriendlyByteBuf buf) {
		byte id = buf.readByte();
		return id == -1 ? null : GameType.byId(id);
	}

	public void write(RegistryFriendlyByteBuf buf) {
		ByteBufCodecs.holderRegistry(Registries.DIMENSION_TYPE).encode(buf, dimensionType);
		buf.writeResourceKey(dimension);
		buf.writeLong(seed);
		buf.writeByte(gameType.getId());
		buf.writeByte(previousGameType == null ? -1 : previousGameType.getId());
		buf.writeBoolean(isDebug);
		buf.writeBoolean(isFlat);
		buf.writeOptional(lastDeathLocation, (output, pos) -> {
			output.writeResourceKey(pos.dimension());
			output.writeBlockPos(pos.pos());
		});
		buf.writeVarInt(portalCooldown);
		buf.writeVarInt(seaLevel);
	}
}
