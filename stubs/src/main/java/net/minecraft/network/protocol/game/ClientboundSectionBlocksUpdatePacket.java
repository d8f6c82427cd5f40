// Stand-in for Minecraft's ClientboundSectionBlocksUpdatePacket (host; not rebuilt): several block changes in one section.
package net.minecraft.network.protocol.game;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSectionBlocksUpdatePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("section_blocks_update"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSectionBlocksUpdatePacket> STREAM_CODEC = Packet.codec(ClientboundSectionBlocksUpdatePacket::write, ClientboundSectionBlocksUpdatePacket::new);
	private final SectionPos sectionPos;
	private final short[] positions;
	private final BlockState[] states;

	/**
	 * Keeps the given arrays as they are, while Minecraft's public constructor takes a set of
	 * changed positions and a chunk section and copies each state from that section.
	 */
	public ClientboundSectionBlocksUpdatePacket(SectionPos sectionPos, short[] positions, BlockState[] states) {
		this.sectionPos = sectionPos;
		this.positions = positions;
		this.states = states;
	}

	private ClientboundSectionBlocksUpdatePacket(FriendlyByteBuf input) {
		this.sectionPos = SectionPos.of(input.readLong());
		int count = input.readVarInt();
		this.positions = new short[count];
		this.states = new BlockState[count];
		for (int i = 0; i < count; i++) {
			long packed = input.readVarLong();
			positions[i] = (short) (packed & 4095L);
			states[i] = Block.BLOCK_STATE_REGISTRY.byId((int) (packed >>> 12));
		}
	}

	private void write(FriendlyByteBuf output) {
		output.writeLong(sectionPos.asLong());
		output.writeVarInt(positions.length);
		for (int i = 0; i < positions.length; i++) {
			output.writeVarLong((long) Block.getId(states[i]) << 12 | positions[i]);
		}
	}

	public void runUpdates(BiConsumer<BlockPos, BlockState> consumer) {
		for (int i = 0; i < positions.length; i++) {
			short packed = positions[i];
			BlockPos pos = new BlockPos(sectionPos.minBlockX() + (packed >>> 8 & 15), sectionPos.minBlockY() + (packed & 15),
					sectionPos.minBlockZ() + (packed >>> 4 & 15));
			consumer.accept(pos, states[i]);
		}
	}

	@Override
	public PacketType<ClientboundSectionBlocksUpdatePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleChunkBlocksUpdate(this);
	}
}
