/*
 * Registers the FOV keyframe type, whose keyframes produce KeyframeChangeFov, and creates
 * keyframes in one step from the editor's current view settings rather than through a popup.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeFov;
import com.mivefen.flashreplay.keyframe.impl.FOVKeyframe;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

public final class FOVKeyframeType implements KeyframeType<FOVKeyframe> {

	public static final FOVKeyframeType INSTANCE = new FOVKeyframeType();

	private static final String TYPE_ID = "FOV";
	private static final String NAME_KEY = "flashreplay.keyframe.fov";
	private static final String ICON = "\uE3C2";
	private static final float DEFAULT_FOV = 70.0f;

	private FOVKeyframeType() {
	}

	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		return KeyframeChangeFov.class;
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
	 * Keys the FOV in effect: the override when one is set, otherwise 70.
	 */
	@Override
	public FOVKeyframe createDirect() {
		EditorState editorState = EditorStateManager.getCurrent();
		// Without an editor state, or with the override off, the constant 70 is used; the game's
		// own FOV setting is not read.
		if (editorState != null && editorState.replayVisuals.overrideFov) {
			return new FOVKeyframe(editorState.replayVisuals.overrideFovAmount);
		}
		return new FOVKeyframe(DEFAULT_FOV);
	}

	@Nullable
	@Override
	public KeyframeCreatePopup<FOVKeyframe> createPopup() {
		return null;
	}
}
