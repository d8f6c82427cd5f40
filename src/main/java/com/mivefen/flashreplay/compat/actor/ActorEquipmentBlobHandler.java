/*
 * Saves and restores each actor's inventory items as a versioned blob. Capture copies the current
 * scene's actor list under a read lock and encodes an actor count, then for each actor its id, a
 * slot count and every stack. Fingerprinting hashes that same encoding, so snapshots with equal
 * bytes give equal fingerprints. Apply decodes the same layout and writes the stacks into each
 * actor's identity through the shared write-locked helper.
 */
package com.mivefen.flashreplay.compat.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.compat.blob.BlobHandler;
import com.mivefen.flashreplay.io.ReplayByteBufs;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ActorEquipmentBlobHandler implements BlobHandler {
	public static final String STORE_KEY = "actor:equipment";
	public static final int SCHEMA_VERSION = 1;

	/**
	 * Upper bound on a decoded slot count, checked before the stack array is allocated so a bad
	 * count cannot size it.
	 */
	private static final int MAX_SLOTS = 256;

	private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/actor-equipment-blob");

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
		// Only this one schema version is understood; any other blob is skipped without reading
		// it.
		if (schemaVersion != SCHEMA_VERSION) {
			return;
		}

		int nActors = data.readVarInt();
		for (int i = 0; i < nActors; i++) {
			UUID actorId = data.readUUID();
			int nSlots = data.readVarInt();
			if (nSlots < 0 || nSlots > MAX_SLOTS) {
				throw new IllegalStateException("actor:equipment invalid nSlots=" + nSlots
						+ " (max=" + MAX_SLOTS + ", actor=" + actorId + ")");
			}

			// All stacks are decoded before the actor lookup, so the buffer moves past this
			// actor's record even when the helper finds no scene and returns false.
			ItemStack[] stacks = new ItemStack[nSlots];
			for (int slot = 0; slot < nSlots; slot++) {
				stacks[slot] = ItemStack.OPTIONAL_STREAM_CODEC.decode(data);
			}

			ActorBlobApplySupport.withActor(server, actorId, actor -> {
				actor.actorId = actorId;
				ActorIdentity identity = actor.identity != null ? actor.identity : new ActorIdentity();
				// The identity's own inventory length decides how many slots are filled. With 2
				// decoded stacks and an inventory of 4, slots 0 and 1 take the stacks and slots 2
				// and 3 become empty. Decoded stacks beyond the inventory length are dropped.
				for (int slot = 0; slot < identity.inventory.length; slot++) {
					ItemStack baked = slot < stacks.length ? stacks[slot] : null;
					identity.inventory[slot] = baked == null ? ItemStack.EMPTY : baked;
				}
				actor.identity = identity;
			});
		}
	}

	@Override
	public void captureSnapshot(ReplayServer server, SnapshotSink sink) {
		byte[] payload = encodeCurrentEquipment(server);
		if (payload != null) {
			sink.accept(STORE_KEY, SCHEMA_VERSION, payload);
		}
	}

	@Override
	public void fingerprintSnapshot(ReplayServer server, SnapshotFingerprintSink sink) {
		byte[] payload = encodeCurrentEquipment(server);
		if (payload != null) {
			sink.accept(STORE_KEY, fingerprint(payload));
		}
	}

	public static byte[] encodeCurrentEquipment(ReplayServer server) {
		List<Actor> snapshot = snapshotActors(server);
		RegistryFriendlyByteBuf buf = ReplayByteBufs.create(Unpooled.buffer(), registryAccess(server));
		try {
			// With no scene, the payload is just a zero actor count, which is a single byte.
			int actorCount = snapshot == null ? 0 : snapshot.size();
			buf.writeVarInt(actorCount);
			if (snapshot != null) {
				for (Actor actor : snapshot) {
					// A null id still writes sixteen bytes, so each record keeps the fixed layout
					// the reader expects.
					buf.writeUUID(actor.actorId != null ? actor.actorId : new UUID(0L, 0L));
					ItemStack[] inventory = actor.identity != null && actor.identity.inventory != null
							? actor.identity.inventory : new ItemStack[0];
					buf.writeVarInt(inventory.length);
					for (ItemStack stack : inventory) {
						ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack == null ? ItemStack.EMPTY : stack);
					}
				}
			}
			return ByteBufUtil.getBytes(buf, 0, buf.writerIndex(), false);
		} finally {
			buf.release();
		}
	}

	private static RegistryAccess registryAccess(ReplayServer server) {
		// Without a server, an empty registry access still lets the buffer be built.
		return server == null ? new RegistryAccess.ImmutableRegistryAccess(List.of()) : server.registryAccess();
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
			// actor objects themselves stay shared with the scene. Any runtime failure here is
			// logged and treated as no scene.
			return new ArrayList<>(scene.actors());
		} catch (RuntimeException e) {
			LOGGER.warn("Failed to snapshot actor equipment for blob capture", e);
			return null;
		} finally {
			editorState.release(stamp);
		}
	}

	private static byte[] fingerprint(byte[] payload) {
		// Computes a 64-bit FNV-1a hash over the payload bytes and returns it as eight big-endian
		// bytes; an empty payload returns the starting value unchanged.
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
