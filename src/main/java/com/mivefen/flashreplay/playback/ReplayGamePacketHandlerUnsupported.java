/*
 * Rejects packets that playback cannot replay by throwing UnsupportedPacketException.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.exception.UnsupportedPacketException;

import net.minecraft.network.protocol.Packet;

final class ReplayGamePacketHandlerUnsupported {
    private ReplayGamePacketHandlerUnsupported() {
    }

    enum UnsupportedAction {
        THROW_UNSUPPORTED_PACKET
    }

    /**
     * The enum has a single constant, so this always returns THROW_UNSUPPORTED_PACKET.
     */
    static UnsupportedAction unsupportedAction() {
        return UnsupportedAction.THROW_UNSUPPORTED_PACKET;
    }

    /**
     * Never returns normally.
     */
    static void reject(Packet<?> packet) {
        throw new UnsupportedPacketException(packet);
    }
}
