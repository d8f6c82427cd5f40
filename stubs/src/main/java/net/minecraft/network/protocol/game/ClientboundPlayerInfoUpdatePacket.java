// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket (host; not rebuilt): tab list entries being added or changed.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundPlayerInfoUpdatePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("player_info_update"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundPlayerInfoUpdatePacket> STREAM_CODEC = Packet.codec(ClientboundPlayerInfoUpdatePacket::write, ClientboundPlayerInfoUpdatePacket::new);
	private final EnumSet<Action> actions;
	/**
	 * Public and reassignable here, while Minecraft keeps this list private and final.
	 */
	public List<Entry> entries;

	public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
		this.actions = actions;
		this.entries = players.stream().map(Entry::new).toList();
	}

	public ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) {
		this(EnumSet.of(action), List.of(player));
	}

	private ClientboundPlayerInfoUpdatePacket(RegistryFriendlyByteBuf input) {
		this.actions = EnumSet.noneOf(Action.class);
		int bits = input.readUnsignedByte();
		for (Action action : Action.values()) {
			if ((bits & 1 << action.ordinal()) != 0) {
				actions.add(action);
			}
		}
		this.entries = input.readList(buf -> {
			EntryBuilder builder = new EntryBuilder(buf.readUUID());
			for (Action action : actions) {
				action.reader.read(builder, (RegistryFriendlyByteBuf) buf);
			}
			return builder.build();
		});
	}

	private void write(RegistryFriendlyByteBuf output) {
		int bits = 0;
		for (Action action : actions) {
			bits |= 1 << action.ordinal();
		}
		output.writeByte(bits);
		output.writeCollection(entries, (buf, entry) -> {
			buf.writeUUID(entry.profileId());
			for (Action action : actions) {
				action.writer.write((RegistryFriendlyByteBuf) buf, entry);
			}
		});
	}

	public EnumSet<Action> actions() {
		return actions;
	}

	public List<Entry> entries() {
		return entries;
	}

	public List<Entry> newEntries() {
		return actions.contains(Action.ADD_PLAYER) ? entries : List.of();
	}

	public enum Action {
		ADD_PLAYER((entry, input) -> {
			String name = input.readUtf(16);
			entry.profile = new GameProfile(entry.profileId, name, ByteBufCodecs.GAME_PROFILE_PROPERTIES.decode(input));
		}, (output, entry) -> {
			GameProfile profile = Objects.requireNonNull(entry.profile());
			output.writeUtf(profile.name(), 16);
			ByteBufCodecs.GAME_PROFILE_PROPERTIES.encode(output, profile.properties());
		}),
		INITIALIZE_CHAT((entry, input) -> entry.chatSession = input.readNullable(buf -> new RemoteChatSession.Data(buf.readUUID(), buf.readByteArray())),
				(output, entry) -> output.writeNullable(entry.chatSession(), (buf, data) -> {
					buf.writeUUID(data.sessionId());
					buf.writeByteArray(data.profilePublicKey());
				})),
		UPDATE_GAME_MODE((entry, input) -> entry.gameMode = GameType.byId(input.readVarInt()),
				(output, entry) -> output.writeVarInt(entry.gameMode() == null ? 0 : entry.gameMode().getId())),
		UPDATE_LISTED((entry, input) -> entry.listed = input.readBoolean(), (output, entry) -> output.writeBoolean(entry.listed())),
		UPDATE_LATENCY((entry, input) -> entry.latency = input.readVarInt(), (output, entry) -> output.writeVarInt(entry.latency())),
		UPDATE_DISPLAY_NAME((entry, input) -> entry.displayName = input.readNullable(buf -> ComponentSerialization.TRUSTED_STREAM_CODEC.decode(input)),
				(output, entry) -> output.writeNullable(entry.displayName(), (buf, name) -> ComponentSerialization.TRUSTED_STREAM_CODEC.encode(output, name))),
		UPDATE_LIST_ORDER((entry, input) -> entry.listOrder = input.readVarInt(), (output, entry) -> output.writeVarInt(entry.listOrder())),
		UPDATE_HAT((entry, input) -> entry.showHat = input.readBoolean(), (output, entry) -> output.writeBoolean(entry.showHat()));

		final Reader reader;
		final Writer writer;

		Action(Reader reader, Writer writer) {
			this.reader = reader;
			this.writer = writer;
		}

		interface Reader {
			void read(EntryBuilder entry, RegistryFriendlyByteBuf input);
		}

		interface Writer {
			void write(RegistryFriendlyByteBuf output, Entry entry);
		}
	}

	public record Entry(UUID profileId, @Nullable GameProfile profile, boolean listed, int latency, GameType gameMode,
			@Nullable Component displayName, boolean showHat, int listOrder, @Nullable RemoteChatSession.Data chatSession) {
		/**
		 * Sets latency 0, the default game mode, no display name, hat shown, order 0 and no chat
		 * session as fixed values, while Minecraft reads each of these from the player.
		 */
		Entry(ServerPlayer player) {
			this(player.getUUID(), player.getGameProfile(), true, 0, GameType.DEFAULT_MODE, null, true, 0, null);
		}
	}

	static class EntryBuilder {
		final UUID profileId;
		GameProfile profile;
		boolean listed;
		int latency;
		GameType gameMode = GameType.DEFAULT_MODE;
		Component displayName;
		boolean showHat;
		int listOrder;
		RemoteChatSession.Data chatSession;

		EntryBuilder(UUID profileId) {
			this.profileId = profileId;
		}

		Entry build() {
			return new Entry(profileId, profile, listed, latency, gameMode, displayName, showHat, listOrder, chatSession);
		}
	}

	@Override
	public PacketType<ClientboundPlayerInfoUpdatePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handlePlayerInfoUpdate(this);
	}
}
