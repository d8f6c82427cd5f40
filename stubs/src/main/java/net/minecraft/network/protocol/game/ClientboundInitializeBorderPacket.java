// Stand-in for Minecraft's ClientboundInitializeBorderPacket (host; not rebuilt): the whole world border state.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.border.WorldBorder;

public class ClientboundInitializeBorderPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundInitializeBorderPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("initialize_border"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundInitializeBorderPacket> STREAM_CODEC = Packet.codec(ClientboundInitializeBorderPacket::write, ClientboundInitializeBorderPacket::new);
	private final double newCenterX;
	private final double newCenterZ;
	private final double oldSize;
	private final double newSize;
	private final long lerpTime;
	private final int newAbsoluteMaxSize;
	private final int warningBlocks;
	private final int warningTime;

	public ClientboundInitializeBorderPacket(WorldBorder border) {
		this.newCenterX = border.getCenterX();
		this.newCenterZ = border.getCenterZ();
		this.oldSize = border.getSize();
		this.newSize = border.getLerpTarget();
		this.lerpTime = border.getLerpRemainingTime();
		this.newAbsoluteMaxSize = border.getAbsoluteMaxSize();
		this.warningBlocks = border.getWarningBlocks();
		this.warningTime = border.getWarningTime();
	}

	private ClientboundInitializeBorderPacket(FriendlyByteBuf input) {
		this.newCenterX = input.readDouble();
		this.newCenterZ = input.readDouble();
		this.oldSize = input.readDouble();
		this.newSize = input.readDouble();
		this.lerpTime = input.readVarLong();
		this.newAbsoluteMaxSize = input.readVarInt();
		this.warningBlocks = input.readVarInt();
		this.warningTime = input.readVarInt();
	}

	private void write(FriendlyByteBuf output) {
		output.writeDouble(newCenterX);
		output.writeDouble(newCenterZ);
		output.writeDouble(oldSize);
		output.writeDouble(newSize);
		output.writeVarLong(lerpTime);
		output.writeVarInt(newAbsoluteMaxSize);
		output.writeVarInt(warningBlocks);
		output.writeVarInt(warningTime);
	}

	public double getNewCenterX() {
		return newCenterX;
	}

	public double getNewCenterZ() {
		return newCenterZ;
	}

	public double getOldSize() {
		return oldSize;
	}

	public double getNewSize() {
		return newSize;
	}

	public long getLerpTime() {
		return lerpTime;
	}

	public int getNewAbsoluteMaxSize() {
		return newAbsoluteMaxSize;
	}

	public int getWarningBlocks() {
		return warningBlocks;
	}

	public int getWarningTime() {
		return warningTime;
	}

	@Override
	public PacketType<ClientboundInitializeBorderPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleInitializeBorder(this);
	}
}
