/*
 * Single keyframe type for actor actions that gives fixed metadata through the KeyframeType
 * overrides: a change class, a display name, an id and behaviour flags. No icon and no popup are
 * offered, and createDirect is the only way this type builds a keyframe.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.actor.ActorAction;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorAction;
import com.mivefen.flashreplay.keyframe.impl.ActorActionKeyframe;

import org.jetbrains.annotations.Nullable;

public class ActorActionKeyframeType implements KeyframeType<ActorActionKeyframe> {
	/**
	 * The private constructor makes this the only instance created here.
	 */
	public static final ActorActionKeyframeType INSTANCE = new ActorActionKeyframeType();

	private ActorActionKeyframeType() {
	}

	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		return KeyframeChangeActorAction.class;
	}

	@Override
	public @Nullable String icon() {
		return null;
	}

	@Override
	public String name() {
		return "Actor Action";
	}

	@Override
	public String id() {
		return "flashreplay:keyframe/actor_action";
	}

	@Override
	public @Nullable ActorActionKeyframe createDirect() {
		// Builds a new keyframe on every call, seeded with SWING_MAIN, an empty string and 0.
		return new ActorActionKeyframe(ActorAction.SWING_MAIN, "", 0);
	}

	@Override
	public @Nullable KeyframeCreatePopup<ActorActionKeyframe> createPopup() {
		return null;
	}

	/**
	 * Not created normally, but keyframes can be added; the interpolation type is fixed and the
	 * last keyframe is never applied.
	 */
	@Override
	public boolean canBeCreatedNormally() {
		return false;
	}

	@Override
	public boolean canAddKeyframesNormally() {
		return true;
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
