/*
 * Saves and restores per-actor identity as a versioned blob: skin source, spawn and despawn ticks,
 * name, colour, flags, recorded entity link and override ticks. Capture and fingerprinting copy
 * the current scene's actor list under a read lock and encode it in the newest layout. Apply
 * accepts that layout and two older ones, reading only the fields each version carries, then
 * updates actors through the shared write-locked helper. Fingerprints hash the same bytes that
 * capture would store.
 */
package com.mivefen.flashreplay.compat.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.compat.blob.BlobHandler;
import com.mivefen.flashreplay.io.ReplayByteBufs;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ActorIdentityBlobHandler implements BlobHandler {
	public static final String STORE_KEY = "actor:identity";
	/**
	 * Version 1 lacks the extended fields, version 2 adds them without the recorded-uuid flag, and
	 * version 3 adds that flag. The writer always emits version 3.
	 */
	public static final int SCHEMA_VERSION = 3;

	private static final int LEGACY_SCHEMA_VERSION = 1;
	private static final int EXTENDED_IDENTITY_SCHEMA_VERSION = 2;

	/**
	 * Tag written before the skin data, saying which of profile, file path or wardrobe reference
	 * follows, or that none does.
	 */
	private static final int SKIN_NONE = 0;
	private static final int SKIN_PROFILE = 1;
	private static final int SKIN_FILE = 2;
	private static final int SKIN_WARDROBE = 3;

	private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/actor-identity-blob");

	@Override
	public String storeKey() {
		return STORE_KEY;
	}

	@Override
	public SnapshotContract snapshotContract() {
		return SnapshotContract.STATEFUL;
	}

	@Override
	public void apply(ReplayServer server, int schemaVersion, RegistryFriendlyByteBuf data) {
		// Versions outside 1 to 3 are skipped without reading.
		if (schemaVersion < LEGACY_SCHEMA_VERSION || schemaVersion > SCHEMA_VERSION) {
			return;
		}

		boolean extendedIdentity = schemaVersion >= EXTENDED_IDENTITY_SCHEMA_VERSION;
		boolean stableRecordedUuid = schemaVersion >= SCHEMA_VERSION;
		int nActors = data.readVarInt();
		for (int i = 0; i < nActors; i++) {
			UUID actorId = data.readUUID();
			int skinType = data.readVarInt();
			com.mojang.authlib.GameProfile profile = null;
			String skinFilePath = null;
			String wardrobeRef = null;
			// Unknown tags read no skin data, so the reader then treats the next bytes as the
			// spawn tick.
			switch (skinType) {
				case SKIN_PROFILE -> profile = ByteBufCodecs.GAME_PROFILE.decode(data);
				case SKIN_FILE -> skinFilePath = data.readUtf();
				case SKIN_WARDROBE -> wardrobeRef = data.readUtf();
				case SKIN_NONE -> {}
				default -> {}
			}

			int spawnTick = data.readVarInt();
			int despawnTick = data.readVarInt();
			String displayName = data.readUtf();
			int colour = data.readVarInt();
			boolean enabled = data.readBoolean();
			Boolean visible = null;
			String entityTypeId = null;
			Boolean hasRecordedEntityId = null;
			Integer recordedEntityId = null;
			java.util.UUID recordedEntityUuid = null;
			Integer overrideStartTick = null;
			Integer overrideEndTick = null;
			// The field order here must match the writer exactly: visible, type id, has-id flag,
			// optional id, optional uuid (version 3 only), then the two override ticks.
			if (extendedIdentity) {
				visible = data.readBoolean();
				entityTypeId = data.readUtf();
				hasRecordedEntityId = data.readBoolean();
				if (hasRecordedEntityId) {
					recordedEntityId = data.readVarInt();
				}
				if (stableRecordedUuid && data.readBoolean()) {
					recordedEntityUuid = data.readUUID();
				}
				overrideStartTick = data.readVarInt();
				overrideEndTick = data.readVarInt();
			}

			// Effectively final copies for the lambda, since these locals are reassigned above.
			com.mojang.authlib.GameProfile fProfile = profile;
			String fSkinFile = skinFilePath;
			String fWardrobe = wardrobeRef;
			Boolean fVisible = visible;
			String fEntityTypeId = entityTypeId;
			Boolean fHasRecordedEntityId = hasRecordedEntityId;
			Integer fRecordedEntityId = recordedEntityId;
			java.util.UUID fRecordedEntityUuid = recordedEntityUuid;
			Integer fOverrideStartTick = overrideStartTick;
			Integer fOverrideEndTick = overrideEndTick;
			ActorBlobApplySupport.withActor(server, actorId, actor -> {
				actor.actorId = actorId;
				actor.spawnTick = spawnTick;
				actor.despawnTick = despawnTick;
				// An empty name, which is how the writer stores a null one, leaves the actor's
				// current name in place.
				if (displayName != null && !displayName.isEmpty()) {
					actor.displayName = displayName;
				}
				actor.colour = colour;
				actor.enabled = enabled;
				// These fields are only set for version 2 and up, so a version 1 blob leaves them
				// as they were. A version 2 blob clears the recorded uuid, because that version
				// never reads one.
				if (fVisible != null) {
					actor.visible = fVisible;
					// The writer stores a null type id as an empty string, so an empty string is
					// mapped back to null here.
					actor.entityTypeId = fEntityTypeId != null && !fEntityTypeId.isEmpty() ? fEntityTypeId : null;
					actor.recordedEntityId = Boolean.TRUE.equals(fHasRecordedEntityId) ? fRecordedEntityId : null;
					actor.recordedEntityUuid = fRecordedEntityUuid;
					actor.overrideStartTick = fOverrideStartTick == null ? -1 : fOverrideStartTick;
					actor.overrideEndTick = fOverrideEndTick == null ? -1 : fOverrideEndTick;
				}

				// When no skin source was decoded, the existing skin is left alone rather than
				// cleared.
				ActorIdentity identity = actor.identity != null ? actor.identity : new ActorIdentity();
				// Checked in the same order the writer tests them, profile then file then
				// wardrobe, so a round trip picks the same source.
				if (fProfile != null) {
					identity.setSkin(fProfile);
				} else if (fSkinFile != null) {
					identity.setSkinFromFile(fSkinFile);
				} else if (fWardrobe != null) {
					identity.setSkinFromWardrobe(fWardrobe);
				}
				actor.identity = identity;
			});
		}
	}

	@Override
	public void captureSnapshot(ReplayServer server, SnapshotSink sink) {
		byte[] payload = encodeCurrentActors(server);
		if (payload != null) {
			sink.accept(STORE_KEY, SCHEMA_VERSION, payload);
		}
	}

	@Override
	public void fingerprintSnapshot(ReplayServer server, SnapshotFingerprintSink sink) {
		byte[] payload = encodeCurrentActors(server);
		if (payload != null) {
			sink.accept(STORE_KEY, fingerprint(payload));
		}
	}

	public static byte[] encodeCurrentActors(ReplayServer server) {
		List<Actor> snapshot = snapshotActors(server);
		RegistryFriendlyByteBuf buf = ReplayByteBufs.create(Unpooled.buffer(), registryAccess(server));
		try {
			// With no scene, the payload is a single zero-count byte, which is still captured and
			// fingerprinted.
			int actorCount = snapshot == null ? 0 : snapshot.size();
			buf.writeVarInt(actorCount);
			if (snapshot != null) {
				for (Actor actor : snapshot) {
					writeActorIdentity(buf, actor);
				}
			}
			return ByteBufUtil.getBytes(buf, 0, buf.writerIndex(), false);
		} finally {
			buf.release();
		}
	}

	private static RegistryAccess registryAccess(ReplayServer server) {
		return server == null ? new RegistryAccess.ImmutableRegistryAccess(List.of()) : server.registryAccess();
	}

	private static void writeActorIdentity(RegistryFriendlyByteBuf buf, Actor actor) {
		// A null id still writes sixteen bytes, so every record keeps the same layout.
		buf.writeUUID(actor.actorId != null ? actor.actorId : new UUID(0L, 0L));
		ActorIdentity identity = actor.identity;
		// Only one skin source is written: a profile wins over a file path, which wins over a
		// wardrobe reference.
		if (identity != null && identity.gameProfile != null) {
			buf.writeVarInt(SKIN_PROFILE);
			ByteBufCodecs.GAME_PROFILE.encode(buf, identity.gameProfile);
		} else if (identity != null && identity.skinFilePath != null) {
			buf.writeVarInt(SKIN_FILE);
			buf.writeUtf(identity.skinFilePath);
		} else if (identity != null && identity.wardrobeRef != null) {
			buf.writeVarInt(SKIN_WARDROBE);
			buf.writeUtf(identity.wardrobeRef);
		} else {
			buf.writeVarInt(SKIN_NONE);
		}

		buf.writeVarInt(actor.spawnTick);
		buf.writeVarInt(actor.despawnTick);
		buf.writeUtf(actor.displayName == null ? "" : actor.displayName);
		buf.writeVarInt(actor.colour);
		buf.writeBoolean(actor.enabled);
		buf.writeBoolean(actor.visible);
		buf.writeUtf(actor.entityTypeId == null ? "" : actor.entityTypeId);
		// Presence flags come before the optional entity id and uuid so the reader knows whether
		// to read them.
		buf.writeBoolean(actor.recordedEntityId != null);
		if (actor.recordedEntityId != null) {
			buf.writeVarInt(actor.recordedEntityId);
		}
		buf.writeBoolean(actor.recordedEntityUuid != null);
		if (actor.recordedEntityUuid != null) {
			buf.writeUUID(actor.recordedEntityUuid);
		}
		buf.writeVarInt(actor.overrideStartTick);
		buf.writeVarInt(actor.overrideEndTick);
	}

	private static List<Actor> snapshotActors(ReplayServer server) {
		if (server == null) {
			return null;
		}
		com.mivefen.flashreplay.state.EditorState editorState = server.getEditorState();
		if (editorState == null) {
			return null;
		}
		long stamp = editorState.acquireRead();
		try {
			List<EditorScene> scenes = editorState.getScenes(stamp);
			if (scenes == null || scenes.isEmpty()) {
				return null;
			}
			EditorScene scene = editorState.getCurrentScene(stamp);
			if (scene == null) {
				return null;
			}
			// Copies the list so encoding walks the copy after the read stamp is released; the
			// actor objects stay shared with the scene.
			return new ArrayList<>(scene.actors());
		} catch (RuntimeException e) {
			LOGGER.warn("Failed to snapshot actor identities for blob capture", e);
			return null;
		} finally {
			editorState.release(stamp);
		}
	}

	private static byte[] fingerprint(byte[] payload) {
		// Same 64-bit FNV-1a hash as the equipment handler, returned as eight big-endian bytes.
		long h = 0xcbf29ce484222325L;
		for (byte b : payload) {
			h ^= b & 0xffL;
			h *= 0x100000001b3L;
		}
		return new byte[] {
				(byte) (h >>> 56), (byte) (h >>> 48), (byte) (h >>> 40), (byte) (h >>> 32),
				(byte) (h >>> 24), (byte) (h >>> 16), (byte) (h >>> 8), (byte) h
		};
	}
}
