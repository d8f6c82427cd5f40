// Stand-in for Minecraft's ClientboundTakeItemEntityPacket (host; not rebuilt): an entity picking up an item.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public class ClientboundTakeItemEntityPacket implements Packet<ClientGamePacketListener> {
	/**
	 * Unlike Minecraft's packet, this stub defines no STREAM_CODEC, so the item, player and amount
	 * ids are only held in memory.
	 */
	public static final PacketType<ClientboundTakeItemEntityPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("take_item_entity"));

	private final int itemId;
	private final int playerId;
	private final int amount;

	public ClientboundTakeItemEntityPacket(int itemId, int playerId, int amount) {
		this.itemId = itemId;
		this.playerId = playerId;
		this.amount = amount;
	}

	public int getItemId() {
		return itemId;
	}

	public int getPlayerId() {
		return playerId;
	}

	public int getAmount() {
		return amount;
	}

	@Override
	public PacketType<ClientboundTakeItemEntityPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleTakeItemEntity(this);
	}
}
