/*
 * Single keyframe type for actor equipment that supplies KeyframeChangeActorEquipment as its
 * change class along with a name and an id. Neither createDirect nor createPopup yields a
 * keyframe. Only normal creation and interpolation changes are overridden (both false), and
 * canAddKeyframesNormally keeps the interface's default.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorEquipment;
import com.mivefen.flashreplay.keyframe.impl.ActorEquipmentKeyframe;

import org.jetbrains.annotations.Nullable;

public class ActorEquipmentKeyframeType implements KeyframeType<ActorEquipmentKeyframe> {
	public static final ActorEquipmentKeyframeType INSTANCE = new ActorEquipmentKeyframeType();

	private ActorEquipmentKeyframeType() {
	}

	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		return KeyframeChangeActorEquipment.class;
	}

	@Override
	public @Nullable String icon() {
		return null;
	}

	@Override
	public String name() {
		return "Actor Equipment";
	}

	@Override
	public String id() {
		return "flashreplay:keyframe/actor_equipment";
	}

	/**
	 * Always null, so a direct-creation request for this type gets no keyframe.
	 */
	@Override
	public @Nullable ActorEquipmentKeyframe createDirect() {
		return null;
	}

	@Override
	public @Nullable KeyframeCreatePopup<ActorEquipmentKeyframe> createPopup() {
		return null;
	}

	@Override
	public boolean canBeCreatedNormally() {
		return false;
	}

	@Override
	public boolean allowChangingInterpolationType() {
		return false;
	}
}
