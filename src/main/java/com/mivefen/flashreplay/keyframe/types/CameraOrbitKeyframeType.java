/*
 * Registers the orbit camera keyframe type. It creates keyframes directly by turning the current
 * camera view into an orbit center, a distance of 5, and the same yaw and pitch.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeCameraPositionOrbit;
import com.mivefen.flashreplay.keyframe.impl.CameraOrbitKeyframe;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class CameraOrbitKeyframeType implements KeyframeType<CameraOrbitKeyframe> {

	public static final CameraOrbitKeyframeType INSTANCE = new CameraOrbitKeyframeType();

	private static final String TYPE_ID = "CAMERA_ORBIT";
	private static final String NAME_KEY = "flashreplay.keyframe.camera_orbit";
	private static final String ICON = "\uE84D";
	private static final float DEFAULT_DISTANCE = 5.0f;

	private CameraOrbitKeyframeType() {
	}

	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		return KeyframeChangeCameraPositionOrbit.class;
	}

	@Nullable
	@Override
	public String icon() {
		return ICON;
	}

	@Override
	public String name() {
		return I18n.get(NAME_KEY);
	}

	@Override
	public String id() {
		return TYPE_ID;
	}

	/**
	 * Orbits the point five blocks in front of the camera's eyes, so the new keyframe shows the
	 * current view. Returns null when the client has no camera entity.
	 */
	@Nullable
	@Override
	public CameraOrbitKeyframe createDirect() {
		Entity cameraEntity = Minecraft.getInstance().getCameraEntity();
		if (cameraEntity == null) {
			return null;
		}
		float yaw = cameraEntity.getYRot();
		float pitch = cameraEntity.getXRot();
		// Yaw is negated so that sin gives -sin(yaw), matching the game's convention that yaw 0
		// faces +z; at yaw 90 and pitch 0 forward is (-1, 0, 0).
		double yawRad = Math.toRadians(-yaw);
		double pitchRad = Math.toRadians(pitch);
		// The same forward vector the orbit change places the camera with.
		Vector3d forward = new Vector3d(Math.sin(yawRad) * Math.cos(pitchRad), -Math.sin(pitchRad), Math.cos(yawRad) * Math.cos(pitchRad));
		// The orbit is measured from the eyes, so getEyeHeight is added to the entity's Y.
		Vector3d eye = new Vector3d(cameraEntity.getX(), cameraEntity.getY() + cameraEntity.getEyeHeight(), cameraEntity.getZ());
		// JOML's mul and add change forward and eye in place. For example, an eye at (0, 65.62, 0)
		// with yaw 0 and pitch 0 gives a center at (0, 65.62, 5).
		Vector3d center = eye.add(forward.mul(DEFAULT_DISTANCE));
		return new CameraOrbitKeyframe(center, DEFAULT_DISTANCE, yaw, pitch);
	}

	@Nullable
	@Override
	public KeyframeCreatePopup<CameraOrbitKeyframe> createPopup() {
		return null;
	}
}
