/*
 * Single keyframe type for actor motion, tied to KeyframeChangeActorMotion. createDirect takes a
 * snapshot of the client's current camera entity, recording its position, body yaw, pitch and head
 * yaw in a new keyframe. Keyframes cannot be created normally but can be added.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorMotion;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class ActorMotionKeyframeType implements KeyframeType<ActorMotionKeyframe> {
	public static final ActorMotionKeyframeType INSTANCE = new ActorMotionKeyframeType();

	private ActorMotionKeyframeType() {
	}

	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		return KeyframeChangeActorMotion.class;
	}

	@Override
	public @Nullable String icon() {
		return null;
	}

	@Override
	public String name() {
		return "Actor Motion";
	}

	@Override
	public String id() {
		return "flashreplay:keyframe/actor_motion";
	}

	@Override
	public @Nullable ActorMotionKeyframe createDirect() {
		// The camera entity may be absent; in that case no keyframe is produced and the caller
		// gets null.
		Entity cameraEntity = Minecraft.getInstance().getCameraEntity();
		if (cameraEntity == null) {
			return null;
		}

		// Copies the coordinates into a new Vector3d so later entity movement does not change the
		// keyframe; the arguments after the position are getYRot, getXRot and getYHeadRot, then
		// the three literal flags.
		return new ActorMotionKeyframe(new Vector3d(cameraEntity.getX(), cameraEntity.getY(),
				cameraEntity.getZ()), cameraEntity.getYRot(), cameraEntity.getXRot(),
				cameraEntity.getYHeadRot(), false, false, true);
	}

	@Override
	public @Nullable KeyframeCreatePopup<ActorMotionKeyframe> createPopup() {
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
