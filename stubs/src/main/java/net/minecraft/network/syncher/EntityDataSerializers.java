// Stand-in for Minecraft's EntityDataSerializers (host; not rebuilt): the synced data types, numbered as the game numbers them.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.IdMapper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class EntityDataSerializers {
	/**
	 * Only a few of the game's serializers are registered, at the game's ids, so ids such as 5 to
	 * 7 are unmapped and getSerializer gives null for them, where the game has a serializer.
	 */
	private static final IdMapper<EntityDataSerializer<?>> SERIALIZERS = new IdMapper<>(16);
	public static final EntityDataSerializer<Byte> BYTE = register(0, EntityDataSerializer.forValueType(ByteBufCodecs.BYTE));
	public static final EntityDataSerializer<Integer> INT = register(1, EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT));
	public static final EntityDataSerializer<Long> LONG = register(2, EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG));
	public static final EntityDataSerializer<Float> FLOAT = register(3, EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT));
	public static final EntityDataSerializer<String> STRING = register(4, EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8));
	public static final EntityDataSerializer<Boolean> BOOLEAN = register(8, EntityDataSerializer.forValueType(ByteBufCodecs.BOOL));
	public static final EntityDataSerializer<BlockPos> BLOCK_POS = register(10, EntityDataSerializer.forValueType(
			StreamCodec.<FriendlyByteBuf, BlockPos>of(FriendlyByteBuf::writeBlockPos, FriendlyByteBuf::readBlockPos)));
	public static final EntityDataSerializer<Direction> DIRECTION = register(12, EntityDataSerializer.forValueType(
			StreamCodec.<FriendlyByteBuf, Direction>of(FriendlyByteBuf::writeEnum, buf -> buf.readEnum(Direction.class))));

	private EntityDataSerializers() {
	}

	private static <T> EntityDataSerializer<T> register(int id, EntityDataSerializer<T> serializer) {
		SERIALIZERS.addMapping(serializer, id);
		return serializer;
	}

	public static void registerSerializer(EntityDataSerializer<?> serializer) {
		SERIALIZERS.add(serializer);
	}

	public static EntityDataSerializer<?> getSerializer(int id) {
		return SERIALIZERS.byId(id);
	}

	public static int getSerializedId(EntityDataSerializer<?> serializer) {
		return SERIALIZERS.getId(serializer);
	}
}
