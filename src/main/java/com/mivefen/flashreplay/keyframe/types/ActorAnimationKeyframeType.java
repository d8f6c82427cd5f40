/*
 * Single keyframe type for actor animations whose icon, change type, direct keyframe and popup
 * come from private static constants that are all null. Because of that, createDirect and
 * createPopup yield nothing, and keyframes are built through createSource, which clamps its
 * numeric inputs. All four flags turn off normal creation, adding keyframes and changing the
 * interpolation type, and skip applying the last keyframe.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.impl.ActorAnimationKeyframe;

import org.jetbrains.annotations.Nullable;

public class ActorAnimationKeyframeType implements KeyframeType<ActorAnimationKeyframe> {
	public static final ActorAnimationKeyframeType INSTANCE = new ActorAnimationKeyframeType();

	private ActorAnimationKeyframeType() {
	}

	/**
	 * These nullable constants are returned unchanged by icon, keyframeChangeType, createDirect
	 * and createPopup.
	 */
	@Nullable
	private static final String ICON = null;
	@Nullable
	private static final Class<? extends KeyframeChange> CHANGE_TYPE = null;
	private static final boolean GENERIC_TRACK_CREATION = false;
	@Nullable
	private static final ActorAnimationKeyframe DIRECT = null;
	@Nullable
	private static final KeyframeCreatePopup<ActorAnimationKeyframe> POPUP = null;


	private static final boolean TIMELINE_KEYFRAME_CREATION = false;
	private static final boolean INTERPOLATION_TYPE_CHANGE = false;
	private static final boolean SKIP_LAST_APPLICATION = true;

	@Override
	public @Nullable String icon() {
		return ICON;
	}

	@Override
	public String name() {
		return "Actor Animation";
	}

	@Override
	public String id() {
		return "flashreplay:keyframe/actor_animation";
	}

	@Override
	public @Nullable ActorAnimationKeyframe createDirect() {
		return DIRECT;
	}

	@Override
	public @Nullable KeyframeCreatePopup<ActorAnimationKeyframe> createPopup() {
		return POPUP;
	}

	@Override
	public @Nullable Class<? extends KeyframeChange> keyframeChangeType() {
		// Unlike the other actor types, this gives no change class, so the @Nullable result has to
		// be checked.
		return CHANGE_TYPE;
	}

	/**
	 * Clamps duration to at least 0 and loops to at least 1; for example, duration -5 with loops 0
	 * gives a keyframe with duration 0 and 1 loop. The two id strings pass through unchecked.
	 */
	public ActorAnimationKeyframe createSource(String entityTypeId, String stateId, int duration,
			int loops) {
		int dur = Math.max(0, duration);
		loops = Math.max(1, loops);

		return new ActorAnimationKeyframe(entityTypeId, stateId, dur, loops);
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

	@Override
	public boolean neverApplyLastKeyframe() {
		return true;
	}
}
