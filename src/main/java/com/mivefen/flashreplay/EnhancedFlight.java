/*
 * Runs one tick of editor flight for the local player around the game's normal travel step, which
 * is passed in as superTravel. doFlight snapshots position and gravity, may tilt forward input
 * toward the camera pitch, applies jump and sneak as a direct vertical move, runs the travel step,
 * then pins locked axes and rescales velocity by a momentum factor from config. getFlightSpeed
 * computes the speed the caller passes in, and the package-level helpers expose the individual
 * formulas.
 */
package com.mivefen.flashreplay;

import com.mivefen.flashreplay.combo_options.MovementDirection;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class EnhancedFlight {
	public static float getFlightSpeed(LocalPlayer player, FlashReplayConfigV1 config) {
		// flightMomentum m drives both multipliers through sqrt(m): m=0.25 gives base 5.5 and
		// sprint 2.25, so a fly speed of 0.05 becomes about 0.62 while sprinting.
		float sprintMult = isSprintBoostActive(player) ? sprintSpeedMultiplier(config.editorMovement.flightMomentum) : 1f;
		return player.getAbilities().getFlyingSpeed() * sprintMult * baseSpeedMultiplier(config.editorMovement.flightMomentum);
	}

	public static void doFlight(LocalPlayer player, FlashReplayConfigV1 config, Vec3 movementInput, float flyingSpeed, Consumer<Vec3> superTravel) {
		FlightKinematics kinematics = FlightKinematics.from(config);
		// Captured before any movement, so the axis locks, the ground check and the final gravity
		// restore all refer to the start-of-tick state.
		FlightAnchor anchor = FlightAnchor.capture(player);

		if (kinematics.cameraRelative()) {
			// Forward input follows the camera pitch
			movementInput = cameraDirectedInput(movementInput, player.getXRot());

			// Gravity is off only while the travel runs; the end of this method restores the original flag.
			player.setNoGravity(true);
		}

		float verticalIntent = verticalIntent(player.input.keyPresses.shift(), player.input.keyPresses.jump());
		if (verticalIntent != 0f) {
			applyVerticalFlight(player, anchor, flyingSpeed, verticalIntent);
		}

		// Read after the vertical move but before travel; in non-camera mode this value, not the
		// travel result, becomes the new vertical velocity.
		double beforeY = player.getDeltaMovement().y;
		superTravel.accept(movementInput);

		double momentum = kinematics.velocityMomentum();
		Vector3f deltaMovement = player.getDeltaMovement().toVector3f();
		// Locks run after travel, so they snap the position back to the anchor on that axis and
		// zero the matching velocity component.
		applyAxisLocks(player, config, anchor, deltaMovement);

		if (kinematics.cameraRelative()) {
			player.setDeltaMovement(
					deltaMovement.x * momentum,
					deltaMovement.y * kinematics.cameraVerticalDamping() * momentum,
					deltaMovement.z * momentum
			);
		} else {
			player.setDeltaMovement(
					deltaMovement.x * momentum,
					(config.editorMovement.flightLockY ? 0.0 : beforeY) * kinematics.horizontalVerticalDamping() * momentum,
					deltaMovement.z * momentum
			);
		}

		// Camera mode clears the ground flag unless the net input is downward, so a landing set in
		// applyVerticalFlight while sneaking is kept.
		if (kinematics.cameraRelative() && verticalIntent >= 0f) {
			player.setOnGround(false);
		}

		// Restores the gravity flag from the snapshot, undoing camera mode's setNoGravity(true).
		player.setNoGravity(anchor.noGravity());
		player.resetFallDistance();

		if (player.isFallFlying()) {
			player.stopFallFlying();
		}
	}

	static float baseSpeedMultiplier(double flightMomentum) {
		// Runs from 10 at m=0 to 1 at m=1; m=0.25 gives 5.5.
		return Mth.lerp((float) Math.sqrt(flightMomentum), 10f, 1f);
	}

	static float sprintSpeedMultiplier(double flightMomentum) {
		return Mth.lerp((float) Math.sqrt(flightMomentum), 2.5f, 2f);
	}

	static Vec3 cameraDirectedInput(Vec3 input, float pitchDegrees) {
		double pitch = Math.toRadians(pitchDegrees);
		// Sideways x passes through while forward z splits by pitch: z=1 at pitch 30 gives y=-0.5
		// and z≈0.866, so a positive pitch moves the player down.
		return new Vec3(input.x, -Math.sin(pitch) * input.z, Math.cos(pitch) * input.z);
	}

	static Vec3 cameraRelativeInput(Vec3 input, float pitchDegrees) {
		return cameraDirectedInput(input, pitchDegrees);
	}

	static float verticalIntent(boolean sneak, boolean jump) {
		// Sneak and jump cancel: both pressed gives 0.
		float verticalIntent = 0f;
		if (sneak) {
			verticalIntent--;
		}
		if (jump) {
			verticalIntent++;
		}
		return verticalIntent;
	}

	static double verticalStep(float flyingSpeed, float verticalIntent) {
		// For example, speed 0.05 and intent 1 give 0.049.
		return (flyingSpeed * verticalIntent) * 0.98;
	}

	static boolean wasDownwardMovementDeflected(double currentY, double desiredY) {
		return GroundDeflection.wasBlocked(currentY, desiredY);
	}

	static double groundDeflectionTolerance() {
		return GroundDeflection.POSITION_SYNC_TOLERANCE;
	}

	private static boolean isSprintBoostActive(LocalPlayer player) {
		return Minecraft.getInstance().options.keySprint.isDown() || player.isSprinting();
	}

	private static void applyVerticalFlight(LocalPlayer player, FlightAnchor anchor, float flyingSpeed,
			float verticalIntent) {
		double desiredY = verticalStep(flyingSpeed, verticalIntent);
		player.move(MoverType.SELF, new Vec3(0, desiredY, 0));
		// When descending with instabuild off, a resulting Y more than 0.001 away from anchor Y
		// plus desiredY counts as blocked; the player then lands and flying is switched off.
		if (verticalIntent < 0 && !player.getAbilities().instabuild &&
				wasDownwardMovementDeflected(player.getY(), anchor.y() + desiredY)) {
			player.setOnGround(true);
			player.getAbilities().flying = false;
			player.onUpdateAbilities();
		}
	}

	private static void applyAxisLocks(LocalPlayer player, FlashReplayConfigV1 config, FlightAnchor anchor,
			Vector3f deltaMovement) {
		if (config.editorMovement.flightLockX) {
			player.setPos(anchor.x(), player.getY(), player.getZ());
			deltaMovement.x = 0f;
		}
		if (config.editorMovement.flightLockY) {
			player.setPos(player.getX(), anchor.y(), player.getZ());
			deltaMovement.y = 0f;
		}
		if (config.editorMovement.flightLockZ) {
			player.setPos(player.getX(), player.getY(), anchor.z());
			deltaMovement.z = 0f;
		}
	}

	private record FlightKinematics(boolean cameraRelative, double velocityMomentum) {
		static FlightKinematics from(FlashReplayConfigV1 config) {
			float flightMomentum = config.editorMovement.flightMomentum;
			// The momentum factor is the cube root of flightMomentum, so 0.125 gives 0.5, applied
			// to every velocity component after travel.
			return new FlightKinematics(config.editorMovement.flightDirection == MovementDirection.CAMERA,
					Math.cbrt(flightMomentum));
		}

		double cameraVerticalDamping() {
			return 0.92857;
		}

		double horizontalVerticalDamping() {
			return 0.6;
		}
	}

	private record FlightAnchor(double x, double y, double z, boolean noGravity) {
		private static FlightAnchor capture(LocalPlayer player) {
			return new FlightAnchor(player.getX(), player.getY(), player.getZ(), player.isNoGravity());
		}
	}

	private static final class GroundDeflection {
		private static final double POSITION_SYNC_TOLERANCE = 0.001;

		private static boolean wasBlocked(double currentY, double desiredY) {
			return Math.abs(currentY - desiredY) > POSITION_SYNC_TOLERANCE;
		}
	}
}
