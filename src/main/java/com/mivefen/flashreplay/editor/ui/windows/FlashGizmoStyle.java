/*
 * Sets the ImGuizmo gizmo size and axis-flip option. The size is either a fixed clip-space size or
 * one scaled by camera distance so the gizmo keeps a roughly constant size in the world.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import imgui.lordbanana.extension.imguizmo.ImGuizmo;

public final class FlashGizmoStyle {

	public static final float SIZE_CLIP_SPACE = 0.08f;

	public static final float WORLD_RADIUS = 0.85f;

	public static final float MIN_CLIP = 0.05f;
	public static final float MAX_CLIP = 0.45f;

	private FlashGizmoStyle() {}

	/** Apply Flash's standard gizmo style. */
	public static void apply() {
		applyScreenConstant(false);
	}

	public static void applyScreenConstant(boolean allowAxisFlip) {
		ImGuizmo.setGizmoSizeClipSpace(SIZE_CLIP_SPACE);

		ImGuizmo.allowAxisFlip(allowAxisFlip);
	}

	public static void applyWorldAnchored(float[] proj16, double distanceToCamera) {
		applyWorldAnchored(proj16, distanceToCamera, false);
	}

	/**
	 * The clip size is 0.85 times proj16[5] divided by the distance, which is floored at 0.05, and
	 * the result is clamped to 0.05 through 0.45. With proj16[5] at 1.0 and a distance of 4 the
	 * size is 0.2125; at a distance of 1 it is capped at 0.45.
	 */
	public static void applyWorldAnchored(float[] proj16, double distanceToCamera, boolean allowAxisFlip) {
		float m11 = proj16[5];
		double d = Math.max(0.05, distanceToCamera);
		float clip = (float) (WORLD_RADIUS * m11 / d);
		ImGuizmo.setGizmoSizeClipSpace(Math.min(MAX_CLIP, Math.max(MIN_CLIP, clip)));
		ImGuizmo.allowAxisFlip(allowAxisFlip);
	}

	/**
	 * Returns the length of the translation held in elements 12 to 14, the distance from the
	 * origin of the matrix's space.
	 */
	public static double modelDistance(float[] model16) {
		return Math.sqrt((double) model16[12] * model16[12] + (double) model16[13] * model16[13] + (double) model16[14] * model16[14]);
	}
}
