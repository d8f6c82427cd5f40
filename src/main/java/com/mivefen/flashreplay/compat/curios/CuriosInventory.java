package com.mivefen.flashreplay.compat.curios;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.ReplayContext;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Caches the most recently observed Curios NBT for each player so the
 * playback side can keep their slots populated, and dedupes recorder
 * emissions by content hash.
 *
 * <p><b>Capture strategy:</b> sweep-and-diff. Every live {@link LivingEntity}
 * in the client level is checked on a throttled cadence
 * ({@link CuriosRecorder#tick()}); the current curios NBT is hashed and
 * compared to the last-emitted hash per {@link UUID} in
 * {@link #EMIT_HASH_BY_UUID}. A change emits one snapshot.
 *
 * <p><b>Replay side:</b> {@link CuriosPlayback} re-applies the cached
 * snapshot to an entity's live curios handler when the cache changed or
 * the live inventory is empty.
 *
 * <p><b>Decoupling:</b> all Curios access goes through {@link Method}
 * reflection, so no Curios class is linked at compile time. When Curios is
 * absent, reflective resolution fails once and the compat is a no-op.
 */
public final class CuriosInventory
{
	/**
	 * CompoundTag key used to wrap the Curios NBT snapshot so the playback
	 * side can identify the payload and hand the inner tag to
	 * {@code ICuriosItemHandler.readTag(Tag)}.
	 */
	static final String CURIOS_TAG_KEY = "c";

	/** Player UUID -> serialized curios NBT snapshot (with {@link #CURIOS_TAG_KEY} already
	 *  wrapped). */
	private static final Map<UUID, CompoundTag> CURIOS_BY_UUID = new ConcurrentHashMap<>();
	/** Player UUID -> display name. */
	private static final Map<UUID, String> NAME_BY_UUID = new ConcurrentHashMap<>();

	/** Player UUID -> last-emitted content fingerprint for the curios NBT. A
	 *  change since the last emission means a fresh snapshot should be
	 *  written to the replay file. */
	private static final Map<UUID, Integer> EMIT_HASH_BY_UUID = new ConcurrentHashMap<>();

	/** Player UUID -> fingerprint of the tag stored in {@link #CURIOS_BY_UUID}. Computed
	 *  once when the entry is stored so the playback path doesn't re-hash the
	 *  tag every tick. */
	private static final Map<UUID, Integer> CACHED_TAG_HASH_BY_UUID = new ConcurrentHashMap<>();

	/** Per-entity fingerprint of the most recently applied cached snapshot.
	 *  Weak keys so the map doesn't pin discarded entities. */
	private static final Map<Entity, Integer> APPLIED_HASH = Collections.synchronizedMap(new WeakHashMap<>());

	/** UUID of the primary player whose curios were recorded in this session.
	 *  Used as the fallback source for the replay viewer's local player. */
	private static volatile UUID PRIMARY_RECORDED_PLAYER_UUID = null;

	/**
	 * These flags are never reset, so each message is logged at most once per run. Missing Curios
	 * and runtime failures have separate flags so one does not hide the other.
	 */
	private static volatile boolean LOGGED_CURIOS_MISSING = false;
	private static volatile boolean LOGGED_FAIL = false;

	// ---- Reflective method handles, resolved once by ensureReflective() ----
	//
	//   CuriosApi.getCuriosInventory(LivingEntity)
	//   ICuriosItemHandler.writeTag() / readTag(Tag) / getCurios()
	//   ICurioStacksHandler.getStacks()
	//   IDynamicStackHandler.getSlots() / getStackInSlot(int)
	//
	// Any failure during resolution disables the compat.
	private static volatile java.lang.reflect.Method CURIOS_API_GET_INVENTORY;
	private static volatile java.lang.reflect.Method HANDLER_WRITE_TAG;        // ICuriosItemHandler.writeTag()
	private static volatile java.lang.reflect.Method HANDLER_READ_TAG;         // ICuriosItemHandler.readTag(Tag)
	private static volatile java.lang.reflect.Method HANDLER_GET_CURIOS;       // ICuriosItemHandler.getCurios()
	private static volatile java.lang.reflect.Method STACKS_HANDLER_GET_STACKS; // ICurioStacksHandler.getStacks()
	private static volatile java.lang.reflect.Method DYNAMIC_GET_SLOTS;        // IDynamicStackHandler.getSlots()
	private static volatile java.lang.reflect.Method DYNAMIC_GET_STACK_IN_SLOT; // IDynamicStackHandler.getStackInSlot(int)
	/**
	 * Inside the lock, AVAILABLE is written before INIT_DONE. Because both are volatile, an
	 * unlocked reader that sees INIT_DONE true also sees the final AVAILABLE.
	 */
	private static volatile boolean CURIOS_API_INIT_DONE;
	private static volatile boolean CURIOS_API_AVAILABLE;

	private CuriosInventory()
	{
	}

	// ------------------------------------------------------------------ public API surface

	/** Stores the given wrapped snapshot for {@code playerUuid}, records its
	 *  fingerprint and display name, sets the primary-player UUID if not
	 *  already set, and invalidates all applied-hash memoization.
	 *  Tags without the {@link #CURIOS_TAG_KEY} entry are ignored. */
	public static void cacheCurios(final UUID playerUuid, final CompoundTag curiosTag, final String name)
	{
		if (playerUuid == null || curiosTag == null)
		{
			return;
		}

		// Only accept the wrapped form so we never stash a tag we can't read
		// back during playback.
		if (!curiosTag.contains(CURIOS_TAG_KEY))
		{
			return;
		}

		// The tag is stored without copying, so callers must not change it afterwards.
		// snapshotLiveAndEmit passes a copy for this reason.
		CURIOS_BY_UUID.put(playerUuid, curiosTag);
		// The fingerprint is computed once here, so playback compares ints instead of
		// re-serializing the tag every tick.
		CACHED_TAG_HASH_BY_UUID.put(playerUuid, nbtFingerprint(curiosTag));

		if (name != null)
		{
			NAME_BY_UUID.put(playerUuid, name);
		}

		// The first cached player becomes primary. snapshotLiveAndEmit sets the local client
		// player before calling this, so that player takes precedence over whoever is cached
		// first.
		if (PRIMARY_RECORDED_PLAYER_UUID == null)
		{
			PRIMARY_RECORDED_PLAYER_UUID = playerUuid;
		}

		// Invalidate every per-entity APPLIED_HASH so the next
		// CuriosPlayback.maybeApplyCachedCurios call re-applies the
		// fresh snapshot.
		APPLIED_HASH.clear();
	}

	/**
	 * Reset per-recording dedupe state so previously emitted hash values don't
	 * prevent initial snapshots from reaching a new recording.
	 */
	public static void resetRecordingDedupe()
	{
		// Only emission state is reset. Because every hash is forgotten, the first sweep of a new
		// recording writes each non-empty inventory again, even if it is unchanged. The cached
		// snapshots stay.
		EMIT_HASH_BY_UUID.clear();
		// Re-acquire the primary-recorded-player UUID from the next snapshot.
		PRIMARY_RECORDED_PLAYER_UUID = null;
	}

	/** Reset all session state. */
	public static void clearAll()
	{
		CURIOS_BY_UUID.clear();
		NAME_BY_UUID.clear();
		EMIT_HASH_BY_UUID.clear();
		CACHED_TAG_HASH_BY_UUID.clear();
		APPLIED_HASH.clear();
		PRIMARY_RECORDED_PLAYER_UUID = null;
	}

	// ------------------------------------------------------------------ package-private accessors for the playback path

	static CompoundTag cachedCurios(final UUID playerUuid)
	{
		return playerUuid == null ? null : CURIOS_BY_UUID.get(playerUuid);
	}

	/**
	 * Returns the stored content fingerprint of the cached curios NBT for
	 * {@code playerUuid}. Falls back to {@code fallback.hashCode()} when no
	 * fingerprint is stored, or 0 when there is no fallback either.
	 */
	static int cachedFingerprint(final UUID playerUuid, final CompoundTag fallback)
	{
		// The fallback uses CompoundTag.hashCode, which is a different function from
		// nbtFingerprint. It only matches an applied hash that was also produced through this
		// fallback.
		final Integer cached = playerUuid == null ? null : CACHED_TAG_HASH_BY_UUID.get(playerUuid);
		if (cached != null)
		{
			return cached;
		}
		return fallback != null ? fallback.hashCode() : 0;
	}

	/**
	 * Returns the most recently applied cache fingerprint for {@code entity},
	 * or null if this entity has never had a snapshot applied.
	 */
	static Integer appliedHash(final Entity entity)
	{
		return APPLIED_HASH.get(entity);
	}

	/**
	 * Records that {@code hash} was just applied for {@code entity}. Subsequent
	 * {@link CuriosPlayback#maybeApplyCachedCurios} calls for the same entity
	 * skip re-applying as long as the cache fingerprint matches and the live
	 * inventory is non-empty.
	 */
	static void markApplied(final Entity entity, final int hash)
	{
		APPLIED_HASH.put(entity, hash);
	}

	/**
	 * Returns the UUID to use as the source for the replay viewer's local
	 * player when it has no cache entry of its own: the primary recorded
	 * player if cached, otherwise the only cached UUID, otherwise null.
	 */
	static UUID replayViewerFallbackCuriosUuid()
	{
		// The volatile is read once, so the check and the return use the same value.
		final UUID primary = PRIMARY_RECORDED_PLAYER_UUID;
		if (primary != null && CURIOS_BY_UUID.containsKey(primary))
		{
			return primary;
		}

		// With two or more cached players and no usable primary, no source is chosen and null is
		// returned.
		if (CURIOS_BY_UUID.size() == 1)
		{
			return CURIOS_BY_UUID.keySet().iterator().next();
		}

		return null;
	}

	/**
	 * Live-state snapshot for {@code entity}: reads the entity's current Curios
	 * inventory, caches it, and, if the recorder is active, emits it when its
	 * content differs from the last-emitted hash for this player's UUID.
	 * Returns immediately when:
	 *
	 * <ul>
	 *   <li>the entity isn't a {@link LivingEntity}, or is the replay viewer;</li>
	 *   <li>Curios is unavailable or the entity has no curios handler;</li>
	 *   <li>the curios inventory is entirely empty;</li>
	 *   <li>the live content hash matches the last-emitted hash for this
	 *       UUID (for emission only).</li>
	 * </ul>
	 */
	public static void snapshotLiveAndEmit(final Entity entity)
	{
		snapshotLiveAndEmit(entity, false);
	}

	/**
	 * Same as {@link #snapshotLiveAndEmit(Entity)} but bypasses the
	 * {@link #EMIT_HASH_BY_UUID} dedupe. Used for snapshot-anchor emission.
	 */
	public static void snapshotLiveAndEmitForced(final Entity entity)
	{
		snapshotLiveAndEmit(entity, true);
	}

	private static void snapshotLiveAndEmit(final Entity entity, final boolean force)
	{
		// The replay viewer is skipped so that curios applied to it during playback are never
		// recaptured as recorded data.
		if (!(entity instanceof LivingEntity living) || isReplayViewerEntity(entity))
		{
			return;
		}

		final UUID uuid = living.getUUID();
		if (uuid == null)
		{
			return;
		}

		try
		{
			// If Curios is absent, this returns false on every call after the first, and
			// resolution is never retried.
			if (!ensureReflective()) return;

			final Object handler = curiosHandlerOf(living);
			if (handler == null) return;
			// Skip entities whose curios inventory is fully empty so all-empty
			// snapshots don't get cached or written.
			if (countItems(handler) <= 0) return;

			final Tag curiosTag = (Tag) HANDLER_WRITE_TAG.invoke(handler);
			if (curiosTag == null) return;

			// Wrap under CURIOS_TAG_KEY so ActionCuriosInventory and
			// the playback side agree on the payload format.
			final CompoundTag wrapper = new CompoundTag();
			wrapper.put(CURIOS_TAG_KEY, curiosTag);

			// The wrapper is hashed, not the inner tag. cacheCurios fingerprints a copy of the
			// same wrapper, so the emit hash and the cached fingerprint agree for the same
			// content.
			final int hash = nbtFingerprint(wrapper);

			final String name = living.getName().getString();

			// This runs before cacheCurios, so the local player overrides the first-snapshot
			// choice of primary.
			if (isCurrentClientPlayer(living))
			{
				PRIMARY_RECORDED_PLAYER_UUID = uuid;
			}

			// Update the cache so playback reads the latest snapshot,
			// regardless of whether we actually emit. Stores a copy so later
			// use of the wrapper doesn't alias the cached tag.
			cacheCurios(uuid, wrapper.copy(), name);

			// Only write to disk when the content changed since the last
			// emission for this UUID, unless forced.
			if (!CuriosRecorder.isRecorderActive()) return;
			// prev is unboxed because hash is an int, so this compares values, not Integer
			// identity.
			final Integer prev = EMIT_HASH_BY_UUID.get(uuid);
			if (!force && prev != null && prev == hash)
			{
				return;
			}
			// The baseline is updated on forced emits too, so later unforced sweeps dedupe against
			// the anchor.
			EMIT_HASH_BY_UUID.put(uuid, hash);

			CuriosRecorder.submitCurios(uuid, name, wrapper);
		}
		catch (final Throwable t)
		{
			// Throwable covers reflective InvocationTargetException and ClassCastException. Only
			// the first failure is logged.
			warnFailOnce("snapshotLiveAndEmit failed: " + t);
		}
	}

	/**
	 * Returns true if {@code entity} is the {@link LocalPlayer} while a replay
	 * context is active, i.e. the replay viewer rather than a recorded subject.
	 */
	public static boolean isReplayViewerEntity(final Entity entity)
	{
		// Only the LocalPlayer counts as the viewer. Other player entities in a replay are
		// recorded subjects.
		if (entity instanceof LocalPlayer)
		{
			return ReplayContext.isActive();
		}
		return false;
	}

	/**
	 * Returns true when {@code entity} is the actual local client player object.
	 */
	private static boolean isCurrentClientPlayer(final Entity entity)
	{
		final Minecraft mc = Minecraft.getInstance();
		// This compares references, so only the exact local player object matches.
		return mc != null && mc.player == entity;
	}

	// ------------------------------------------------------------------ reflective resolution

	/**
	 * Resolve the reflective method handles on first call. Throws nothing; returns
	 * {@code true} on success, {@code false} on failure.
	 */
	static boolean ensureReflective()
	{
		// This is a fast path without the lock. The check is repeated under the lock so that
		// resolution runs only once.
		if (CURIOS_API_INIT_DONE)
		{
			return CURIOS_API_AVAILABLE;
		}
		synchronized (CuriosInventory.class)
		{
			if (CURIOS_API_INIT_DONE)
			{
				return CURIOS_API_AVAILABLE;
			}
			try
			{
				// CuriosApi.getCuriosInventory is a static method taking the
				// LivingEntity directly.
				final Class<?> apiCls = Class.forName("top.theillusivec4.curios.api.CuriosApi");
				// getMethod returns only public methods. Any missing method throws and disables
				// the whole compat.
				CURIOS_API_GET_INVENTORY = apiCls.getMethod("getCuriosInventory", LivingEntity.class);

				final Class<?> handlerCls = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
				HANDLER_WRITE_TAG = handlerCls.getMethod("writeTag");
				HANDLER_READ_TAG = handlerCls.getMethod("readTag", Tag.class);
				HANDLER_GET_CURIOS = handlerCls.getMethod("getCurios");

				final Class<?> stacksHandlerCls = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
				STACKS_HANDLER_GET_STACKS = stacksHandlerCls.getMethod("getStacks");

				final Class<?> dynamicCls = Class.forName("top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler");
				DYNAMIC_GET_SLOTS = dynamicCls.getMethod("getSlots");
				DYNAMIC_GET_STACK_IN_SLOT = dynamicCls.getMethod("getStackInSlot", int.class);

				// AVAILABLE is set only after every handle resolved, so partially assigned handles
				// are never used by callers that check ensureReflective first.
				CURIOS_API_AVAILABLE = true;
			}
			catch (final Throwable t)
			{
				warnCuriosMissingOnce("Curios reflective resolution failed: " + t);
				CURIOS_API_AVAILABLE = false;
			}
			// Init is marked done even on failure, so a missing Curios is probed once per run.
			CURIOS_API_INIT_DONE = true;
			return CURIOS_API_AVAILABLE;
		}
	}

	static Object curiosHandlerOf(final LivingEntity living) throws ReflectiveOperationException
	{
		// The static method is invoked with a null receiver. Any result that is not an Optional is
		// treated as having no handler.
		final Object opt = CURIOS_API_GET_INVENTORY.invoke(null, living);
		if (opt instanceof Optional<?> optional)
		{
			return optional.orElse(null);
		}
		return null;
	}

	/**
	 * Reflectively invoke {@code handler.readTag(Tag)} to write a serialized
	 * snapshot back into a live curios handler.
	 */
	static void readCuriosTag(final Object handler, final Tag tag) throws ReflectiveOperationException
	{
		HANDLER_READ_TAG.invoke(handler, tag);
	}

	/**
	 * Returns true when the live curios handler reports zero items in any of
	 * its stack handlers. On any reflective failure the method returns true
	 * so the playback path re-applies.
	 */
	static boolean liveInventoryEmpty(final Object handler)
	{
		try
		{
			return countItems(handler) <= 0;
		}
		catch (final Throwable t)
		{
			// When reflective checks fail, assume the inventory is empty so
			// playback re-applies.
			return true;
		}
	}

	/**
	 * Compute the total number of non-empty slots across all of
	 * {@code handler}'s stack handlers by walking the {@code getCurios()} map.
	 */
	private static int countItems(final Object handler) throws ReflectiveOperationException
	{
		final Object curios = HANDLER_GET_CURIOS.invoke(handler);
		// A non-map result counts as zero items. The snapshot is then skipped, and playback treats
		// the inventory as empty.
		if (!(curios instanceof Map<?, ?> curiosMap)) return 0;
		int count = 0;
		for (final Object stacksHandler : curiosMap.values())
		{
			if (stacksHandler == null) continue;
			final Object stacks = STACKS_HANDLER_GET_STACKS.invoke(stacksHandler);
			if (stacks == null) continue;
			final int slots = (Integer) DYNAMIC_GET_SLOTS.invoke(stacks);
			for (int i = 0; i < slots; i++)
			{
				final Object stack = DYNAMIC_GET_STACK_IN_SLOT.invoke(stacks, i);
				if (stack != null)
				{
					// isEmpty is looked up on each stack's runtime class. A null result counts the
					// slot as occupied. A non-Boolean result throws and is handled by the caller's
					// catch.
					final Boolean empty = (Boolean) stack.getClass().getMethod("isEmpty").invoke(stack);
					if (!Boolean.TRUE.equals(empty))
					{
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Content fingerprint of an NBT tag: hashes its uncompressed binary
	 * encoding with {@link Arrays#hashCode(byte[])}, falling back to
	 * {@link CompoundTag#hashCode()} if writing fails.
	 */
	private static int nbtFingerprint(final CompoundTag tag)
	{
		try
		{
			final ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
			NbtIo.writeUnnamedTag(tag, new DataOutputStream(baos));
			// The hash is taken over the serialized bytes, so copies with equal content give equal
			// fingerprints. Different content that collides on the hash is treated as unchanged.
			return Arrays.hashCode(baos.toByteArray());
		}
		catch (final Throwable t)
		{
			// If serialization fails, the identity-independent hashCode is still consistent for
			// equal tags, though it does not match byte-based fingerprints.
			return tag.hashCode();
		}
	}

	// ------------------------------------------------------------------ logging helpers

	private static void warnCuriosMissingOnce(final String msg)
	{
		if (!LOGGED_CURIOS_MISSING)
		{
			// This is logged at info level because a missing Curios mod is an expected setup, not
			// an error.
			FlashReplay.LOGGER.info("[Flash Replay] Curios slot-contents compat: {}", msg);
			LOGGED_CURIOS_MISSING = true;
		}
	}

	private static void warnFailOnce(final String msg)
	{
		if (!LOGGED_FAIL)
		{
			FlashReplay.LOGGER.warn("[Flash Replay] Curios slot-contents compat: {}", msg);
			LOGGED_FAIL = true;
		}
	}
}
