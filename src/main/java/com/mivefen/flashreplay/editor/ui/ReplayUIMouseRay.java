package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImGui;

import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Turns the last frame's captured projection matrix and view quaternion, plus
 * the live mouse cursor, into a unit view-ray over the embedded viewport frame.
 */
final class ReplayUIMouseRay
{
	// Normalized-device-coordinate constants for the viewport pick: ±1 is the
	// frame edge, and the pick point lies on the near plane at z=0.
	private static final float NDC_HALF_EXTENT = 1.0F;
	private static final float NDC_NEAR_DEPTH = 0.0F;
	private static final float HOMOGENEOUS_W = 1.0F;
	// Sign applied to the camera-space y of the pick ray.
	private static final float MC_Y_SIGN = -1.0F;

	private ReplayUIMouseRay()
	{
	}

	/**
	 * The camera-space view-ray under the live mouse cursor, or {@code null}
	 * while the ray inputs aren't ready or the mouse is off the frame.
	 */
	static Vec3 getMouseForwardsVector()
	{
		return getMouseForwardsVector(currentMouseX(), currentMouseY());
	}

	/**
	 * {@link #getMouseForwardsVector()} for an explicit pixel position. Still
	 * {@code null} off the frame.
	 */
	static Vec3 getMouseForwardsVector(float mouseX, float mouseY)
	{
		// The readiness gate covers the explicit-position overload as well as the live-cursor one.
		if (!rayInputsReady())
		{
			return null;
		}
		return getForwardsVector(mouseX, mouseY);
	}

	/**
	 * The mouse position as a fraction of the render-target frame — x
	 * left→right and y top→bottom, 0..1 inside the frame, unclamped outside it.
	 */
	static Vec2 getMouseViewportFraction()
	{
		return getMouseViewportFraction(currentMouseX(), currentMouseY());
	}

	/**
	 * {@link #getMouseViewportFraction()} for an explicit pixel position
	 * instead of the live cursor.
	 */
	static Vec2 getMouseViewportFraction(float mouseX, float mouseY)
	{
		float fractionX = frameFraction(mouseX, viewportOriginX(), ReplayUI.frameX, ReplayUI.frameWidth);
		float fractionY = frameFraction(mouseY, viewportOriginY(), ReplayUI.frameY, ReplayUI.frameHeight);
		return new Vec2(fractionX, fractionY);
	}

	/** Pixel position → frame fraction → NDC forwards ray. */
	static Vec3 getForwardsVector(float mouseX, float mouseY)
	{
		// This path has no readiness gate, so callers must make sure a projection snapshot has
		// been captured.
		float fractionX = frameFraction(mouseX, viewportOriginX(), ReplayUI.frameX, ReplayUI.frameWidth);
		float fractionY = frameFraction(mouseY, viewportOriginY(), ReplayUI.frameY, ReplayUI.frameHeight);
		return getForwardsVectorRaw(fractionToNdc(fractionX), fractionToNdc(fractionY));
	}

	/**
	 * The unit camera-space view-ray at an already-mapped viewport NDC
	 * position. Null outside the frame unless the camera is being moved.
	 */
	static Vec3 getForwardsVectorRaw(float ndcX, float ndcY)
	{
		// While the camera is being moved the ray is kept even past the frame edge, so a drag that
		// leaves the frame keeps tracking.
		if (!ReplayUI.isMovingCamera() && outsideFrame(ndcX, ndcY))
		{
			return null;
		}
		// Built fresh from the last frame's captured projection matrix.
		return Picker.fromProjection(ReplayUI.lastProjectionMatrix).cameraSpaceRay(ndcX, ndcY);
	}

	/**
	 * Picks view-rays through the inverse of a captured projection matrix.
	 */
	record Picker(Matrix4f inverseProjection)
	{
		static Picker fromProjection(Matrix4f projection)
		{
			// Invert into a new matrix so the captured projection stays untouched.
			return new Picker(projection.invert(new Matrix4f()));
		}

