package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.exception.UnsupportedPacketException;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundDeleteChatPacket;
import net.minecraft.network.protocol.game.ClientboundDisguisedChatPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;

final class ReplayGamePacketHandlerChat {
    private ReplayGamePacketHandlerChat() {
    }

    /**
     * The kind of chat packet received. System chat and disguised chat are forwarded to the
     * replay client; player chat and chat deletion are treated as unsupported packets.
     */
    enum ChatPacketKind {
        SYSTEM,
        DISGUISED,
        PLAYER,
        DELETE
    }

    enum ChatAction {
        FORWARD,
        UNSUPPORTED
    }

    /**
     * The switch has no default, so a new ChatPacketKind will not compile until it gets an action
     * here. Keep it in step with the handlers below.
     */
    static ChatAction planChatAction(ChatPacketKind kind) {
        return switch (kind) {
            case SYSTEM, DISGUISED -> ChatAction.FORWARD;
            case PLAYER, DELETE -> ChatAction.UNSUPPORTED;
        };
    }

    /**
     * The packet is passed on unchanged.
     */
    static void handleSystemChat(ReplayGamePacketHandler self, ClientboundSystemChatPacket packet) {
        self.forward(packet);
    }

    /** A disguised (non-player) chat message is forwarded too. */
    static void handleDisguisedChat(ReplayGamePacketHandler self, ClientboundDisguisedChatPacket packet) {
        self.forward(packet);
    }

    /**
     * This throws for every player chat packet. Inside a bundle the exception is logged and the
     * rest of the bundle still runs.
     */
    static void handlePlayerChat(ClientboundPlayerChatPacket packet) {
        throw new UnsupportedPacketException(packet);
    }

    static void handleDeleteChat(ClientboundDeleteChatPacket packet) {
        throw new UnsupportedPacketException(packet);
    }
}
