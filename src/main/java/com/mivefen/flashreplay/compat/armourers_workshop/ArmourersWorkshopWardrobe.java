package com.mivefen.flashreplay.compat.armourers_workshop;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.ReplayContext;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * <p>Wardrobe snapshot helper for the Armourers Workshop compat path.</p>
 *
 * <ul>
 *   <li><b>{@code snapshotLiveAndEmit(Entity)}</b> &mdash;
 *       {@code SkinWardrobe.of(entity).serialize(...)} into a fresh tag, caches it and,
 *       while recording, submits it together with the referenced skin files. Empty
 *       wardrobes are never cached or emitted.</li>
 *   <li><b>{@link #deserializeWardrobe}</b> &mdash; applies a cached tag to a wardrobe.</li>
 * </ul>
 *
 * <h3>Fingerprint</h3>
 * Both the cache and the recording-side dedupe fingerprint a tag by hashing its serialized
 * NBT bytes, so identical content yields identical fingerprints.
 *
 * <h3>Concurrency</h3>
 * All per-UUID maps are {@link ConcurrentHashMap}s; {@link #APPLIED_HASH} is a synchronized
 * {@link WeakHashMap}, so entries vanish with their entities.
 */
public final class ArmourersWorkshopWardrobe {
	/** Latest cached wardrobe NBT per player UUID. */
	private static final Map<UUID, CompoundTag> WARDROBE_BY_UUID = new ConcurrentHashMap<>();
	/** Latest cached display name per player UUID. */
	private static final Map<UUID, String> NAME_BY_UUID = new ConcurrentHashMap<>();
	/** Per-UUID last-emit fingerprint — recording-only dedupe. */
	private static final Map<UUID, Integer> EMIT_HASH_BY_UUID = new ConcurrentHashMap<>();
	/** Per-UUID fingerprint of the CACHED tag. */
	private static final Map<UUID, Integer> CACHED_TAG_HASH_BY_UUID = new ConcurrentHashMap<>();
	/** Per-entity fingerprint of the last wardrobe applied to that entity. */
	private static final Map<Entity, Integer> APPLIED_HASH =
			Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * The player UUID treated as the main recorded player: the first UUID cached, or the
	 * local client player once its own wardrobe is snapshotted. Used as a fallback wardrobe
	 * source for the replay-viewer entity.
	 */
	private static volatile UUID PRIMARY_RECORDED_PLAYER_UUID = null;

	private static volatile boolean LOGGED_AW_MISSING = false;
	private static volatile boolean LOGGED_FAIL = false;

	// ---------------------------------------------------------------- reflective handles
	private static volatile Method SKIN_WARDROBE_OF;          // of(Entity)
	private static volatile Method SKIN_WARDROBE_DESERIALIZE; // serialize/deserialize(serializer)
	private static volatile Method SKIN_WARDROBE_SERIALIZE;
	/** Wardrobe inventory accessor — used to enumerate every skin stack in the wardrobe
	 *  so the actual skin payload (bytes) can be attached to the recording. */
	private static volatile Method SKIN_WARDROBE_INVENTORY;   // inventory()
	private static volatile Constructor<?> TAG_SERIALIZER_CTOR; // new TagSerializer(tag, entity)
	private static volatile Method TAG_SERIALIZER_TAG;          // TagSerializer.tag()
	private static volatile Method SKIN_DESCRIPTOR_OF_STACK;    // SkinDescriptor.of(ItemStack)
	private static volatile Method SKIN_DESCRIPTOR_IS_EMPTY;
	/** {@code SkinDescriptor.identifier()} — ID of the skin the stack references. */
	private static volatile Method SKIN_DESCRIPTOR_IDENTIFIER;
	/** {@code SkinLoader.getInstance()} — Armourers Workshop's skin loader. */
	private static volatile Method SKIN_LOADER_GET_INSTANCE;
	/** {@code SkinLoader.getSkin(String)} — the in-memory Skin object if loaded. */
	private static volatile Method SKIN_LOADER_GET_SKIN_BY_ID;
	/** {@code SkinLoader.loadSkin(String)} — fallback when {@code getSkin} returns null. */
	private static volatile Method SKIN_LOADER_LOAD_SKIN_BY_ID;
	/** {@code SkinLoader.loadSkinData(String)} — InputStream variant; reads the skin bytes
	 *  directly without re-encoding. */
	private static volatile Method SKIN_LOADER_LOAD_SKIN_DATA;
	/** {@code SkinLoader.addSkin(String, Skin)} — install a deserialised skin into the loader. */
	private static volatile Method SKIN_LOADER_ADD_SKIN;
	/** {@code SkinSerializer.writeToStream(Skin, SkinFileOptions, OutputStream)} — fallback
	 *  serializer used when {@code loadSkinData} yields no bytes. */
	private static volatile Method SKIN_SERIALIZER_WRITE;
	/** {@code SkinSerializer.readFromStream(SkinFileOptions, InputStream)} — receive path. */
	private static volatile Method SKIN_SERIALIZER_READ;
	/** Set after the first skin-API resolution attempt so it is not retried. */
	private static volatile boolean SKIN_API_INIT_DONE = false;
	private static volatile boolean SKIN_API_AVAILABLE = false;

	private ArmourersWorkshopWardrobe() {
	}

	// ============================================================================ apply-side

	public static void cachePlayerWardrobe(UUID uuid, CompoundTag tag, String displayName) {
		if (uuid == null || tag == null) {
			return;
		}
		// A tag with zero or one top-level entries counts as empty and is ignored, so a previously
		// cached wardrobe survives. The same threshold is used after serializing in
		// snapshotLiveAndEmit.
		if (tag.size() <= 1) {
			// Keep the cache untouched instead of overwriting a previously equipped
			// wardrobe with an empty one.
			return;
		}
		// The tag is stored as given, so callers should not mutate it afterwards.
		// snapshotLiveAndEmit passes a copy for this reason.
		WARDROBE_BY_UUID.put(uuid, tag);
		CACHED_TAG_HASH_BY_UUID.put(uuid, nbtFingerprint(tag));
		// A null name keeps whatever name was cached earlier for this UUID.
		if (displayName != null) {
			NAME_BY_UUID.put(uuid, displayName);
		}
		// First wardrobe cached becomes the viewer fallback (see PRIMARY_RECORDED_PLAYER_UUID).
		if (PRIMARY_RECORDED_PLAYER_UUID == null) {
			PRIMARY_RECORDED_PLAYER_UUID = uuid;
		}
		// Reset the per-entity apply dedupe so every entity reapplies the new data.
		APPLIED_HASH.clear();
	}

	/**
	 * Also clears the primary player, so the next cached or locally snapshotted wardrobe picks it
	 * anew. The wardrobe cache itself is kept.
	 */
	public static void resetRecordingDedupe() {
		EMIT_HASH_BY_UUID.clear();
		PRIMARY_RECORDED_PLAYER_UUID = null;
	}

	public static void clearAll() {
		WARDROBE_BY_UUID.clear();
		NAME_BY_UUID.clear();
		EMIT_HASH_BY_UUID.clear();
		CACHED_TAG_HASH_BY_UUID.clear();
		APPLIED_HASH.clear();
		PRIMARY_RECORDED_PLAYER_UUID = null;
	}

	static CompoundTag cachedWardrobe(UUID uuid) {
		return uuid == null ? null : WARDROBE_BY_UUID.get(uuid);
	}

	/**
	 * Fingerprint of the cached NBT for {@code uuid}. Without a cached entry, falls back to
	 * {@code fallback.hashCode()}, or 0 when there is no fallback either.
	 */
	static int cachedFingerprint(UUID uuid, CompoundTag fallback) {
		// Cached values come from nbtFingerprint, while the fallback uses CompoundTag.hashCode, so
		// the two kinds of value come from different hash functions.
		Integer cached = uuid == null ? null : CACHED_TAG_HASH_BY_UUID.get(uuid);
		if (cached != null) {
			return cached;
		}
		// No cached entry: fingerprint the given tag instead.
		return fallback != null ? fallback.hashCode() : 0;
	}

	static Integer appliedHash(Entity entity) {
		return APPLIED_HASH.get(entity);
	}

	static void markApplied(Entity entity, int hash) {
		APPLIED_HASH.put(entity, hash);
	}

	/**
	 * Best-fallback wardrobe UUID for <b>replay-viewer</b> entities, picked in this order:
	 * <ol>
	 *   <li>The primary recorded player ({@link #PRIMARY_RECORDED_PLAYER_UUID}) if it has a
	 *       cached wardrobe.</li>
	 *   <li>Otherwise, if the cache has exactly one entry, that entry.</li>
	 *   <li>Otherwise null.</li>
	 * </ol>
	 */
	static UUID replayViewerFallbackWardrobeUuid() {
		UUID primary = PRIMARY_RECORDED_PLAYER_UUID;
		if (primary != null && WARDROBE_BY_UUID.containsKey(primary)) {
			return primary;
		}
		// With several cached players and no usable primary, there is no way to choose, so null is
		// returned.
		if (WARDROBE_BY_UUID.size() == 1) {
			return WARDROBE_BY_UUID.keySet().iterator().next();
		}
		return null;
	}

	// ============================================================================ recording

	/**
	 * Snapshot the live wardrobe of {@code entity}, cache it and, while the recorder is
	 * active, submit it to {@link ArmourersWorkshopRecorder} unless its fingerprint equals
	 * the last one emitted for that UUID. The replay-viewer entity and empty wardrobes are
	 * skipped.
	 */
	public static void snapshotLiveAndEmit(Entity entity) {
		snapshotLiveAndEmit(entity, false);
	}

	public static void snapshotLiveAndEmitForced(Entity entity) {
		snapshotLiveAndEmit(entity, true);
	}

	private static void snapshotLiveAndEmit(Entity entity, boolean force) {
		if (entity == null) {
			return;
		}
		// Never snapshot the replay viewer; its wardrobe would overwrite the cache.
		if (isReplayViewerEntity(entity)) {
			return;
		}

		// The UUID is the key for every per-player map, so nothing is cached without one.
		UUID uuid = entity.getUUID();
		if (uuid == null) {
			return;
		}
		try {
			// If the Armourers Workshop handles cannot be resolved, this is a no-op. The failure
			// is logged once by ensureReflective, not here.
			if (!ensureReflective()) {
				return;
			}
			Object wardrobe = SKIN_WARDROBE_OF.invoke(null, entity);
			if (wardrobe == null) {
				return;
			}
			if (!hasAnyEquippedSkin(wardrobe)) {
				// Keep the last good cache instead of overwriting it with an all-empty
				// wardrobe snapshot.
				return;
			}
			// Serialize into a fresh CompoundTag so the snapshot is independent of later
			// changes to the live wardrobe.
			Object serializer = TAG_SERIALIZER_CTOR.newInstance(new CompoundTag(), entity);
			SKIN_WARDROBE_SERIALIZE.invoke(wardrobe, serializer);
			CompoundTag tag = (CompoundTag) TAG_SERIALIZER_TAG.invoke(serializer);
			// This is a second emptiness check on the serialized form, after the inventory check
			// above.
			if (tag == null || tag.size() <= 1) {
				// Do not overwrite a previously equipped wardrobe with an empty state.
				return;
			}
			int hash = nbtFingerprint(tag);
			// The name is read now so that the cache and the submission carry the same string.
			String displayName = entity.getName().getString();
			// The local client player snapshotting its own wardrobe is the primary
			// recorded player.
			if (isCurrentClientPlayer(entity)) {
				PRIMARY_RECORDED_PLAYER_UUID = uuid;
			}
			// The cache receives its own copy, so the tag submitted below is a separate instance
			// from the cached one.
			cachePlayerWardrobe(uuid, tag.copy(), displayName);

			// Outside recording, the snapshot only refreshes the cache and neither the dedupe map
			// nor the recorder is touched.
			if (!ArmourersWorkshopRecorder.isRecorderActive()) {
				return;
			}
			Integer prev = EMIT_HASH_BY_UUID.get(uuid);
			// prev is unboxed because hash is an int, so this compares values, not Integer
			// identity. force bypasses the check but still records the hash below.
			if (!force && prev != null && prev == hash) {
				return;
			}
			// The hash is recorded before the skin bytes are collected and submitted. If either
			// step throws, the same content is not re-emitted until it changes, the dedupe is
			// reset, or a forced call is made.
			EMIT_HASH_BY_UUID.put(uuid, hash);

			// Attach the binary skin files referenced by the wardrobe inventory so the
			// replay side can decode the wardrobe.
			Map<String, byte[]> skinBytes = collectSkinBytes(wardrobe);
			ArmourersWorkshopRecorder.submitWardrobe(uuid, displayName, tag, skinBytes);
		} catch (Throwable t) {
			warnFailOnce("snapshotLiveAndEmit failed: " + t);
		}
	}

	/**
	 * Returns true if {@code entity} is the replay-viewer entity: a {@link LocalPlayer}
	 * while a replay is active.
	 */
	public static boolean isReplayViewerEntity(Entity entity) {
		// Any LocalPlayer counts as the viewer while a replay is active. Outside a replay the
		// local player is treated like any other entity.
		if (entity instanceof LocalPlayer) {
			return ReplayContext.isActive();
		}
		return false;
	}

	private static boolean isCurrentClientPlayer(Entity entity) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		// This compares by reference against the current client player instance.
		return mc != null && mc.player == entity;
	}

	// ============================================================================ internals

	/**
	 * Returns true if any slot of the wardrobe's {@code inventory()} holds a non-empty
	 * stack. Returns false on any reflection failure too — safer to skip a snapshot than
	 * to overwrite the cache with an empty one.
	 */
	private static boolean hasAnyEquippedSkin(Object wardrobe) {
		try {
			if (SKIN_WARDROBE_INVENTORY == null) {
				// The handle is resolved from the runtime class of the first wardrobe seen and is
				// shared with collectSkinBytes.
				SKIN_WARDROBE_INVENTORY = wardrobe.getClass().getMethod("inventory");
			}
			Object inv = SKIN_WARDROBE_INVENTORY.invoke(wardrobe);
			if (inv == null) {
				return false;
			}
			int total = (Integer) inv.getClass().getMethod("getContainerSize").invoke(inv);
			// Same iteration as collectSkinBytes: check every slot.
			java.lang.reflect.Method getItem = inv.getClass().getMethod("getItem", int.class);
			for (int i = 0; i < total; i++) {
				Object stack = getItem.invoke(inv, i);
				if (stack == null) {
					continue;
				}
				Boolean empty = (Boolean) stack.getClass().getMethod("isEmpty").invoke(stack);
				// A null isEmpty result counts as non-empty, which makes the snapshot go ahead.
				if (!Boolean.TRUE.equals(empty)) {
					return true;
				}
			}
			return false;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/** Hash of the tag's serialized NBT bytes; falls back to {@code tag.hashCode()}. */
	private static int nbtFingerprint(CompoundTag tag) {
		try {
			java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(2048);
			NbtIo.writeUnnamedTag(tag, new java.io.DataOutputStream(baos));
			// Identical serialized bytes always give the same value. Different content can still
			// collide, in which case a changed wardrobe would be deduped.
			return java.util.Arrays.hashCode(baos.toByteArray());
		} catch (Throwable t) {
			return tag.hashCode();
		}
	}

	static boolean ensureReflective() {
		// This fast path is taken only when all five handles are set. A failed resolution leaves
		// some of them null, so resolution is retried on every call.
		if (SKIN_WARDROBE_OF != null && SKIN_WARDROBE_DESERIALIZE != null
				&& SKIN_WARDROBE_SERIALIZE != null && TAG_SERIALIZER_CTOR != null
				&& TAG_SERIALIZER_TAG != null) {
			return true;
		}
		try {
			Class<?> swCls = Class.forName("moe.plushie.armourers_workshop.core.capability.SkinWardrobe");
			SKIN_WARDROBE_OF = swCls.getMethod("of", Entity.class);

			// Pick the one-argument serialize/deserialize methods by name.
			for (java.lang.reflect.Method m : swCls.getMethods()) {
				if ("deserialize".equals(m.getName()) && m.getParameterCount() == 1) {
					SKIN_WARDROBE_DESERIALIZE = m;
				}
				if ("serialize".equals(m.getName()) && m.getParameterCount() == 1) {
					SKIN_WARDROBE_SERIALIZE = m;
				}
			}
			if (SKIN_WARDROBE_DESERIALIZE == null || SKIN_WARDROBE_SERIALIZE == null) {
				warnAwMissingOnce("Cannot find SkinWardrobe.serialize/deserialize");
				return false;
			}

			Class<?> tsCls = Class.forName("moe.plushie.armourers_workshop.core.utils.TagSerializer");
			// TagSerializer(CompoundTag, Object)
			TAG_SERIALIZER_CTOR = tsCls.getConstructor(CompoundTag.class, Object.class);
			// TagSerializer.tag() returns the backing CompoundTag
			for (java.lang.reflect.Method m : tsCls.getMethods()) {
				if ("tag".equals(m.getName()) && m.getParameterCount() == 0) {
					TAG_SERIALIZER_TAG = m;
					break;
				}
			}
			if (TAG_SERIALIZER_TAG == null) {
				warnAwMissingOnce("Cannot find TagSerializer.tag()");
				return false;
			}
			return true;
		} catch (Throwable t) {
			warnAwMissingOnce("AW reflective resolution failed: " + t);
			return false;
		}
	}

	/**
	 * Returns the raw {@code SkinWardrobe} instance for an entity via reflection.
	 */
	static Object wardrobeOf(Entity entity) throws ReflectiveOperationException {
		// Precondition: ensureReflective has returned true, otherwise the handle is null.
		return SKIN_WARDROBE_OF.invoke(null, entity);
	}

	static void deserializeWardrobe(Object wardrobe, CompoundTag tag, Entity entity)
			throws ReflectiveOperationException {
		// The given tag is handed to the serializer directly, not copied. Same precondition as
		// wardrobeOf.
		Object serializer = TAG_SERIALIZER_CTOR.newInstance(tag, entity);
		SKIN_WARDROBE_DESERIALIZE.invoke(wardrobe, serializer);
	}

	private static void warnAwMissingOnce(String msg) {
		// The check and the set are separate steps, so concurrent first failures may each log.
		if (!LOGGED_AW_MISSING) {
			FlashReplay.LOGGER.info("[Flash Replay] Armourers Workshop wardrobe compat: {}", msg);
			LOGGED_AW_MISSING = true;
		}
	}

	private static void warnFailOnce(String msg) {
		if (!LOGGED_FAIL) {
			FlashReplay.LOGGER.warn("[Flash Replay] Armourers Workshop wardrobe compat: {}", msg);
			LOGGED_FAIL = true;
		}
	}

	// ============================================================================ skin-byte transfer

	/**
	 * Enumerate every Skin referenced by the wardrobe inventory and return a map of
	 * {@code skinIdentifier -> serialized-skin-bytes}. Null wardrobe / unavailable skin
	 * API → empty map; reflection failures leave the skins collected so far.
	 *
	 * <p>Byte source priority:</p>
	 * <ol>
	 *   <li>{@code SkinLoader.loadSkinData(id)} → InputStream, read verbatim.</li>
	 *   <li>Fallback: {@code SkinLoader.getSkin(id)}, else {@code loadSkin(id)} →
	 *       {@code SkinSerializer.writeToStream(...)}.</li>
	 * </ol>
	 */
	static Map<String, byte[]> collectSkinBytes(Object wardrobe) {
		// If the skin API could not be resolved, the wardrobe is still submitted, just without
		// skin bytes.
		if (wardrobe == null || !ensureSkinApi()) {
			return Collections.emptyMap();
		}
		// Insertion order follows inventory slot order, and each identifier appears once even when
		// several slots reference it.
		Map<String, byte[]> out = new LinkedHashMap<>();
		try {
			if (SKIN_WARDROBE_INVENTORY == null) {
				SKIN_WARDROBE_INVENTORY = wardrobe.getClass().getMethod("inventory");
			}
			Object inv = SKIN_WARDROBE_INVENTORY.invoke(wardrobe);
			if (inv == null) {
				return out;
			}
			int total = (Integer) inv.getClass().getMethod("getContainerSize").invoke(inv);
			java.lang.reflect.Method getItem = inv.getClass().getMethod("getItem", int.class);

			// This is fetched once for the whole inventory walk. A failure here or in the
			// inventory calls ends the walk and returns what has been collected.
			Object skinLoader = SKIN_LOADER_GET_INSTANCE.invoke(null);
			for (int i = 0; i < total; i++) {
				Object stack = getItem.invoke(inv, i);
				if (stack == null) {
					continue;
				}
				Boolean empty = (Boolean) stack.getClass().getMethod("isEmpty").invoke(stack);
				if (Boolean.TRUE.equals(empty)) {
					continue;
				}
				try {
					Object descriptor = SKIN_DESCRIPTOR_OF_STACK.invoke(null, stack);
					if (descriptor == null) {
						continue;
					}
					Boolean dEmpty = (Boolean) SKIN_DESCRIPTOR_IS_EMPTY.invoke(descriptor);
					if (Boolean.TRUE.equals(dEmpty)) {
						continue;
					}
					String identifier = (String) SKIN_DESCRIPTOR_IDENTIFIER.invoke(descriptor);
					if (identifier == null || identifier.isEmpty() || out.containsKey(identifier)) {
						continue;
					}
					byte[] bytes = readSkinBytesDirect(skinLoader, identifier);
					if (bytes == null || bytes.length == 0) {
						// Fallback path — re-encode from the Skin object; skins that
						// cannot be obtained are skipped.
						Object skin = SKIN_LOADER_GET_SKIN_BY_ID.invoke(skinLoader, identifier);
						if (skin == null) {
							skin = SKIN_LOADER_LOAD_SKIN_BY_ID.invoke(skinLoader, identifier);
						}
						if (skin == null) {
							continue;
						}
						java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(64 * 1024);
						// Null is passed for SkinFileOptions, and preloadSkins reads with null
						// options too.
						SKIN_SERIALIZER_WRITE.invoke(null, skin, null, baos);
						bytes = baos.toByteArray();
					}
					// A fallback that serializes to zero bytes is dropped rather than stored as an
					// empty entry.
					if (bytes.length > 0) {
						out.put(identifier, bytes);
					}
				} catch (Throwable perSkipped) {
					// One weird stack/skin shouldn't kill the whole wardrobe embed.
				}
			}
		} catch (Throwable t) {
			warnFailOnce("collectSkinBytes failed: " + t);
		}
		return out;
	}

	private static byte[] readSkinBytesDirect(Object skinLoader, String identifier) {
		try {
			try (InputStream input = (InputStream) SKIN_LOADER_LOAD_SKIN_DATA.invoke(skinLoader, identifier)) {
				// try-with-resources closes the stream. Any failure, including a null handle,
				// yields null so the caller falls back to re-encoding.
				return input != null ? input.readAllBytes() : null;
			}
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Replay-side counterpart: walks {@code skinBytes}, deserialises each binary skin and
	 * installs it into AW's {@code SkinLoader}. Identifiers the loader already has are
	 * skipped, so a loaded skin is never re-decoded or overwritten.
	 */
	static void preloadSkins(Map<String, byte[]> skinBytes) {
		if (skinBytes == null || skinBytes.isEmpty() || !ensureSkinApi()) {
			return;
		}
		try {
			Object skinLoader = SKIN_LOADER_GET_INSTANCE.invoke(null);
			for (Map.Entry<String, byte[]> e : skinBytes.entrySet()) {
				String identifier = e.getKey();
				byte[] bytes = e.getValue();
				if (identifier == null || bytes == null || bytes.length == 0) {
					continue;
				}
				try {
					Object existing = SKIN_LOADER_GET_SKIN_BY_ID.invoke(skinLoader, identifier);
					// An identifier the loader already knows is left untouched, so recorded bytes
					// never replace a live skin.
					if (existing != null) {
						continue;
					}
					java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(bytes);
					// The byte array stream holds no external resource, so it is not closed.
					Object skin = SKIN_SERIALIZER_READ.invoke(null, null, bais);
					if (skin == null) {
						continue;
					}
					SKIN_LOADER_ADD_SKIN.invoke(skinLoader, identifier, skin);
				} catch (Throwable perSkipped) {
					// Skip skins that fail to decode or install.
				}
			}
		} catch (Throwable t) {
			warnFailOnce("preloadSkins failed: " + t);
		}
	}

	/**
	 * Re-bake AW's render data for {@code entity} by invoking
	 * {@code EntityRenderData.of(entity).tick(entity)}, so a freshly applied wardrobe is
	 * picked up immediately. Failures are ignored.
	 */
	static void rebakeRenderData(Entity entity) {
		try {
			Class<?> erdCls = Class.forName("moe.plushie.armourers_workshop.core.client.other.EntityRenderData");
			Object renderData = erdCls.getMethod("of", Entity.class).invoke(null, entity);
			if (renderData != null) {
				erdCls.getMethod("tick", Entity.class).invoke(renderData, entity);
			}
		} catch (Throwable ignored) {
			// Missing class or method: silently no-op.
		}
	}

	private static boolean ensureSkinApi() {
		// Double-checked init: INIT_DONE is written after AVAILABLE, and both are volatile, so a
		// reader that sees DONE also sees the final AVAILABLE value.
		if (SKIN_API_INIT_DONE) {
			return SKIN_API_AVAILABLE;
		}
		synchronized (ArmourersWorkshopWardrobe.class) {
			if (SKIN_API_INIT_DONE) {
				return SKIN_API_AVAILABLE;
			}
			try {
				Class<?> skinDescCls = Class.forName("moe.plushie.armourers_workshop.core.skin.SkinDescriptor");
				SKIN_DESCRIPTOR_OF_STACK = skinDescCls.getMethod("of", ItemStack.class);
				SKIN_DESCRIPTOR_IS_EMPTY = skinDescCls.getMethod("isEmpty");
				// Look for a no-arg identifier() that returns String.
				for (java.lang.reflect.Method m : skinDescCls.getMethods()) {
					if ("identifier".equals(m.getName()) && m.getParameterCount() == 0
							&& m.getReturnType() == String.class) {
						SKIN_DESCRIPTOR_IDENTIFIER = m;
						break;
					}
				}
				if (SKIN_DESCRIPTOR_IDENTIFIER == null) {
					// Thrown so that the catch below marks the whole skin API unavailable instead
					// of leaving it half-resolved.
					throw new NoSuchMethodException("Cannot find SkinDescriptor.identifier()");
				}

				Class<?> skinLoaderCls = Class.forName("moe.plushie.armourers_workshop.core.skin.SkinLoader");
				SKIN_LOADER_GET_INSTANCE = skinLoaderCls.getMethod("getInstance");
				SKIN_LOADER_GET_SKIN_BY_ID = skinLoaderCls.getMethod("getSkin", String.class);
				SKIN_LOADER_LOAD_SKIN_BY_ID = skinLoaderCls.getMethod("loadSkin", String.class);
				SKIN_LOADER_LOAD_SKIN_DATA = skinLoaderCls.getMethod("loadSkinData", String.class);
				// addSkin(String, Skin)
				Class<?> skinCls = Class.forName("moe.plushie.armourers_workshop.core.skin.Skin");
				SKIN_LOADER_ADD_SKIN = skinLoaderCls.getMethod("addSkin", String.class, skinCls);

				Class<?> skinSerCls = Class.forName("moe.plushie.armourers_workshop.core.skin.serializer.SkinSerializer");
				Class<?> skinFileOptCls = Class.forName("moe.plushie.armourers_workshop.core.skin.serializer.SkinFileOptions");
				SKIN_SERIALIZER_WRITE = skinSerCls.getMethod("writeToStream", skinCls, skinFileOptCls, java.io.OutputStream.class);
				SKIN_SERIALIZER_READ = skinSerCls.getMethod("readFromStream", skinFileOptCls, java.io.InputStream.class);

				SKIN_API_AVAILABLE = true;
			} catch (Throwable t) {
				// Logged once at info level; only the skin-byte embed is disabled.
				FlashReplay.LOGGER.info(
						"[Flash Replay] AW skin API reflection unavailable (skin bytes will NOT be embedded): {}",
						t.toString());
				// Resolution is attempted only once, so a failure here disables skin-byte transfer
				// for the rest of the process.
				SKIN_API_AVAILABLE = false;
			}
			SKIN_API_INIT_DONE = true;
			return SKIN_API_AVAILABLE;
		}
	}
}
