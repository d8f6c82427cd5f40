// Stand-in for Minecraft's ClientboundGameEventPacket (host; not rebuilt): a numbered game event with a float parameter.
package net.minecraft.network.protocol.game;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public class ClientboundGameEventPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundGameEventPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("game_event"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundGameEventPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeByte(packet.event.id);
				output.writeFloat(packet.param);
			},
			input -> new ClientboundGameEventPacket(Type.TYPES.get(input.readUnsignedByte()), input.readFloat()));
	public static final Type NO_RESPAWN_BLOCK_AVAILABLE = new Type(0);
	public static final Type START_RAINING = new Type(1);
	public static final Type STOP_RAINING = new Type(2);
	public static final Type CHANGE_GAME_MODE = new Type(3);
	public static final Type WIN_GAME = new Type(4);
	public static final Type DEMO_EVENT = new Type(5);
	public static final Type PLAY_ARROW_HIT_SOUND = new Type(6);
	public static final Type RAIN_LEVEL_CHANGE = new Type(7);
	public static final Type THUNDER_LEVEL_CHANGE = new Type(8);
	public static final Type PUFFER_FISH_STING = new Type(9);
	public static final Type GUARDIAN_ELDER_EFFECT = new Type(10);
	public static final Type IMMEDIATE_RESPAWN = new Type(11);
	public static final Type LIMITED_CRAFTING = new Type(12);
	public static final Type LEVEL_CHUNKS_LOAD_START = new Type(13);
	private final Type event;
	private final float param;

	public ClientboundGameEventPacket(Type event, float param) {
		this.event = event;
		this.param = param;
	}

	public Type getEvent() {
		return event;
	}

	public float getParam() {
		return param;
	}

	public static class Type {
		static final Map<Integer, Type> TYPES = new HashMap<>();
		final int id;

		public Type(int id) {
			this.id = id;
			TYPES.put(id, this);
		}
	}

	@Override
	public PacketType<ClientboundGameEventPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleGameEvent(this);
	}
}
