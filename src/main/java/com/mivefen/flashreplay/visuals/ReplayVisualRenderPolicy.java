/*
 * Static decision helpers that render hooks call to decide whether replay editing settings change
 * what vanilla Minecraft draws. Callers pass callbacks: a Runnable that cancels the render, a
 * Consumer that applies a value, or a Supplier that yields the vanilla result. The class therefore
 * never touches game objects itself and holds no state. Most methods fall back to vanilla
 * behaviour when the EditorState is null. HUD hooks first build a HudFrameState once per frame
 * with hudFrameState, then pass it to the per-element checks so they all agree on hiding and on
 * the camera game type.
 */
package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.FilePlayerSkin;
import com.mivefen.flashreplay.Utils;
import com.mivefen.flashreplay.combo_options.WeatherOverride;
import com.mivefen.flashreplay.state.EditorState;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

/**
 * Final holder of static methods and the small value types they return.
 */
public final class ReplayVisualRenderPolicy {

    /**
     * The private constructor blocks instantiation, because every member is static.
     */
    private ReplayVisualRenderPolicy() {
    }

    /**
     * Each constant maps to one show flag in shouldRenderHudElement; that switch is an exhaustive
     * switch expression, so adding a constant will not compile until a case is added there.
     */
    public enum HudElement {
        CHAT,
        TITLE_TEXT,
        SCOREBOARD,
        ACTION_BAR,
        HOTBAR
    }

    /**
     * Result of entityHitboxHighlight, where SELECTED takes precedence over AUDIO_SOURCE.
     */
    public enum EntityHitboxHighlight {
        NONE,
        SELECTED,
        AUDIO_SOURCE
    }

    /**
     * When overrideVanilla is false, the value field carries no meaning and the caller keeps the
     * game's own answer; the three shared constants cover the fixed cases.
     */
    public record BooleanOverride(boolean overrideVanilla, boolean value) {
        private static final BooleanOverride VANILLA = new BooleanOverride(false, false);
        private static final BooleanOverride TRUE = new BooleanOverride(true, true);
        private static final BooleanOverride FALSE = new BooleanOverride(true, false);
    }

    /**
     * When overrideVanilla is false, fov holds the vanilla FOV passed in unchanged.
     */
    public record FovOverridePlan(boolean overrideVanilla, int fov) {}

    /**
     * Copy of the colour grade's fields, flagged active only when a grade exists and reports
     * itself active.
     */
    public record ColorGradePreviewPlan(
            boolean active,
            float exposure,
            float temperature,
            float tint,
            float contrast,
            float saturation
    ) {
        /**
         * Returned whenever there is nothing to preview: zero for exposure, temperature and tint,
         * and one for contrast and saturation.
         */
        private static final ColorGradePreviewPlan INACTIVE = new ColorGradePreviewPlan(
                false,
                0.0f,
                0.0f,
                0.0f,
                1.0f,
                1.0f
        );
    }

    /**
     * A true hideVanillaHudElements lets the per-element show flags apply, and a null
     * cameraGameType means game-mode-dependent queries keep their original answer.
     */
    public record HudFrameState(boolean hideVanillaHudElements, @Nullable GameType cameraGameType) {
        /**
         * Used when playback is inactive, so nothing is hidden and no game type is substituted.
         */
        public static HudFrameState vanilla() {
            return new HudFrameState(false, null);
        }

        @Nullable
        public GameType cameraGameType() {
            return cameraGameType;
        }
    }

    /**
     * Beacon beams draw outside replay and otherwise follow the renderBeaconBeams toggle.
     */
    public static boolean shouldRenderBeaconBeam(@Nullable EditorState editorState) {
        return editorState == null || editorState.replayVisuals.renderBeaconBeams;
    }

    /**
     * The cape is cancelled when the player is in either the direct hideCape set or the
     * actor-level set.
     */
    public static void cancelCapeRenderIfHidden(
            @Nullable EditorState editorState,
            UUID playerId,
            Runnable cancelRender
    ) {
        // The argument checks run before the editorState null check, so bad arguments fail even
        // when no replay is loaded.
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(cancelRender, "cancelRender");
        if (editorState != null && (editorState.hideCape.contains(playerId) || editorState.actorHideCape.contains(playerId))) {
            cancelRender.run();
        }
    }

