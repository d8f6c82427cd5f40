// Stand-in for Minecraft's ClientGamePacketListener (host; not rebuilt): handler methods are no-op defaults so implementers override what they need.
package net.minecraft.network.protocol.game;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;

/**
 * An implementer here compiles without overriding anything, and each packet it does not handle is
 * ignored, unlike Minecraft's interface, where these handler methods are abstract and must all be
 * implemented.
 */
public interface ClientGamePacketListener extends ClientCommonPacketListener {
	@Override
	default ConnectionProtocol protocol() {
		return ConnectionProtocol.PLAY;
	}

	default void handleAddEntity(ClientboundAddEntityPacket packet) {
	}

	default void handleAddObjective(ClientboundSetObjectivePacket packet) {
	}

	default void handleAnimate(ClientboundAnimatePacket packet) {
	}

	default void handleAwardStats(ClientboundAwardStatsPacket packet) {
	}

	default void handleBlockDestruction(ClientboundBlockDestructionPacket packet) {
	}

	default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
	}

	default void handleBlockEvent(ClientboundBlockEventPacket packet) {
	}

	default void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
	}

	default void handleBossUpdate(ClientboundBossEventPacket packet) {
	}

	default void handleChangeDifficulty(ClientboundChangeDifficultyPacket packet) {
	}

	default void handleChunkBlocksUpdate(ClientboundSectionBlocksUpdatePacket packet) {
	}

	default void handleChunksBiomes(ClientboundChunksBiomesPacket packet) {
	}

	default void handleCommandSuggestions(ClientboundCommandSuggestionsPacket packet) {
	}

	default void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
	}

	default void handleDamageEvent(ClientboundDamageEventPacket packet) {
	}

	default void handleDeleteChat(ClientboundDeleteChatPacket packet) {
	}

	default void handleDisguisedChat(ClientboundDisguisedChatPacket packet) {
	}

	default void handleEntityEvent(ClientboundEntityEventPacket packet) {
	}

	default void handleEntityLinkPacket(ClientboundSetEntityLinkPacket packet) {
	}

	default void handleEntityPositionSync(ClientboundEntityPositionSyncPacket packet) {
	}

	default void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
	}

	default void handleGameEvent(ClientboundGameEventPacket packet) {
	}

	default void handleHurtAnimation(ClientboundHurtAnimationPacket packet) {
	}

	default void handleInitializeBorder(ClientboundInitializeBorderPacket packet) {
	}

	default void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
	}

	default void handleLevelEvent(ClientboundLevelEventPacket packet) {
	}

	default void handleLightUpdatePacket(ClientboundLightUpdatePacket packet) {
	}

	default void handleLogin(ClientboundLoginPacket packet) {
	}

	default void handleLookAt(ClientboundPlayerLookAtPacket packet) {
	}

	default void handleMapItemData(ClientboundMapItemDataPacket packet) {
	}

	default void handleMoveEntity(ClientboundMoveEntityPacket packet) {
	}

	default void handleMoveVehicle(ClientboundMoveVehiclePacket packet) {
	}

	default void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
	}

	default void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet) {
	}

	default void handlePlayerChat(ClientboundPlayerChatPacket packet) {
	}

	default void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet) {
	}

	default void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
	}

	default void handleRecipeBookAdd(ClientboundRecipeBookAddPacket packet) {
	}

	default void handleRecipeBookRemove(ClientboundRecipeBookRemovePacket packet) {
	}

	default void handleRecipeBookSettings(ClientboundRecipeBookSettingsPacket packet) {
	}

	default void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
	}

	default void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet) {
	}

	default void handleResetScore(ClientboundResetScorePacket packet) {
	}

	default void handleRespawn(ClientboundRespawnPacket packet) {
	}

	default void handleRotateMob(ClientboundRotateHeadPacket packet) {
	}

	default void handleRotatePlayer(ClientboundPlayerRotationPacket packet) {
	}

	default void handleSelectAdvancementsTab(ClientboundSelectAdvancementsTabPacket packet) {
	}

	default void handleServerData(ClientboundServerDataPacket packet) {
	}

	default void handleSetBorderCenter(ClientboundSetBorderCenterPacket packet) {
	}

	default void handleSetBorderLerpSize(ClientboundSetBorderLerpSizePacket packet) {
	}

	default void handleSetBorderSize(ClientboundSetBorderSizePacket packet) {
	}

	default void handleSetBorderWarningDelay(ClientboundSetBorderWarningDelayPacket packet) {
	}

	default void handleSetBorderWarningDistance(ClientboundSetBorderWarningDistancePacket packet) {
	}

	default void handleSetCursorItem(ClientboundSetCursorItemPacket packet) {
	}

	default void handleSetDisplayObjective(ClientboundSetDisplayObjectivePacket packet) {
	}

	default void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
	}

	default void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
	}

	default void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {
	}

	default void handleSetEquipment(ClientboundSetEquipmentPacket packet) {
	}

	default void handleSetExperience(ClientboundSetExperiencePacket packet) {
	}

	default void handleSetHealth(ClientboundSetHealthPacket packet) {
	}

	default void handleSetHeldSlot(ClientboundSetHeldSlotPacket packet) {
	}

	default void handleSetPlayerInventory(ClientboundSetPlayerInventoryPacket packet) {
	}

	default void handleSetPlayerTeamPacket(ClientboundSetPlayerTeamPacket packet) {
	}

	default void handleSetScore(ClientboundSetScorePacket packet) {
	}

	default void handleSetSpawn(ClientboundSetDefaultSpawnPositionPacket packet) {
	}

	default void handleSetTime(ClientboundSetTimePacket packet) {
	}

	default void handleSoundEntityEvent(ClientboundSoundEntityPacket packet) {
	}

	default void handleSoundEvent(ClientboundSoundPacket packet) {
	}

	default void handleStopSoundEvent(ClientboundStopSoundPacket packet) {
	}

	default void handleSystemChat(ClientboundSystemChatPacket packet) {
	}

	default void handleTabListCustomisation(ClientboundTabListPacket packet) {
	}

	default void handleTakeItemEntity(ClientboundTakeItemEntityPacket packet) {
	}

	default void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
	}

	default void handleTitlesClear(ClientboundClearTitlesPacket packet) {
	}

	default void handleUpdateAdvancementsPacket(ClientboundUpdateAdvancementsPacket packet) {
	}

	default void handleUpdateAttributes(ClientboundUpdateAttributesPacket packet) {
	}

	default void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet) {
	}

	default void handleUpdateRecipes(ClientboundUpdateRecipesPacket packet) {
	}

	default void setActionBarText(ClientboundSetActionBarTextPacket packet) {
	}

	default void setSubtitleText(ClientboundSetSubtitleTextPacket packet) {
	}

	default void setTitleText(ClientboundSetTitleTextPacket packet) {
	}

	default void setTitlesAnimation(ClientboundSetTitlesAnimationPacket packet) {
	}

	default void handleBundlePacket(ClientboundBundlePacket packet) {
	}
}
