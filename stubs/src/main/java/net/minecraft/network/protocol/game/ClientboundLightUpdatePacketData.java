// Stand-in for Minecraft's ClientboundLightUpdatePacketData (host; not rebuilt): a chunk column's sky and block light sections.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLightUpdatePacketData {
	private static final int MAX_DATA_LAYER_SIZE = 2048;
	private final BitSet skyYMask;
	private final BitSet blockYMask;
	private final BitSet emptySkyYMask;
	private final BitSet emptyBlockYMask;
	private final List<byte[]> skyUpdates;
	private final List<byte[]> blockUpdates;

	// The stand-in light engine stores no light sections, so every mask starts empty.
	public ClientboundLightUpdatePacketData(ChunkPos pos, LevelLightEngine lightEngine, BitSet skyChanged, BitSet blockChanged) {
		// The position, light engine and both changed-section masks are ignored here, so this data
		// always carries no sections, unlike Minecraft, which fills the masks and byte arrays from
		// the light engine for each changed section.
		this.skyYMask = new BitSet();
		this.blockYMask = new BitSet();
		this.emptySkyYMask = new BitSet();
		this.emptyBlockYMask = new BitSet();
		this.skyUpdates = new ArrayList<>();
		this.blockUpdates = new ArrayList<>();
	}

	public ClientboundLightUpdatePacketData(FriendlyByteBuf input, int x, int z) {
		this.skyYMask = input.readBitSet();
		this.blockYMask = input.readBitSet();
		this.emptySkyYMask = input.readBitSet();
		this.emptyBlockYMask = input.readBitSet();
		this.skyUpdates = input.readList(buf -> buf.readByteArray(MAX_DATA_LAYER_SIZE));
		this.blockUpdates = input.readList(buf -> buf.readByteArray(MAX_DATA_LAYER_SIZE));
	}

	public void write(FriendlyByteBuf output) {
		output.writeBitSet(skyYMask);
		output.writeBitSet(blockYMask);
		output.writeBitSet(emptySkyYMask);
		output.writeBitSet(emptyBlockYMask);
		output.writeCollection(skyUpdates, FriendlyByteBuf::writeByteArray);
		output.writeCollection(blockUpdates, FriendlyByteBuf::writeByteArray);
	}

	public BitSet getSkyYMask() {
		return skyYMask;
	}

	public BitSet getEmptySkyYMask() {
		return emptySkyYMask;
	}

	public List<byte[]> getSkyUpdates() {
		return skyUpdates;
	}

	public BitSet getBlockYMask() {
		return blockYMask;
	}

	public BitSet getEmptyBlockYMask() {
		return emptyBlockYMask;
	}

	public List<byte[]> getBlockUpdates() {
		return blockUpdates;
	}
}