    /**
     * Only the file-based actor cape map is consulted; a missing entry or null state gives an
     * empty Optional.
     */
    public static Optional<FilePlayerSkin> capeTextureOverride(
            @Nullable EditorState editorState,
            UUID playerId
    ) {
        Objects.requireNonNull(playerId, "playerId");
        if (editorState == null) return Optional.empty();
        return Optional.ofNullable(editorState.actorCapeOverrideFromFile.get(playerId));
    }

    /**
     * A negative overrideTimeOfDay means no override, while zero is a valid time that is applied.
     */
    public static void overrideDayTimeIfConfigured(
            @Nullable EditorState editorState,
            Consumer<Long> setDayTime
    ) {
        Objects.requireNonNull(setDayTime, "setDayTime");
        if (editorState != null && editorState.replayVisuals.overrideTimeOfDay >= 0) {
            setDayTime.accept(editorState.replayVisuals.overrideTimeOfDay);
        }
    }

    /**
     * Can only force true: a query for any other effect, or with the toggle off, is answered by
     * the live lookup.
     */
    public static boolean nightVisionEffect(
            boolean queriedEffectIsNightVision,
            @Nullable EditorState editorState,
            BooleanSupplier liveHasEffect
    ) {
        Objects.requireNonNull(liveHasEffect, "liveHasEffect");
        if (queriedEffectIsNightVision && editorState != null && editorState.replayVisuals.overrideNightVision) {
            return true;
        }
        return liveHasEffect.getAsBoolean();
    }

    /**
     * A fadeOutStart of -1 marks a fade that has not started, so the overlay is cleared only after
     * a fade began during playback.
     */
    public static void dismissLoadingOverlayAfterReplayFade(
            boolean replayPlaybackActive,
            long fadeOutStart,
            Runnable clearOverlay
    ) {
        Objects.requireNonNull(clearOverlay, "clearOverlay");
        if (replayPlaybackActive && fadeOutStart != -1L) {
            clearOverlay.run();
        }
    }

    /**
     * The boss bar is hidden only when an editor state exists and its showBossBar flag is off.
     */
    public static void cancelBossBarIfHidden(
            @Nullable EditorState editorState,
            Runnable cancelRender
    ) {
        Objects.requireNonNull(cancelRender, "cancelRender");
        if (editorState != null && !editorState.replayVisuals.showBossBar) {
            cancelRender.run();
        }
    }

    /**
     * Both a null state and null replayVisuals produce a non-overriding plan with 0 and 1 as start
     * and end; the camera and thick-fog flags are always forwarded.
     */
    public static ReplayFogPolicy.FogPlan fogOverridePlan(
            @Nullable EditorState editorState,
            boolean cameraInAir,
            boolean thickFog
    ) {
        if (editorState == null || editorState.replayVisuals == null) {
            return ReplayFogPolicy.plan(false, cameraInAir, thickFog, 0.0f, 1.0f);
        }
        ReplayVisuals visuals = editorState.replayVisuals;
        return ReplayFogPolicy.plan(
                visuals.overrideFog,
                cameraInAir,
                thickFog,
                visuals.overrideFogStart,
                visuals.overrideFogEnd
        );
    }

    /**
     * Cancels on the global nametag toggle or on membership in any of three per-entity sets; the
     * hideDuringExport set applies here whether or not an export is running.
     */
    public static void cancelNameTagIfHidden(
            @Nullable EditorState editorState,
            UUID entityId,
            Runnable cancelRender
    ) {
        Objects.requireNonNull(entityId, "entityId");
        Objects.requireNonNull(cancelRender, "cancelRender");
        if (editorState == null) return;
        if (!editorState.replayVisuals.renderNametags
                || editorState.hideNametags.contains(entityId)
                || editorState.actorHideNametag.contains(entityId)
                || editorState.hideDuringExport.contains(entityId)) {
            cancelRender.run();
        }
    }