		/**
		 * The unit-length camera-space ray through the near-plane point at the
		 * NDC position; rotate it into world space with {@link #toWorldLook}.
		 */
		Vec3 cameraSpaceRay(float ndcX, float ndcY)
		{
			Vector4f nearPoint = new Vector4f(ndcX, ndcY, NDC_NEAR_DEPTH, HOMOGENEOUS_W);
			inverseProjection.transform(nearPoint);
			// Frame fractions grow downwards, so the top edge maps to NDC y = -1. Negating the
			// camera-space y puts the top of the frame up.
			return new Vec3(nearPoint.x(), MC_Y_SIGN * nearPoint.y(), nearPoint.z()).normalize();
		}

		/**
		 * Rotates a camera-space ray into world space by the view rotation.
		 */
		static Vec3 toWorldLook(Vec3 cameraSpaceRay, Quaternionf viewRotation)
		{
			Vector3f rotated = cameraSpaceRay.toVector3f().rotate(viewRotation);
			// Normalized again after rotation to absorb float drift, so callers still get a unit
			// vector.
			return new Vec3(rotated.x(), rotated.y(), rotated.z()).normalize();
		}
	}

	/**
	 * Converts a camera-space forwards ray into the world-space look ray, or
	 * {@code null} when there is no forwards ray.
	 */
	@Nullable
	static Vec3 getMouseLookVectorFromForwards(Vec3 forwards)
	{
		if (forwards == null)
		{
			return null;
		}
		return Picker.toWorldLook(forwards, ReplayUI.lastViewQuaternion);
	}

	/**
	 * {@link #getMouseLookVector()} for an explicit pixel position.
	 */
	@Nullable
	static Vec3 getMouseLookVector(float mouseX, float mouseY)
	{
		return getMouseLookVectorFromForwards(getMouseForwardsVector(mouseX, mouseY));
	}

	/**
	 * The world-space look ray under the live mouse cursor.
	 */
	@Nullable
	static Vec3 getMouseLookVector()
	{
		return getMouseLookVectorFromForwards(getMouseForwardsVector());
	}

	/**
	 * The shared gate for the pick-ray inputs: active, the mouse over the frame
	 * or the camera being moved, and both projection snapshots captured.
	 */
	private static boolean rayInputsReady()
	{
		boolean engaged = ReplayUI.isFrameHoveredPkg() || ReplayUI.isMovingCamera();
		boolean snapshotsPresent = ReplayUI.lastProjectionMatrix != null && ReplayUI.lastViewQuaternion != null;
		// Any missing snapshot stops the ray before the matrix inversion or the quaternion
		// rotation is attempted.
		return ReplayUI.isActive() && engaged && snapshotsPresent;
	}

	private static float currentMouseX()
	{
		return ReplayUI.getIO().getMousePosX();
	}

	private static float currentMouseY()
	{
		return ReplayUI.getIO().getMousePosY();
	}

	private static float viewportOriginX()
	{
		return ImGui.getMainViewport().getPosX();
	}

	private static float viewportOriginY()
	{
		return ImGui.getMainViewport().getPosY();
	}

	private static float frameFraction(float pixel, float viewportOrigin, int frameOffset, int frameSize)
	{
		// For example, cursor 600, viewport origin 0, frameX 100 and frameWidth 800 give 0.625. A
		// frame size of 0 yields infinity or NaN.
		return (pixel - viewportOrigin - frameOffset) / frameSize;
	}

	private static float fractionToNdc(float fraction)
	{
		// Maps 0 to -1, 0.5 to 0, 1 to 1 and 0.625 to 0.25.
		return fraction * 2.0F - 1.0F;
	}

	private static boolean outsideFrame(float ndcX, float ndcY)
	{
		// Strict greater-than, so points exactly on the frame edge (±1) count as inside.
		return Math.abs(ndcX) > NDC_HALF_EXTENT || Math.abs(ndcY) > NDC_HALF_EXTENT;
	}
}
