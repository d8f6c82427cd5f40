// Stand-in for Minecraft's ClientboundContainerSetSlotPacket (host; not rebuilt): one container slot's item.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class ClientboundContainerSetSlotPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundContainerSetSlotPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("container_set_slot"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundContainerSetSlotPacket> STREAM_CODEC = Packet.codec(ClientboundContainerSetSlotPacket::write, ClientboundContainerSetSlotPacket::new);
	private final int containerId;
	private final int stateId;
	private final int slot;
	private final ItemStack itemStack;

	public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack) {
		this.containerId = containerId;
		this.stateId = stateId;
		this.slot = slot;
		this.itemStack = itemStack.copy();
	}

	private ClientboundContainerSetSlotPacket(RegistryFriendlyByteBuf input) {
		this.containerId = input.readVarInt();
		this.stateId = input.readVarInt();
		this.slot = input.readShort();
		this.itemStack = ItemStack.OPTIONAL_STREAM_CODEC.decode(input);
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeVarInt(containerId);
		output.writeVarInt(stateId);
		output.writeShort(slot);
		ItemStack.OPTIONAL_STREAM_CODEC.encode(output, itemStack);
	}

	public int getContainerId() {
		return containerId;
	}

	public int getSlot() {
		return slot;
	}

	public ItemStack getItem() {
		return itemStack;
	}

	public int getStateId() {
		return stateId;
	}

	@Override
	public PacketType<ClientboundContainerSetSlotPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleContainerSetSlot(this);
	}
}
