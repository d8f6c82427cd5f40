/*
 * Registers the identity and equipment blob handlers with the blob store, identity first.
 */
package com.mivefen.flashreplay.compat.actor;

import com.mivefen.flashreplay.compat.blob.BlobStore;

public final class ActorBlobInitializer {
	private ActorBlobInitializer() {}

	public static void registerBuiltInHandlers() {
		BlobStore.registerHandler(new ActorIdentityBlobHandler());
		BlobStore.registerHandler(new ActorEquipmentBlobHandler());
	}
}
