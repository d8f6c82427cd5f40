package com.mivefen.flashreplay.actor.playback;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pure transform math for reparenting a bone: composes a new parent's
 * transform with a child's local transform and returns the result as a
 * translation + rotation pair. All math is explicit JOML, no Minecraft
 * transform API.
 */
public final class BoneReparentCompositor {
	private BoneReparentCompositor() {}

	/** An explicit local TRS sample: offset + rotation, in parent space. */
	public record LocalTransform(Vector3f translation, Quaternionf rotation) {
		public LocalTransform {
			// Copies guard against callers mutating their vectors later, and the rotation is
			// stored normalized.
			translation = new Vector3f(translation);
			rotation = new Quaternionf(rotation).normalize();
		}

		public static LocalTransform of(float x, float y, float z, Quaternionf rotation) {
			return new LocalTransform(new Vector3f(x, y, z), rotation);
		}

		/**
		 * Explicit translation * rotation matrix: the rotation is applied
		 * first, then the translation (scale excluded).
		 */
		public Matrix4f toMatrix() {
			// Maps a point p to rotation·p + translation.
			return new Matrix4f().translation(this.translation).rotate(this.rotation);
		}
	}

	/**
	 * Composes {@code newParent ∘ child} and returns the combined translation
	 * and normalized rotation. Scale is ignored.
	 */
	public static LocalTransform composeSibling(LocalTransform newParent, LocalTransform child) {
		// world(total) = newParent ∘ child
		Matrix4f composed = newParent.toMatrix().mul(child.toMatrix());
		// translation_total: the parent-space position of the child's origin.
		Vector3f translation = composed.getTranslation(new Vector3f());
		// rotation_total = newParent.rotation * childRotation
		Quaternionf rotation = composed.getNormalizedRotation(new Quaternionf());
		// Result: translation = parent.t + parent.R·child.t and rotation = parent.R·child.R; the
		// constructor normalizes again.
		return new LocalTransform(translation, rotation);
	}
}