    /**
     * RAINING, THUNDERING, SNOWING and OVERCAST force rain to 1 and CLEAR forces 0; any other mode
     * leaves the level as it is, and non-client levels are never touched.
     */
    public static void overrideRainLevelIfConfigured(
            @Nullable EditorState editorState,
            boolean clientLevel,
            Consumer<Float> setRainLevel
    ) {
        Objects.requireNonNull(setRainLevel, "setRainLevel");
        if (editorState == null || !clientLevel) return;
        WeatherOverride weatherOverride = editorState.replayVisuals.overrideWeatherMode;
        switch (weatherOverride) {
            case RAINING, THUNDERING, SNOWING, OVERCAST -> setRainLevel.accept(1.0f);
            case CLEAR -> setRainLevel.accept(0.0f);
            default -> {
            }
        }
    }

    /**
     * Pairs with the rain override: THUNDERING gives rain 1 and thunder 1, OVERCAST gives rain 1
     * and thunder 0, and unlisted modes change nothing.
     */
    public static void overrideThunderLevelIfConfigured(
            @Nullable EditorState editorState,
            boolean clientLevel,
            Consumer<Float> setThunderLevel
    ) {
        Objects.requireNonNull(setThunderLevel, "setThunderLevel");
        if (editorState == null || !clientLevel) return;
        WeatherOverride weatherOverride = editorState.replayVisuals.overrideWeatherMode;
        switch (weatherOverride) {
            case RAINING, OVERCAST, SNOWING, CLEAR -> setThunderLevel.accept(0.0f);
            case THUNDERING -> setThunderLevel.accept(1.0f);
            default -> {
            }
        }
    }

    /**
     * A null particle id is never cancelled; the isEmpty test lets the common case of no filter
     * skip the lookup.
     */
    public static void cancelParticleIfFiltered(
            @Nullable EditorState editorState,
            @Nullable String particleTypeId,
            Runnable cancelParticle
    ) {
        Objects.requireNonNull(cancelParticle, "cancelParticle");
        if (editorState != null
                && particleTypeId != null
                && !editorState.filteredParticles.isEmpty()
                && editorState.filteredParticles.contains(particleTypeId)) {
            cancelParticle.run();
        }
    }

    /**
     * The supplier is invoked only after a non-empty filter is confirmed, so computing the id is
     * skipped for a null state or an empty filter.
     */
    public static void cancelParticleIfFiltered(
            @Nullable EditorState editorState,
            Supplier<String> particleTypeIdSupplier,
            Runnable cancelParticle
    ) {
        Objects.requireNonNull(particleTypeIdSupplier, "particleTypeIdSupplier");
        Objects.requireNonNull(cancelParticle, "cancelParticle");
        if (editorState == null || editorState.filteredParticles.isEmpty()) return;
        cancelParticleIfFiltered(editorState, particleTypeIdSupplier.get(), cancelParticle);
    }

    /**
     * Outside playback, everything stays vanilla. During playback the camera player's mode is
     * preferred and the live player's mode is the fallback. For example, if playback is active,
     * the UI is closed and no export runs, nothing is hidden, but the camera's game type still
     * replaces the original.
     */
    public static HudFrameState hudFrameState(
            boolean replayPlaybackActive,
            boolean replayUiActive,
            boolean exportActive,
            @Nullable GameType livePlayerMode,
            @Nullable GameType cameraPlayerMode
    ) {
        if (!replayPlaybackActive) return HudFrameState.vanilla();
        boolean hideVanilla = replayUiActive || exportActive;
        return new HudFrameState(hideVanilla, cameraPlayerMode == null ? livePlayerMode : cameraPlayerMode);
    }

