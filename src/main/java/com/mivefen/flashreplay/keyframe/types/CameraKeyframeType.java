/*
 * Registers the camera keyframe type, whose keyframes produce KeyframeChangeCameraPosition, and
 * creates keyframes directly from the current camera instead of through a popup.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeCameraPosition;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class CameraKeyframeType implements KeyframeType<CameraKeyframe> {

	public static final CameraKeyframeType INSTANCE = new CameraKeyframeType();

	private static final String TYPE_ID = "CAMERA";
	private static final String NAME_KEY = "flashreplay.keyframe.camera";
	private static final String ICON = "\uE04B";

	private CameraKeyframeType() {
	}

	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		return KeyframeChangeCameraPosition.class;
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
	 * Snapshots the camera entity's position and rotation, with the current roll override. Returns
	 * null when the client has no camera entity.
	 */
	@Nullable
	@Override
	public CameraKeyframe createDirect() {
		Entity cameraEntity = Minecraft.getInstance().getCameraEntity();
		if (cameraEntity == null) {
			return null;
		}
		EditorState editorState = EditorStateManager.getCurrent();
		// Roll comes from the editor's override only when an editor state exists and its roll
		// override is on. Otherwise it is 0, so a keyframe taken without the override is level.
		float roll = editorState != null && editorState.replayVisuals.overrideRoll ? editorState.replayVisuals.overrideRollAmount : 0.0f;
		// The position is the entity's own coordinates, not its eye position; yaw comes from
		// getYRot and pitch from getXRot.
		return new CameraKeyframe(new Vector3d(cameraEntity.getX(), cameraEntity.getY(), cameraEntity.getZ()),
				cameraEntity.getYRot(), cameraEntity.getXRot(), roll);
	}

	@Nullable
	@Override
	public KeyframeCreatePopup<CameraKeyframe> createPopup() {
		return null;
	}
}
