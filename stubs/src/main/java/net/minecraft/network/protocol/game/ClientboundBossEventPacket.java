// Stand-in for Minecraft's ClientboundBossEventPacket (host; not rebuilt): a boss bar being added, removed or updated.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.BossEvent;

public class ClientboundBossEventPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundBossEventPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("boss_event"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundBossEventPacket> STREAM_CODEC = Packet.codec(ClientboundBossEventPacket::write, ClientboundBossEventPacket::new);
	private static final int FLAG_DARKEN = 1;
	private static final int FLAG_MUSIC = 2;
	private static final int FLAG_FOG = 4;
	private static final Operation REMOVE_OPERATION = new Operation() {
		@Override
		public OperationType getType() {
			return OperationType.REMOVE;
		}

		@Override
		public void dispatch(UUID id, Handler handler) {
			handler.remove(id);
		}

		@Override
		public void write(RegistryFriendlyByteBuf output) {
		}
	};
	private final UUID id;
	private final Operation operation;

	private ClientboundBossEventPacket(UUID id, Operation operation) {
		this.id = id;
		this.operation = operation;
	}

	private ClientboundBossEventPacket(RegistryFriendlyByteBuf input) {
		this.id = input.readUUID();
		this.operation = input.readEnum(OperationType.class).reader.apply(input);
	}

	// The stand-in BossEvent carries no darken/music/fog flags, so they are sent unset.
	public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
		return new ClientboundBossEventPacket(event.getId(), new AddOperation(event.getName(), event.getProgress(), event.getColor(), event.getOverlay(),
				false, false, false));
	}

	public static ClientboundBossEventPacket createRemovePacket(UUID id) {
		return new ClientboundBossEventPacket(id, REMOVE_OPERATION);
	}

	/**
	 * This stub has no factory for a properties update, unlike Minecraft's, which builds one from
	 * a BossEvent, so an UPDATE_PROPERTIES operation arises here only when a packet is decoded.
	 */
	public static ClientboundBossEventPacket createUpdateProgressPacket(BossEvent event) {
		return new ClientboundBossEventPacket(event.getId(), new UpdateProgressOperation(event.getProgress()));
	}

	public static ClientboundBossEventPacket createUpdateNamePacket(BossEvent event) {
		return new ClientboundBossEventPacket(event.getId(), new UpdateNameOperation(event.getName()));
	}

	public static ClientboundBossEventPacket createUpdateStylePacket(BossEvent event) {
		return new ClientboundBossEventPacket(event.getId(), new UpdateStyleOperation(event.getColor(), event.getOverlay()));
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeUUID(id);
		output.writeEnum(operation.getType());
		operation.write(output);
	}

	static int encodeProperties(boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
		return (darkenScreen ? FLAG_DARKEN : 0) | (playMusic ? FLAG_MUSIC : 0) | (createWorldFog ? FLAG_FOG : 0);
	}

	public void dispatch(Handler handler) {
		operation.dispatch(id, handler);
	}

	public interface Handler {
		default void add(UUID id, Component name, float progress, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay,
				boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
		}

		default void remove(UUID id) {
		}

		default void updateProgress(UUID id, float progress) {
		}

		default void updateName(UUID id, Component name) {
		}

		default void updateStyle(UUID id, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
		}

		default void updateProperties(UUID id, boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
		}
	}

	interface Operation {
		OperationType getType();

		void dispatch(UUID id, Handler handler);

		void write(RegistryFriendlyByteBuf output);
	}

	enum OperationType {
		ADD(AddOperation::read),
		REMOVE(input -> REMOVE_OPERATION),
		UPDATE_PROGRESS(input -> new UpdateProgressOperation(input.readFloat())),
		UPDATE_NAME(input -> new UpdateNameOperation(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(input))),
		UPDATE_STYLE(input -> new UpdateStyleOperation(input.readEnum(BossEvent.BossBarColor.class), input.readEnum(BossEvent.BossBarOverlay.class))),
		UPDATE_PROPERTIES(input -> {
			int flags = input.readUnsignedByte();
			return new UpdatePropertiesOperation((flags & FLAG_DARKEN) > 0, (flags & FLAG_MUSIC) > 0, (flags & FLAG_FOG) > 0);
		});

		final Function<RegistryFriendlyByteBuf, Operation> reader;

		OperationType(Function<RegistryFriendlyByteBuf, Operation> reader) {
			this.reader = reader;
		}
	}

	record AddOperation(Component name, float progress, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay, boolean darkenScreen,
			boolean playMusic, boolean createWorldFog) implements Operation {
		static AddOperation read(RegistryFriendlyByteBuf input) {
			Component name = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(input);
			float progress = input.readFloat();
			BossEvent.BossBarColor color = input.readEnum(BossEvent.BossBarColor.class);
			BossEvent.BossBarOverlay overlay = input.readEnum(BossEvent.BossBarOverlay.class);
			int flags = input.readUnsignedByte();
			return new AddOperation(name, progress, color, overlay, (flags & FLAG_DARKEN) > 0, (flags & FLAG_MUSIC) > 0, (flags & FLAG_FOG) > 0);
		}

		@Override
		public OperationType getType() {
			return OperationType.ADD;
		}

		@Override
		public void dispatch(UUID id, Handler handler) {
			handler.add(id, name, progress, color, overlay, darkenScreen, playMusic, createWorldFog);
		}

		@Override
		public void write(RegistryFriendlyByteBuf output) {
			ComponentSerialization.TRUSTED_STREAM_CODEC.encode(output, name);
			output.writeFloat(progress);
			output.writeEnum(color);
			output.writeEnum(overlay);
			output.writeByte(encodeProperties(darkenScreen, playMusic, createWorldFog));
		}
	}

	record UpdateProgressOperation(float progress) implements Operation {
		@Override
		public OperationType getType() {
			return OperationType.UPDATE_PROGRESS;
		}

		@Override
		public void dispatch(UUID id, Handler handler) {
			handler.updateProgress(id, progress);
		}

		@Override
		public void write(RegistryFriendlyByteBuf output) {
			output.writeFloat(progress);
		}
	}

	record UpdateNameOperation(Component name) implements Operation {
		@Override
		public OperationType getType() {
			return OperationType.UPDATE_NAME;
		}

		@Override
		public void dispatch(UUID id, Handler handler) {
			handler.updateName(id, name);
		}

		@Override
		public void write(RegistryFriendlyByteBuf output) {
			ComponentSerialization.TRUSTED_STREAM_CODEC.encode(output, name);
		}
	}

	record UpdateStyleOperation(BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) implements Operation {
		@Override
		public OperationType getType() {
			return OperationType.UPDATE_STYLE;
		}

		@Override
		public void dispatch(UUID id, Handler handler) {
			handler.updateStyle(id, color, overlay);
		}

		@Override
		public void write(RegistryFriendlyByteBuf output) {
			output.writeEnum(color);
			output.writeEnum(overlay);
		}
	}

	record UpdatePropertiesOperation(boolean darkenScreen, boolean playMusic, boolean createWorldFog) implements Operation {
		@Override
		public OperationType getType() {
			return OperationType.UPDATE_PROPERTIES;
		}

		@Override
		public void dispatch(UUID id, Handler handler) {
			handler.updateProperties(id, darkenScreen, playMusic, createWorldFog);
		}

		@Override
		public void write(RegistryFriendlyByteBuf output) {
			output.writeByte(encodeProperties(darkenScreen, playMusic, createWorldFog));
		}
	}

	@Override
	public PacketType<ClientboundBossEventPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleBossUpdate(this);
	}
}