    /**
     * The per-element flags are read only while the frame hides vanilla elements; otherwise every
     * element renders.
     */
    public static boolean shouldRenderHudElement(
            HudFrameState frameState,
            @Nullable EditorState editorState,
            HudElement element
    ) {
        Objects.requireNonNull(frameState, "frameState");
        Objects.requireNonNull(element, "element");
        if (!frameState.hideVanillaHudElements() || editorState == null) return true;
        return switch (element) {
            case CHAT -> editorState.replayVisuals.showChat;
            case TITLE_TEXT -> editorState.replayVisuals.showTitleText;
            case SCOREBOARD -> editorState.replayVisuals.showScoreboard;
            case ACTION_BAR -> editorState.replayVisuals.showActionBar;
            case HOTBAR -> editorState.replayVisuals.showHotbar;
        };
    }

    /**
     * Thin wrapper that turns shouldRenderHudElement into a cancel callback for hooks that cannot
     * return a value.
     */
    public static void cancelHudElementIfHidden(
            HudFrameState frameState,
            @Nullable EditorState editorState,
            HudElement element,
            Runnable cancelRender
    ) {
        Objects.requireNonNull(cancelRender, "cancelRender");
        if (!shouldRenderHudElement(frameState, editorState, element)) {
            cancelRender.run();
        }
    }

    /**
     * Same gate as the built-in elements, but visibility is looked up by the layer id string.
     */
    public static boolean shouldRenderCustomInterfaceLayer(
            HudFrameState frameState,
            @Nullable EditorState editorState,
            String layerId
    ) {
        Objects.requireNonNull(frameState, "frameState");
        Objects.requireNonNull(layerId, "layerId");
        if (!frameState.hideVanillaHudElements() || editorState == null) return true;
        return editorState.replayVisuals.isCustomInterfaceLayerVisible(layerId);
    }

    /**
     * Requires a non-null state; it is marked dirty only when the visibility actually changed, and
     * that change flag is returned to the caller.
     */
    public static boolean setCustomInterfaceLayerVisible(
            EditorState editorState,
            String layerId,
            boolean visible
    ) {
        Objects.requireNonNull(editorState, "editorState");
        Objects.requireNonNull(layerId, "layerId");
        boolean changed = editorState.replayVisuals.setCustomInterfaceLayerVisible(layerId, visible);
        if (changed) editorState.markDirty();
        return changed;
    }

    /**
     * The original supplier is evaluated only when no camera game type was resolved.
     */
    public static GameType cameraGameTypeOrOriginal(
            HudFrameState frameState,
            Supplier<GameType> original
    ) {
        Objects.requireNonNull(frameState, "frameState");
        Objects.requireNonNull(original, "original");
        return frameState.cameraGameType() == null ? original.get() : frameState.cameraGameType();
    }

    /**
     * With a camera game type, the answer is that type's isSurvival; otherwise the original check
     * decides.
     */
    public static boolean cameraCanHurtPlayer(
            HudFrameState frameState,
            BooleanSupplier original
    ) {
        Objects.requireNonNull(frameState, "frameState");
        Objects.requireNonNull(original, "original");
        return frameState.cameraGameType() == null ? original.getAsBoolean() : frameState.cameraGameType().isSurvival();
    }

    /**
     * Uses the same rule as cameraCanHurtPlayer, so the experience bar and damage behaviour follow
     * one game type.
     */
    public static boolean experienceBarVisible(
            HudFrameState frameState,
            BooleanSupplier original
    ) {
        Objects.requireNonNull(frameState, "frameState");
        Objects.requireNonNull(original, "original");
        return frameState.cameraGameType() == null ? original.getAsBoolean() : frameState.cameraGameType().isSurvival();
    }

    /**
     * Setter-style variant: the setter is called only when a camera game type exists, so otherwise
     * the existing visibility stays.
     */
    public static void overrideExperienceBarVisibility(
            HudFrameState frameState,
            Consumer<Boolean> setVisible
    ) {
        Objects.requireNonNull(frameState, "frameState");
        Objects.requireNonNull(setVisible, "setVisible");
        if (frameState.cameraGameType() != null) {
            setVisible.accept(frameState.cameraGameType().isSurvival());
        }
    }

    /**
     * The camera value is passed in eagerly, while the original is computed lazily and only when
     * playback or the camera player is missing.
     */
    public static int cameraIntValue(
            boolean replayPlaybackActive,
            boolean cameraPlayerAvailable,
            int cameraValue,
            IntSupplier original
    ) {
        Objects.requireNonNull(original, "original");
        return replayPlaybackActive && cameraPlayerAvailable ? cameraValue : original.getAsInt();
    }

