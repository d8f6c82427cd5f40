// Stand-in for Minecraft's GameProtocols (host; not rebuilt): the play-phase packet numbering; ids follow this stand-in's list, not the game's full table.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.ProtocolCodecBuilder;
import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;

public final class GameProtocols {
	/**
	 * Only this clientbound template exists, whereas the game also builds a serverbound play
	 * template, so serverbound packets such as the configuration acknowledgement have no play
	 * codec here.
	 */
	public static final Template CLIENTBOUND_TEMPLATE = new Template();

	private GameProtocols() {
	}

	private static StreamCodec<RegistryFriendlyByteBuf, Packet<? super ClientGamePacketListener>> clientboundCodec() {
		// Unlike the game's table, packets not added below, such as the mob effect and recipe
		// updates, are not part of this codec at all.
		return new ProtocolCodecBuilder<RegistryFriendlyByteBuf, ClientGamePacketListener>(PacketFlow.CLIENTBOUND)
				.add(ClientboundAddEntityPacket.TYPE, ClientboundAddEntityPacket.STREAM_CODEC)
				.add(ClientboundAnimatePacket.TYPE, ClientboundAnimatePacket.STREAM_CODEC)
				.add(ClientboundBlockDestructionPacket.TYPE, ClientboundBlockDestructionPacket.STREAM_CODEC)
				.add(ClientboundBlockUpdatePacket.TYPE, ClientboundBlockUpdatePacket.STREAM_CODEC)
				.add(ClientboundBossEventPacket.TYPE, ClientboundBossEventPacket.STREAM_CODEC)
				.add(ClientboundChangeDifficultyPacket.TYPE, ClientboundChangeDifficultyPacket.STREAM_CODEC)
				.add(ClientboundChunksBiomesPacket.TYPE, ClientboundChunksBiomesPacket.STREAM_CODEC)
				.add(ClientboundClearTitlesPacket.TYPE, ClientboundClearTitlesPacket.STREAM_CODEC)
				.add(ClientboundContainerSetSlotPacket.TYPE, ClientboundContainerSetSlotPacket.STREAM_CODEC)
				.add(ClientboundForgetLevelChunkPacket.TYPE, ClientboundForgetLevelChunkPacket.STREAM_CODEC)
				.add(ClientboundGameEventPacket.TYPE, ClientboundGameEventPacket.STREAM_CODEC)
				.add(ClientboundInitializeBorderPacket.TYPE, ClientboundInitializeBorderPacket.STREAM_CODEC)
				.add(ClientboundLevelChunkWithLightPacket.TYPE, ClientboundLevelChunkWithLightPacket.STREAM_CODEC)
				.add(ClientboundLevelEventPacket.TYPE, ClientboundLevelEventPacket.STREAM_CODEC)
				.add(ClientboundLightUpdatePacket.TYPE, ClientboundLightUpdatePacket.STREAM_CODEC)
				.add(ClientboundLoginPacket.TYPE, ClientboundLoginPacket.STREAM_CODEC)
				.add(ClientboundMapItemDataPacket.TYPE, ClientboundMapItemDataPacket.STREAM_CODEC)
				.add(ClientboundMoveVehiclePacket.TYPE, ClientboundMoveVehiclePacket.STREAM_CODEC)
				.add(ClientboundPlayerInfoRemovePacket.TYPE, ClientboundPlayerInfoRemovePacket.STREAM_CODEC)
				.add(ClientboundPlayerInfoUpdatePacket.TYPE, ClientboundPlayerInfoUpdatePacket.STREAM_CODEC)
				.add(ClientboundPlayerRotationPacket.TYPE, ClientboundPlayerRotationPacket.STREAM_CODEC)
				.add(ClientboundRemoveEntitiesPacket.TYPE, ClientboundRemoveEntitiesPacket.STREAM_CODEC)
				.add(ClientboundResetScorePacket.TYPE, ClientboundResetScorePacket.STREAM_CODEC)
				.add(ClientboundResourcePackPopPacket.TYPE, ClientboundResourcePackPopPacket.STREAM_CODEC)
				.add(ClientboundResourcePackPushPacket.TYPE, ClientboundResourcePackPushPacket.STREAM_CODEC)
				.add(ClientboundRotateHeadPacket.TYPE, ClientboundRotateHeadPacket.STREAM_CODEC)
				.add(ClientboundSectionBlocksUpdatePacket.TYPE, ClientboundSectionBlocksUpdatePacket.STREAM_CODEC)
				.add(ClientboundServerDataPacket.TYPE, ClientboundServerDataPacket.STREAM_CODEC)
				.add(ClientboundSetActionBarTextPacket.TYPE, ClientboundSetActionBarTextPacket.STREAM_CODEC)
				.add(ClientboundSetBorderCenterPacket.TYPE, ClientboundSetBorderCenterPacket.STREAM_CODEC)
				.add(ClientboundSetBorderLerpSizePacket.TYPE, ClientboundSetBorderLerpSizePacket.STREAM_CODEC)
				.add(ClientboundSetBorderSizePacket.TYPE, ClientboundSetBorderSizePacket.STREAM_CODEC)
				.add(ClientboundSetBorderWarningDelayPacket.TYPE, ClientboundSetBorderWarningDelayPacket.STREAM_CODEC)
				.add(ClientboundSetBorderWarningDistancePacket.TYPE, ClientboundSetBorderWarningDistancePacket.STREAM_CODEC)
				.add(ClientboundSetCursorItemPacket.TYPE, ClientboundSetCursorItemPacket.STREAM_CODEC)
				.add(ClientboundSetDefaultSpawnPositionPacket.TYPE, ClientboundSetDefaultSpawnPositionPacket.STREAM_CODEC)
				.add(ClientboundSetDisplayObjectivePacket.TYPE, ClientboundSetDisplayObjectivePacket.STREAM_CODEC)
				.add(ClientboundSetEntityDataPacket.TYPE, ClientboundSetEntityDataPacket.STREAM_CODEC)
				.add(ClientboundSetEntityLinkPacket.TYPE, ClientboundSetEntityLinkPacket.STREAM_CODEC)
				.add(ClientboundSetEntityMotionPacket.TYPE, ClientboundSetEntityMotionPacket.STREAM_CODEC)
				.add(ClientboundSetEquipmentPacket.TYPE, ClientboundSetEquipmentPacket.STREAM_CODEC)
				.add(ClientboundSetExperiencePacket.TYPE, ClientboundSetExperiencePacket.STREAM_CODEC)
				.add(ClientboundSetHealthPacket.TYPE, ClientboundSetHealthPacket.STREAM_CODEC)
				.add(ClientboundSetHeldSlotPacket.TYPE, ClientboundSetHeldSlotPacket.STREAM_CODEC)
				.add(ClientboundSetObjectivePacket.TYPE, ClientboundSetObjectivePacket.STREAM_CODEC)
				.add(ClientboundSetPassengersPacket.TYPE, ClientboundSetPassengersPacket.STREAM_CODEC)
				.add(ClientboundSetPlayerInventoryPacket.TYPE, ClientboundSetPlayerInventoryPacket.STREAM_CODEC)
				.add(ClientboundSetPlayerTeamPacket.TYPE, ClientboundSetPlayerTeamPacket.STREAM_CODEC)
				.add(ClientboundSetScorePacket.TYPE, ClientboundSetScorePacket.STREAM_CODEC)
				.add(ClientboundSetSubtitleTextPacket.TYPE, ClientboundSetSubtitleTextPacket.STREAM_CODEC)
				.add(ClientboundSetTimePacket.TYPE, ClientboundSetTimePacket.STREAM_CODEC)
				.add(ClientboundSetTitleTextPacket.TYPE, ClientboundSetTitleTextPacket.STREAM_CODEC)
				.add(ClientboundSetTitlesAnimationPacket.TYPE, ClientboundSetTitlesAnimationPacket.STREAM_CODEC)
				.add(ClientboundSoundEntityPacket.TYPE, ClientboundSoundEntityPacket.STREAM_CODEC)
				.add(ClientboundSoundPacket.TYPE, ClientboundSoundPacket.STREAM_CODEC)
				.add(ClientboundSystemChatPacket.TYPE, ClientboundSystemChatPacket.STREAM_CODEC)
				.add(ClientboundTabListPacket.TYPE, ClientboundTabListPacket.STREAM_CODEC)
				.add(ClientboundTeleportEntityPacket.TYPE, ClientboundTeleportEntityPacket.STREAM_CODEC)
				.add(ClientboundUpdateAttributesPacket.TYPE, ClientboundUpdateAttributesPacket.STREAM_CODEC)
				.build();
	}

	public static final class Template {
		private final StreamCodec<RegistryFriendlyByteBuf, Packet<? super ClientGamePacketListener>> codec = clientboundCodec();

		private Template() {
		}

		public ProtocolInfo<ClientGamePacketListener> bind(Function<ByteBuf, ? extends RegistryFriendlyByteBuf> decorator) {
			return new ProtocolInfo<>(ConnectionProtocol.PLAY, PacketFlow.CLIENTBOUND, codec.mapStream(decorator));
		}
	}
}
