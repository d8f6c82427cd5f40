/*
 * Declares the block override keyframe type with no change class, icon, direct creation or popup.
 * It turns off normal creation, normal keyframe adding and interpolation changes.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.impl.BlockOverrideKeyframe;

import org.jetbrains.annotations.Nullable;

/**
 * Block override tracks are built by code, not from the timeline menus, and apply no change of
 * their own.
 */
public final class BlockOverrideKeyframeType implements KeyframeType<BlockOverrideKeyframe> {

	public static final BlockOverrideKeyframeType INSTANCE = new BlockOverrideKeyframeType();

	private BlockOverrideKeyframeType() {
	}

	@Nullable
	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		return null;
	}

	@Nullable
	@Override
	public String icon() {
		return null;
	}

	@Override
	public String name() {
		// The name is a fixed English string, not an I18n key like the other types use.
		return "Block Override";
	}

	@Override
	public String id() {
		return "BLOCK_OVERRIDE";
	}

	@Nullable
	@Override
	public BlockOverrideKeyframe createDirect() {
		return null;
	}

	@Nullable
	@Override
	public KeyframeCreatePopup<BlockOverrideKeyframe> createPopup() {
		return null;
	}

	@Override
	public boolean canBeCreatedNormally() {
		return false;
	}

	@Override
	public boolean canAddKeyframesNormally() {
		return false;
	}

	@Override
	public boolean allowChangingInterpolationType() {
		return false;
	}
}