    /**
     * Float twin of cameraIntValue, taking a boxed Supplier for the original value.
     */
    public static float cameraFloatValue(
            boolean replayPlaybackActive,
            boolean cameraPlayerAvailable,
            float cameraValue,
            Supplier<Float> original
    ) {
        Objects.requireNonNull(original, "original");
        return replayPlaybackActive && cameraPlayerAvailable ? cameraValue : original.get();
    }

    /**
     * Cancels the vignette for the whole playback, regardless of any editor setting.
     */
    public static void cancelReplayVignette(
            boolean replayPlaybackActive,
            Runnable cancelRender
    ) {
        Objects.requireNonNull(cancelRender, "cancelRender");
        if (replayPlaybackActive) cancelRender.run();
    }

    /**
     * During playback, an interactive editor with the mouse captured by the game forces the
     * crosshair on. In every other playback case, including any export, it shows only if a
     * spectated player is present.
     */
    public static BooleanOverride spectatorCrosshair(
            boolean replayPlaybackActive,
            boolean exportActive,
            boolean replayUiActive,
            boolean mouseHandledByGame,
            boolean spectatingPlayerPresent
    ) {
        if (!replayPlaybackActive) return BooleanOverride.VANILLA;
        if (!exportActive && replayUiActive && mouseHandledByGame) {
            return BooleanOverride.TRUE;
        }
        return new BooleanOverride(true, spectatingPlayerPresent);
    }

    /**
     * Any of the five skin or cape override maps forces all skin parts visible; this method never
     * returns FALSE.
     */
    public static BooleanOverride skinPartVisibility(
            @Nullable EditorState editorState,
            UUID playerId
    ) {
        Objects.requireNonNull(playerId, "playerId");
        if (editorState == null) return BooleanOverride.VANILLA;
        if (editorState.skinOverride.containsKey(playerId)
                || editorState.skinOverrideFromFile.containsKey(playerId)
                || editorState.actorSkinOverride.containsKey(playerId)
                || editorState.actorSkinOverrideFromFile.containsKey(playerId)
                || editorState.actorCapeOverrideFromFile.containsKey(playerId)) {
            return BooleanOverride.TRUE;
        }
        return BooleanOverride.VANILLA;
    }

    /**
     * Rebuilds the name only when a hidden affix is non-empty; otherwise the original supplier's
     * component is returned. For example, a hidden non-empty prefix with a visible suffix yields
     * playerName plus teamSuffix, styled with teamColor.
     */
    public static MutableComponent displayNameWithOptionalTeamAffixes(
            @Nullable EditorState editorState,
            UUID playerId,
            Component playerName,
            Component teamPrefix,
            Component teamSuffix,
            ChatFormatting teamColor,
            Supplier<? extends MutableComponent> original
    ) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(playerName, "playerName");
        Objects.requireNonNull(teamPrefix, "teamPrefix");
        Objects.requireNonNull(teamSuffix, "teamSuffix");
        Objects.requireNonNull(teamColor, "teamColor");
        Objects.requireNonNull(original, "original");

        if (editorState == null) return original.get();
        // An empty prefix counts as shown, so hiding an empty affix alone does not trigger a
        // rebuild.
        boolean showPrefix = !editorState.hideTeamPrefix.contains(playerId) || Utils.isComponentEmpty(teamPrefix);
        boolean showSuffix = !editorState.hideTeamSuffix.contains(playerId) || Utils.isComponentEmpty(teamSuffix);
        if (showPrefix && showSuffix) return original.get();

