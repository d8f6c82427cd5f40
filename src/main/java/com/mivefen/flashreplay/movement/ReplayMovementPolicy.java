/*
 * Decides, from the editor movement settings, whether replay flight replaces the vanilla flight
 * speed, travel and look input. Each call reads the config into a MovementFlags snapshot; the two
 * apply methods then check that replay is active, that their arguments are non-null, that the
 * settings need an override, and that the player is flying without riding or gliding, before
 * delegating to EnhancedFlight. lockedLookDeltas zeroes locked look axes. remoteNameOverride looks
 * up a per-UUID display name held in the editor state.
 */
package com.mivefen.flashreplay.movement;

import com.mivefen.flashreplay.EnhancedFlight;
import com.mivefen.flashreplay.combo_options.MovementDirection;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.state.EditorState;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Pure replay-movement policy: decides when enhanced flight overrides vanilla flight speed,
 * travel and look input.
 */
public final class ReplayMovementPolicy {

    /**
     * Momentum below this counts as reduced and switches to the custom acceleration curve; for
     * example 0.9 gives reducedMomentum true, while 0.98 or more keeps vanilla momentum.
     */
    private static final float ENHANCED_FLIGHT_MOMENTUM_CUTOFF = 0.98f;

    private ReplayMovementPolicy() {
    }

    /**
     * Yaw and pitch change to apply; a locked axis carries 0.0 instead of the input delta.
     */
    public record LookDeltas(double yawDelta, double pitchDelta) {
    }

    /**
     * True when flight is camera-relative or momentum is below the cutoff; a null config gives
     * false.
     */
    public static boolean usesDirectionalFlightSpeed(FlashReplayConfigV1 config) {
        return MovementFlags.from(config).changesAccelerationCurve();
    }

    // Every axis lock only works as a position override, so it forces the custom travel path too.
    public static boolean usesCustomTravel(FlashReplayConfigV1 config) {
        // For example, only flightLockY set gives true even with camera-independent, full
        // momentum.
        return MovementFlags.from(config).requiresTravelOverride();
    }

    /**
     * Enhanced flight runs only while flying, not riding anything and not elytra gliding.
     */
    public static boolean canRunEnhancedFlight(boolean flying, boolean passenger, boolean fallFlying) {
        return flying && !passenger && !fallFlying;
    }

    public static void applyFlightSpeedOverride(
            boolean replayActive,
            LocalPlayer player,
            FlashReplayConfigV1 config,
            Consumer<Float> setter
    ) {
        // On any failed guard the setter is never called, so the caller's own flight speed stays
        // in effect.
        if (!replayActive || player == null || setter == null) {
            return;
        }
        if (!usesDirectionalFlightSpeed(config)) {
            return;
        }
        if (!canRunEnhancedFlight(player.getAbilities().flying, player.isPassenger(), player.isFallFlying())) {
            return;
        }

        setter.accept(EnhancedFlight.getFlightSpeed(player, config));
    }

    public static void applyTravelOverride(
            boolean replayActive,
            LocalPlayer player,
            FlashReplayConfigV1 config,
            Vec3 input,
            float flyRelevantSpeed,
            Consumer<Vec3> superTravel,
            Runnable cancel
    ) {
        // If any check fails, cancel is not run and the caller's normal travel continues.
        if (!replayActive || player == null || superTravel == null || cancel == null) {
            return;
        }
        if (!usesCustomTravel(config)) {
            return;
        }
        if (!canRunEnhancedFlight(player.getAbilities().flying, player.isPassenger(), player.isFallFlying())) {
            return;
        }

        // superTravel is handed to EnhancedFlight instead of being run here; cancel runs only
        // after doFlight returns.
        EnhancedFlight.doFlight(player, config, input, flyRelevantSpeed, superTravel);
        cancel.run();
    }

    public static LookDeltas lockedLookDeltas(boolean replayActive, FlashReplayConfigV1 config, double yawDelta, double pitchDelta) {
        // Outside replay the deltas pass through unchanged.
        if (!replayActive) {
            return new LookDeltas(yawDelta, pitchDelta);
        }

        // A null config yields all-false flags, so nothing is locked; with lockYaw set, deltas
        // (5.0, -2.0) become (0.0, -2.0).
        MovementFlags flags = MovementFlags.from(config);
        return new LookDeltas(
                flags.lockYaw() ? 0.0 : yawDelta,
                flags.lockPitch() ? 0.0 : pitchDelta
        );
    }

    public static Optional<String> remoteNameOverride(boolean remotePlayer, EditorState state, UUID uuid) {
        // Only remote players get an override; a UUID with no entry in the map also gives empty.
        if (!remotePlayer || state == null || uuid == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(state.nameOverride.get(uuid));
    }

    /**
     * Settings snapshot rebuilt on every policy call, so config edits take effect on the next
     * call.
     */
    private record MovementFlags(
            boolean cameraRelative,
            boolean reducedMomentum,
            boolean lockX,
            boolean lockY,
            boolean lockZ,
            boolean lockYaw,
            boolean lockPitch
    ) {
        private static MovementFlags from(FlashReplayConfigV1 config) {
            if (config == null || config.editorMovement == null) {
                // With no config or no movement subcategory every flag is false, so no override,
                // travel path or lock applies.
                return new MovementFlags(false, false, false, false, false, false, false);
            }
            FlashReplayConfigV1.SubcategoryEditorMovement movement = config.editorMovement;
            return new MovementFlags(
                    movement.flightDirection == MovementDirection.CAMERA,
                    movement.flightMomentum < ENHANCED_FLIGHT_MOMENTUM_CUTOFF,
                    movement.flightLockX,
                    movement.flightLockY,
                    movement.flightLockZ,
                    movement.flightLockYaw,
                    movement.flightLockPitch
            );
        }

        private boolean changesAccelerationCurve() {
            return cameraRelative || reducedMomentum;
        }

        private boolean locksPositionAxis() {
            return lockX || lockY || lockZ;
        }

        /**
         * Camera-relative flight or reduced momentum also forces custom travel, but an axis lock
         * alone does not change the flight speed.
         */
        private boolean requiresTravelOverride() {
            return changesAccelerationCurve() || locksPositionAxis();
        }
    }
}
