// Stand-in for Minecraft's ClientboundLevelEventPacket (host; not rebuilt): a numbered world event at a block.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public class ClientboundLevelEventPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundLevelEventPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("level_event"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundLevelEventPacket> STREAM_CODEC = Packet.codec(ClientboundLevelEventPacket::write, ClientboundLevelEventPacket::new);
	private final int type;
	private final BlockPos pos;
	private final int data;
	private final boolean globalEvent;

	public ClientboundLevelEventPacket(int type, BlockPos pos, int data, boolean globalEvent) {
		this.type = type;
		this.pos = pos.immutable();
		this.data = data;
		this.globalEvent = globalEvent;
	}

	private ClientboundLevelEventPacket(FriendlyByteBuf input) {
		this.type = input.readInt();
		this.pos = input.readBlockPos();
		this.data = input.readInt();
		this.globalEvent = input.readBoolean();
	}

	private void write(FriendlyByteBuf output) {
		output.writeInt(type);
		output.writeBlockPos(pos);
		output.writeInt(data);
		output.writeBoolean(globalEvent);
	}

	public boolean isGlobalEvent() {
		return globalEvent;
	}

	public int getType() {
		return type;
	}

	public int getData() {
		return data;
	}

	public BlockPos getPos() {
		return pos;
	}

	@Override
	public PacketType<ClientboundLevelEventPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleLevelEvent(this);
	}
}
