/*
 * Single keyframe type for actor poses, tied to KeyframeChangeActorPose. createDirect wraps a
 * freshly allocated empty HashMap, so each new pose keyframe starts with no entries. Like the
 * action and motion types, it cannot be created normally but accepts added keyframes.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorPose;
import com.mivefen.flashreplay.keyframe.impl.ActorPoseKeyframe;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public class ActorPoseKeyframeType implements KeyframeType<ActorPoseKeyframe> {
	public static final ActorPoseKeyframeType INSTANCE = new ActorPoseKeyframeType();

	private ActorPoseKeyframeType() {
	}

	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		return KeyframeChangeActorPose.class;
	}

	@Override
	public @Nullable String icon() {
		return null;
	}

	@Override
	public String name() {
		return "Actor Pose";
	}

	@Override
	public String id() {
		return "flashreplay:keyframe/actor_pose";
	}

	@Override
	public @Nullable ActorPoseKeyframe createDirect() {
		// A new map on each call keeps separate keyframes from starting out sharing one map.
		return new ActorPoseKeyframe(new HashMap<>());
	}

	@Override
	public @Nullable KeyframeCreatePopup<ActorPoseKeyframe> createPopup() {
		return null;
	}

	@Override
	public boolean canBeCreatedNormally() {
		return false;
	}

	@Override
	public boolean canAddKeyframesNormally() {
		return true;
	}
}
