package com.mivefen.flashreplay.compat.curios;

import com.mivefen.flashreplay.FlashReplay;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Replay-side Curios inventory compat. Per entity, looks up the entity's UUID
 * in the {@link CuriosInventory} cache and re-applies the snapshot unless
 * BOTH:
 *
 * <ul>
 *   <li>the cached snapshot fingerprint equals the one last applied to this
 *       entity ({@link CuriosInventory#appliedHash(Entity)}), and</li>
 *   <li>the live curios inventory is non-empty.</li>
 * </ul>
 *
 * <p>When the replay viewer's local player has no cached entry, the
 * snapshot of the primary recorded player (or the only cached player) is
 * used instead.
 */
public final class CuriosPlayback
{
	private static volatile boolean LOGGED_FAIL = false;

	private CuriosPlayback()
	{
	}

	/**
	 * Applies the cached snapshot to this entity's curios handler when needed.
	 * Only runs while in a replay or exporting. All Curios access is
	 * reflective, so a missing Curios mod makes this a silent no-op.
	 */
	public static void maybeApplyCachedCurios(final Entity entity)
	{
		// Outside replay or export, live curios inventories are never overwritten.
		if (!FlashReplay.isInReplay() && !FlashReplay.isExporting())
		{
			return;
		}

		if (!(entity instanceof LivingEntity living))
		{
			return;
		}

		final UUID uuid = living.getUUID();
		if (uuid == null)
		{
			return;
		}

		// Direct UUID hit when available; for the replay viewer, fall back to
		// the primary recorded player.
		CompoundTag curiosTag = CuriosInventory.cachedCurios(uuid);
		UUID sourceUuid = uuid;
		// The viewer's own entry takes precedence. The fallback is used only when the viewer has
		// none.
		if (curiosTag == null && CuriosInventory.isReplayViewerEntity(entity))
		{
			final UUID fallbackUuid = CuriosInventory.replayViewerFallbackCuriosUuid();
			if (fallbackUuid != null)
			{
				curiosTag = CuriosInventory.cachedCurios(fallbackUuid);
				sourceUuid = fallbackUuid;
			}
		}
		if (curiosTag == null)
		{
			return;
		}

		// readTag receives the inner tag, not the wrapper.
		final Tag curiosValue = curiosTag.get(CuriosInventory.CURIOS_TAG_KEY);
		if (curiosValue == null)
		{
			return;
		}

		// Re-apply when the cache changed since the last apply, or when the
		// live curios inventory is empty; otherwise skip.
		final int tagHash = CuriosInventory.cachedFingerprint(sourceUuid, curiosTag);
		// cacheCurios clears all applied hashes, so any newly cached snapshot makes this null and
		// forces a re-apply.
		final Integer appliedHash = CuriosInventory.appliedHash(entity);
		try
		{
			if (!CuriosInventory.ensureReflective()) return;
			final Object handler = CuriosInventory.curiosHandlerOf(living);
			if (handler == null) return;

			// The inventory is re-applied either when the snapshot changed or when the live
			// inventory is empty. An emptied inventory is refilled even if the fingerprints match.
			if (appliedHash != null && appliedHash == tagHash
					&& !CuriosInventory.liveInventoryEmpty(handler))
			{
				return;
			}

			CuriosInventory.readCuriosTag(handler, curiosValue);
			// The entity is marked only after readTag succeeds. A failed apply stays unmarked and
			// is retried on the next call.
			CuriosInventory.markApplied(entity, tagHash);
		}
		catch (final Throwable t)
		{
			if (!LOGGED_FAIL)
			{
				FlashReplay.LOGGER.warn("[Flash Replay] Failed to apply cached Curios inventory for {}: {}", uuid, t.toString());
				LOGGED_FAIL = true;
			}
		}
	}
}
