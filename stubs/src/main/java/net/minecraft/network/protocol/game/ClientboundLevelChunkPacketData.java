// Stand-in for Minecraft's ClientboundLevelChunkPacketData (host; not rebuilt): a chunk's heightmaps, section bytes and block entities.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientboundLevelChunkPacketData {
	private static final int TWO_MEGABYTES = 2097152;
	private final Map<Heightmap.Types, long[]> heightmaps;
	public final byte[] buffer;
	public final List<BlockEntityInfo> blockEntitiesData;

	// The stand-in level chunk holds no sections, heightmaps or block entities to serialize.
	public ClientboundLevelChunkPacketData(LevelChunk chunk) {
		// The chunk argument is never read, so every packet built from a chunk here carries empty
		// heightmaps, a zero-length section buffer and no block entities, unlike Minecraft, which
		// serializes the chunk's sections, heightmaps and block entities into these fields.
		this.heightmaps = new EnumMap<>(Heightmap.Types.class);
		this.buffer = new byte[0];
		this.blockEntitiesData = new ArrayList<>();
	}

	public ClientboundLevelChunkPacketData(RegistryFriendlyByteBuf input, int x, int z) {
		this.heightmaps = input.readMap(buf -> Heightmap.Types.values()[buf.readVarInt()], FriendlyByteBuf::readLongArray);
		int size = input.readVarInt();
		if (size > TWO_MEGABYTES) {
			throw new RuntimeException("Chunk Packet trying to allocate too much memory on read.");
		}
		this.buffer = new byte[size];
		input.readBytes(buffer);
		this.blockEntitiesData = input.readList(BlockEntityInfo::new);
	}

	public void write(RegistryFriendlyByteBuf output) {
		output.writeMap(heightmaps, (buf, type) -> buf.writeVarInt(type.ordinal()), FriendlyByteBuf::writeLongArray);
		output.writeVarInt(buffer.length);
		output.writeBytes(buffer);
		output.writeCollection(blockEntitiesData, (buf, info) -> info.write(buf));
	}

	public FriendlyByteBuf getReadBuffer() {
		return new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer));
	}

	public Map<Heightmap.Types, long[]> getHeightmaps() {
		return heightmaps;
	}

	public Consumer<BlockEntityTagOutput> getBlockEntitiesTagsConsumer(int chunkX, int chunkZ) {
		return output -> {
			for (BlockEntityInfo info : blockEntitiesData) {
				int x = SectionPos.sectionToBlockCoord(chunkX) + SectionPos.sectionRelative(info.packedXZ >> 4);
				int z = SectionPos.sectionToBlockCoord(chunkZ) + SectionPos.sectionRelative(info.packedXZ);
				output.accept(new BlockPos(x, info.y, z), info.type, info.tag);
			}
		};
	}

	@FunctionalInterface
	public interface BlockEntityTagOutput {
		void accept(BlockPos pos, BlockEntityType<?> type, CompoundTag tag);
	}

	public static class BlockEntityInfo {
		public final int packedXZ;
		public final int y;
		public final BlockEntityType<?> type;
		public final CompoundTag tag;

		BlockEntityInfo(int packedXZ, int y, BlockEntityType<?> type, CompoundTag tag) {
			this.packedXZ = packedXZ;
			this.y = y;
			this.type = type;
			this.tag = tag;
		}

		private BlockEntityInfo(FriendlyByteBuf input) {
			this.packedXZ = input.readByte();
			this.y = input.readShort();
			this.type = BuiltInRegistries.BLOCK_ENTITY_TYPE.byId(input.readVarInt());
			this.tag = input.readNbt();
		}

		private void write(FriendlyByteBuf output) {
			output.writeByte(packedXZ);
			output.writeShort(y);
			output.writeVarInt(BuiltInRegistries.BLOCK_ENTITY_TYPE.getId(type));
			output.writeNbt(tag);
		}
	}
}
