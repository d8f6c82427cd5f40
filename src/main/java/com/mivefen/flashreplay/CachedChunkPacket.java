/*
 * Computes a 64-bit content fingerprint for a chunk-with-light packet once, at construction, and
 * uses it together with the chunk coordinates as the identity for hashCode and equals. The
 * fingerprint feeds the coordinates, the raw chunk bytes, the serialized light data, the
 * heightmaps and the block entities into one streaming XXH64 hash. Heightmaps and block entities
 * are put in a fixed order first, so two packets with the same content in a different order hash
 * alike.
 */
package com.mivefen.flashreplay;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.Heightmap;

public class CachedChunkPacket {

	private static final long XXH64_SEED = 0x9E3779B97F4A7C15L;
	private static final XXHashFactory XXH_FACTORY = XXHashFactory.fastestInstance();

	private final int x;
	private final int z;

	/**
	 * Fixed at construction; equals treats two packets as the same when this value and x, z match,
	 * without comparing the packet bytes.
	 */
	public final long longHashCode;

	public CachedChunkPacket(ClientboundLevelChunkWithLightPacket packet) {
		this.x = packet.getX();
		this.z = packet.getZ();

		// pre-calculate hashcode
		this.longHashCode = computePacketHash(packet);
	}

	private static long computePacketHash(ClientboundLevelChunkWithLightPacket packet) {
		StreamingXXHash64 hash = XXH_FACTORY.newStreamingHash64(XXH64_SEED);

		// Coordinates go in as big-endian bytes via intToByteArray, so chunk (1, 2) feeds 00 00 00
		// 01 and then 00 00 00 02.
		hash.update(intToByteArray(packet.getX()), 0, Integer.BYTES);
		hash.update(intToByteArray(packet.getZ()), 0, Integer.BYTES);

		byte[] chunkData = packet.getChunkData().buffer;
		hash.update(chunkData, 0, /*size=*/chunkData.length);

		// One heap-backed scratch buffer is reused for the light data, the heightmaps and the
		// block-entity NBT; array() plus writerIndex() yields exactly the bytes just written, and
		// each reset keeps earlier contents out of the next update.
		FriendlyByteBuf frenBuffer = new FriendlyByteBuf(Unpooled.buffer());
		packet.lightData.write(frenBuffer);
		hash.update(frenBuffer.array(), 0, /*size=*/frenBuffer.writerIndex());

		frenBuffer.resetWriterIndex();
		hashHeightmaps(hash, frenBuffer, packet.getChunkData().getHeightmaps());

		// Block entities are hashed from a sorted copy keyed by (y << 8) | packedXZ, which leaves
		// the packet's own list untouched; for example y=3 and packedXZ=0x12 give key 0x312.
		final List<ClientboundLevelChunkPacketData.BlockEntityInfo> copy = new ArrayList<>(packet.getChunkData().blockEntitiesData);
		copy.sort(Comparator.comparingInt(info -> (info.y << 8) | info.packedXZ));
		for (ClientboundLevelChunkPacketData.BlockEntityInfo blockEntitiesData : copy) {
			// Only the low byte of packedXZ is hashed.
			hash.update(new byte[]{(byte) blockEntitiesData.packedXZ}, 0, 1);
			hash.update(intToByteArray(blockEntitiesData.y), 0, Integer.BYTES);

			byte[] keyBytes = BlockEntityType.getKey(blockEntitiesData.type)
					.toString().getBytes(StandardCharsets.UTF_8);
			hash.update(keyBytes, 0, /*size=*/keyBytes.length);

			if (blockEntitiesData.tag != null) {
				frenBuffer.writeNbt(blockEntitiesData.tag);
				hash.update(frenBuffer.array(), 0, frenBuffer.writerIndex());
				frenBuffer.resetWriterIndex();
			} else {
				// Hashes a fixed marker when there is no tag, so entries without a tag still add
				// bytes of their own.
				final byte[] NO_TAG = "NO_TAG".getBytes(StandardCharsets.UTF_8);
				hash.update(NO_TAG, 0, NO_TAG.length);
			}
		}

		return hash.getValue();
	}

	private static void hashHeightmaps(StreamingXXHash64 hash, FriendlyByteBuf buffer,
			Map<Heightmap.Types, long[]> heightmaps) {
		// Sorts entries by enum name so map iteration order cannot change the hash; each entry
		// hashes its name, then a VarInt length and each long, written through the scratch buffer.
		heightmaps.entrySet().stream().sorted(Comparator.comparing(entry -> entry.getKey().name()))
				.forEach(entry -> {
					byte[] keyBytes = entry.getKey().name().getBytes(StandardCharsets.UTF_8);
					hash.update(keyBytes, 0, /*size=*/keyBytes.length);

					long[] values = entry.getValue();
					buffer.writeVarInt(values.length);
					for (long value : values) {
						buffer.writeLong(value);
					}
					hash.update(buffer.array(), 0, buffer.writerIndex());
					buffer.resetWriterIndex();
				});
	}

	private static byte[] intToByteArray(int value) {
		return new byte[] {
				(byte) (value >>> 24),
				(byte) (value >>> 16),
				(byte) (value >>> 8),
				(byte) (value)
		};
	}

	@Override
	public int hashCode() {
		// Truncates to the low 32 bits of the precomputed hash.
		return (int) this.longHashCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o instanceof CachedChunkPacket that) {
			return this.longHashCode == that.longHashCode && this.x == that.x && this.z == that.z;
		}

		return false;
	}
}
