package com.mivefen.flashreplay.editor.ui.windows;

import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.PlayerModelPart;

/**
 * Helpers for the per-subject sets of hidden player model parts used by the
 * row-level model-part menu.
 */
final class PlayerModelPartOverrides {
	private PlayerModelPartOverrides() {
	}

	/**
	 * Returns the complement of shown. When every part is shown, the result is an empty set.
	 */
	static EnumSet<PlayerModelPart> snapshotHidden(
			Predicate<PlayerModelPart> shown) {
		EnumSet<PlayerModelPart> hidden = EnumSet.noneOf(PlayerModelPart.class);
		for (PlayerModelPart part : PlayerModelPart.values()) {
			if (!shown.test(part)) {
				hidden.add(part);
			}
		}
		return hidden;
	}

	/**
	 * Creating an override copies the current actual hidden set; the result is
	 * a working copy independent of the source.
	 */
	static EnumSet<PlayerModelPart> beginOverride(EnumSet<PlayerModelPart> actualHidden) {
		// EnumSet.copyOf accepts an empty EnumSet, and later edits do not touch actualHidden.
		return EnumSet.copyOf(actualHidden);
	}

	static EnumSet<PlayerModelPart> toggleHidden(
			EnumSet<PlayerModelPart> override, PlayerModelPart part) {
		// Flips membership in place and returns the same set that was passed in.
		if (!override.remove(part)) {
			override.add(part);
		}
		return override;
	}

	/**
	 * Stores the override for the player, or removes it when {@code override}
	 * is null.
	 */
	static void store(Map<UUID, EnumSet<PlayerModelPart>> overrides,
			UUID playerId, EnumSet<PlayerModelPart> override) {
		if (override == null) {
			overrides.remove(playerId);
		} else {
			overrides.put(playerId, override);
		}
	}
}