        MutableComponent result = Component.empty();
        if (showPrefix) {
            result.append(teamPrefix);
        }
        result.append(playerName);
        if (showSuffix) {
            result.append(teamSuffix);
        }
        // RESET stands for no team colour, so no style is applied in that case.
        if (teamColor != ChatFormatting.RESET) {
            result.withStyle(teamColor);
        }
        return result;
    }

    /**
     * Null means no per-player configuration, which modelPartVisible treats as deferring to
     * vanilla; the set can be fetched once and reused for every part.
     */
    @Nullable
    public static EnumSet<PlayerModelPart> hiddenModelParts(
            @Nullable EditorState editorState,
            UUID playerId
    ) {
        Objects.requireNonNull(playerId, "playerId");
        return editorState == null ? null : editorState.hiddenModelParts.get(playerId);
    }

    /**
     * Any non-null set, even an empty one, fully replaces the original answer.
     */
    public static boolean modelPartVisible(
            @Nullable EnumSet<PlayerModelPart> hiddenParts,
            PlayerModelPart playerModelPart,
            BooleanSupplier original
    ) {
        Objects.requireNonNull(playerModelPart, "playerModelPart");
        Objects.requireNonNull(original, "original");
        return hiddenParts == null ? original.getAsBoolean() : !hiddenParts.contains(playerModelPart);
    }

    /**
     * Below-name text is forced off by the global toggle or by per-player hiding; otherwise the
     * original decides.
     */
    public static boolean shouldShowBelowName(
            @Nullable EditorState editorState,
            UUID playerId,
            BooleanSupplier original
    ) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(original, "original");
        return editorState != null && (!editorState.replayVisuals.renderBelowName || editorState.hideBelowName.contains(playerId))
                ? false
                : original.getAsBoolean();
    }

    /**
     * Entities render unless their type id is listed in a non-empty filter.
     */
    public static boolean shouldRenderEntityType(
            @Nullable EditorState editorState,
            String entityTypeId
    ) {
        Objects.requireNonNull(entityTypeId, "entityTypeId");
        return editorState == null
                || editorState.filteredEntities.isEmpty()
                || !editorState.filteredEntities.contains(entityTypeId);
    }

    /**
     * As with particles, the type id supplier runs only once a non-empty filter is known.
     */
    public static boolean shouldRenderEntityType(
            @Nullable EditorState editorState,
            Supplier<String> entityTypeIdSupplier
    ) {
        Objects.requireNonNull(entityTypeIdSupplier, "entityTypeIdSupplier");
        if (editorState == null || editorState.filteredEntities.isEmpty()) return true;
        return shouldRenderEntityType(editorState, entityTypeIdSupplier.get());
    }

    /**
     * Hidden actors apply only during playback and hideDuringExport entries only while exporting;
     * the early return keeps the cancel callback to at most one call.
     */
    public static void cancelEntityRenderIfHidden(
            boolean replayPlaybackActive,
            boolean exportActive,
            @Nullable EditorState editorState,
            UUID entityId,
            Runnable cancelRender
    ) {
        Objects.requireNonNull(entityId, "entityId");
        Objects.requireNonNull(cancelRender, "cancelRender");
        if (editorState == null) return;
        if (replayPlaybackActive && editorState.hiddenActors.contains(entityId)) {
            cancelRender.run();
            return;
        }
        if (exportActive && editorState.hideDuringExport.contains(entityId)) {
            cancelRender.run();
        }
    }

    /**
     * Forces the body invisible for hideDuringExport entries even without an export flag, because
     * none is passed in.
     */
    public static BooleanOverride bodyVisibility(
            @Nullable EditorState editorState,
            UUID entityId
    ) {
        Objects.requireNonNull(entityId, "entityId");
        return editorState != null && editorState.hideDuringExport.contains(entityId)
                ? BooleanOverride.FALSE
                : BooleanOverride.VANILLA;
    }

    /**
     * Selection wins even with a null state; the audio-source highlight is suppressed during
     * export and needs a state whose audioSourceEntity matches.
     */
    public static EntityHitboxHighlight entityHitboxHighlight(
            boolean replayPlaybackActive,
            boolean exportActive,
            boolean selected,
            @Nullable EditorState editorState,
            UUID entityId
    ) {
        Objects.requireNonNull(entityId, "entityId");
        if (!replayPlaybackActive) return EntityHitboxHighlight.NONE;
        if (selected) return EntityHitboxHighlight.SELECTED;
        if (!exportActive
                && editorState != null
                && entityId.equals(editorState.audioSourceEntity)) {
            return EntityHitboxHighlight.AUDIO_SOURCE;
        }
        return EntityHitboxHighlight.NONE;
    }

    /**
     * Shadows are tied to the renderBlocks toggle, not to a dedicated shadow flag.
     */
    public static boolean shouldRenderShadow(@Nullable EditorState editorState) {
        return editorState == null || editorState.replayVisuals.renderBlocks;
    }

    public static boolean shouldRenderEntityBody(boolean shadowOnly) {
        return !shadowOnly;
    }

    /**
     * The float override amount is rounded with Math.round: 70.4 becomes 70 and 70.5 becomes 71.
     */
    public static FovOverridePlan fovOverridePlan(
            @Nullable EditorState editorState,
            int vanillaFov
    ) {
        if (editorState == null || !editorState.replayVisuals.overrideFov) {
            return new FovOverridePlan(false, vanillaFov);
        }
        return new FovOverridePlan(
                true,
                Math.round(editorState.replayVisuals.overrideFovAmount)
        );
    }

    /**
     * Null state, visuals or grade, or an inactive grade, all give the shared INACTIVE plan.
     */
    public static ColorGradePreviewPlan colorGradePreviewPlan(
            @Nullable EditorState editorState
    ) {
        if (editorState == null
                || editorState.replayVisuals == null
                || editorState.replayVisuals.colorGrade == null) {
            return ColorGradePreviewPlan.INACTIVE;
        }
        ColorGrade grade = editorState.replayVisuals.colorGrade;
        if (!grade.isActive()) return ColorGradePreviewPlan.INACTIVE;
        return new ColorGradePreviewPlan(
                true,
                grade.exposure,
                grade.temperature,
                grade.tint,
                grade.contrast,
                grade.saturation
        );
    }

    /**
     * Comparing the Integer with an int unboxes it, so this compares values; a null cache always
     * forces a rebuild.
     */
    public static boolean shouldRebuildFovOption(int targetFov, @Nullable Integer cachedFov) {
        return cachedFov == null || cachedFov != targetFov;
    }

    /**
     * The override flag is cleared before the value is applied, and applyFov runs even when there
     * is no editor state.
     */
    public static void clearFovOverrideAndApply(
            @Nullable EditorState editorState,
            int value,
            IntConsumer applyFov
    ) {
        Objects.requireNonNull(applyFov, "applyFov");
        if (editorState != null) editorState.replayVisuals.overrideFov = false;
        applyFov.accept(value);
    }

    /**
     * The multiplier is 1 unless the override is on and its amount is both at most 20 and below
     * originalFov. Then it is the original value from Utils.fovToFocalLength divided by the replay
     * value. For example, with an original of 70, an override of 20 qualifies and 20.5 does not.
     */
    public static double fovSensitivityMultiplier(
            @Nullable EditorState editorState,
            float originalFov
    ) {
        if (editorState == null || !editorState.replayVisuals.overrideFov) return 1;

        float replayFov = editorState.replayVisuals.overrideFovAmount;
        if (replayFov > 20 || replayFov >= originalFov) return 1;

        var originalFocalLength = Utils.fovToFocalLength(originalFov);
        var replayFocalLength = Utils.fovToFocalLength(replayFov);
        return originalFocalLength / replayFocalLength;
    }

    /**
     * The world render hook runs exactly while playback is active.
     */
    public static boolean shouldRunWorldRenderHook(boolean replayPlaybackActive) {
        return replayPlaybackActive;
    }

    /**
     * A per-entity colour from the state wins and is unboxed; otherwise the original supplier
     * supplies the colour.
     */
    public static int outlineColor(
            @Nullable EditorState editorState,
            UUID entityId,
            IntSupplier original
    ) {
        Objects.requireNonNull(entityId, "entityId");
        Objects.requireNonNull(original, "original");
        if (editorState != null) {
            var color = editorState.outlineColor.get(entityId);
            if (color != null) return color;
        }
        return original.getAsInt();
    }
}
