/*
 * Keeps the replay server's remote resource packs and tab list text in server-held state and turns
 * pack changes into broadcasts. Push, pop and pop-all only edit the stored map; clients see
 * changes when tickResourcePacks reconciles current against old packs through
 * ReplayResourcePackSync and broadcasts each resulting pop or push in order. The tab list setter
 * instead stores and broadcasts at once.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.state.EditorState;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;

final class ReplayServerRemotePackManager {
	private final ReplayServer server;

	ReplayServerRemotePackManager(ReplayServer server) {
		this.server = server;
	}

	void pushRemotePack(UUID uuid, String url, String hash) {
		server.flashReplay$putRemotePack(uuid, url, hash);
	}

	void popRemotePack(UUID uuid) {
		server.flashReplay$removeRemotePack(uuid);
	}

	void popAllRemotePacks() {
		server.flashReplay$clearRemotePacks();
	}

	/**
	 * Stored so viewers joining later get the same header and footer through sendLevelInfo.
	 */
	void setTabListCustomization(Component header, Component footer) {
		server.flashReplay$setTabListHeader(header);
		server.flashReplay$setTabListFooter(footer);
		server.getPlayerList().broadcastAll(new ClientboundTabListPacket(header, footer));
	}

	void tickResourcePacks(EditorState editorState) {
		List<ReplayResourcePackSync.Operation> operations = ReplayResourcePackSync.reconcile(
			server.flashReplay$remotePacks(),
			server.flashReplay$oldRemotePacks(),
			editorState.replayVisuals.disableServerResourcePack);
		for (ReplayResourcePackSync.Operation operation : operations) {
			switch (operation.kind()) {
				case POP_ALL -> server.getPlayerList().broadcastAll(new ClientboundResourcePackPopPacket(Optional.empty()));
				case POP -> server.getPlayerList().broadcastAll(new ClientboundResourcePackPopPacket(Optional.of(operation.id())));
				case PUSH -> {
					ReplayResourcePackSync.RemotePack pack = operation.pack();
					server.getPlayerList().broadcastAll(new ClientboundResourcePackPushPacket(pack.id(), pack.url(), pack.hash(), true, Optional.empty()));
				}
			}
		}
		// Tracks whether any pack is stored, even when the editor has disabled server resource
		// packs.
		server.flashReplay$setHasServerResourcePack(!server.flashReplay$remotePacks().isEmpty());
	}
}
