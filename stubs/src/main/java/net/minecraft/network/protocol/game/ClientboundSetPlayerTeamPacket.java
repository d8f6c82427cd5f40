// Stand-in for Minecraft's ClientboundSetPlayerTeamPacket (host; not rebuilt): a team being created, removed, changed or joined.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public class ClientboundSetPlayerTeamPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetPlayerTeamPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_player_team"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetPlayerTeamPacket> STREAM_CODEC = Packet.codec(ClientboundSetPlayerTeamPacket::write, ClientboundSetPlayerTeamPacket::new);
	private static final int METHOD_ADD = 0;
	private static final int METHOD_REMOVE = 1;
	private static final int METHOD_CHANGE = 2;
	private static final int METHOD_JOIN = 3;
	private static final int METHOD_LEAVE = 4;
	private final int method;
	private final String name;
	private final Collection<String> players;
	private final Optional<Parameters> parameters;

	public ClientboundSetPlayerTeamPacket(String name, int method, Optional<Parameters> parameters, Collection<String> players) {
		this.name = name;
		this.method = method;
		this.parameters = parameters;
		this.players = List.copyOf(players);
	}

	private ClientboundSetPlayerTeamPacket(RegistryFriendlyByteBuf input) {
		this.name = input.readUtf();
		this.method = input.readByte();
		this.parameters = shouldHaveParameters(method) ? Optional.of(new Parameters(input)) : Optional.empty();
		this.players = shouldHavePlayerList(method) ? input.readList(FriendlyByteBuf::readUtf) : List.of();
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeUtf(name);
		output.writeByte(method);
		if (shouldHaveParameters(method)) {
			parameters.orElseThrow(() -> new IllegalStateException("Parameters not present, but method is" + method)).write(output);
		}
		if (shouldHavePlayerList(method)) {
			output.writeCollection(players, FriendlyByteBuf::writeUtf);
		}
	}

	private static boolean shouldHavePlayerList(int method) {
		return method == METHOD_ADD || method == METHOD_JOIN || method == METHOD_LEAVE;
	}

	private static boolean shouldHaveParameters(int method) {
		return method == METHOD_ADD || method == METHOD_CHANGE;
	}

	@Nullable
	public Action getPlayerAction() {
		return switch (method) {
			case METHOD_ADD, METHOD_JOIN -> Action.ADD;
			case METHOD_LEAVE -> Action.REMOVE;
			default -> null;
		};
	}

	@Nullable
	public Action getTeamAction() {
		return switch (method) {
			case METHOD_ADD -> Action.ADD;
			case METHOD_REMOVE -> Action.REMOVE;
			default -> null;
		};
	}

	public String getName() {
		return name;
	}

	public Collection<String> getPlayers() {
		return players;
	}

	public Optional<Parameters> getParameters() {
		return parameters;
	}

	public enum Action {
		ADD,
		REMOVE
	}

	/**
	 * Unlike Minecraft's Parameters, which also has getters for nametag visibility, collision rule
	 * and colour, this stub only exposes display name, options, prefix and suffix.
	 */
	public static class Parameters {
		private final Component displayName;
		private final Component playerPrefix;
		private final Component playerSuffix;
		private final String nametagVisibility;
		private final String collisionRule;
		private final int color;
		private final int options;

		public Parameters(Component displayName, Component playerPrefix, Component playerSuffix, String nametagVisibility, String collisionRule,
				int color, int options) {
			this.displayName = displayName;
			this.playerPrefix = playerPrefix;
			this.playerSuffix = playerSuffix;
			this.nametagVisibility = nametagVisibility;
			this.collisionRule = collisionRule;
			this.color = color;
			this.options = options;
		}

		Parameters(RegistryFriendlyByteBuf input) {
			this.displayName = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(input);
			this.options = input.readByte();
			this.nametagVisibility = input.readUtf(40);
			this.collisionRule = input.readUtf(40);
			this.color = input.readVarInt();
			this.playerPrefix = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(input);
			this.playerSuffix = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(input);
		}

		void write(RegistryFriendlyByteBuf output) {
			ComponentSerialization.TRUSTED_STREAM_CODEC.encode(output, displayName);
			output.writeByte(options);
			output.writeUtf(nametagVisibility);
			output.writeUtf(collisionRule);
			output.writeVarInt(color);
			ComponentSerialization.TRUSTED_STREAM_CODEC.encode(output, playerPrefix);
			ComponentSerialization.TRUSTED_STREAM_CODEC.encode(output, playerSuffix);
		}

		public Component getDisplayName() {
			return displayName;
		}

		public int getOptions() {
			return options;
		}

		public Component getPlayerPrefix() {
			return playerPrefix;
		}

		public Component getPlayerSuffix() {
			return playerSuffix;
		}
	}

	@Override
	public PacketType<ClientboundSetPlayerTeamPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetPlayerTeamPacket(this);
	}
}
