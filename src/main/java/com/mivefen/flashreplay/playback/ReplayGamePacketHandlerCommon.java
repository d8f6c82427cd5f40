package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload;

final class ReplayGamePacketHandlerCommon {
    private ReplayGamePacketHandlerCommon() {
    }

    /**
     * The outcome selected for a resource-pack-pop packet: clear every remote pack, or
     * remove the single pack with the carried id. A resource-pack pop carries an optional
     * id; when it is absent, all packs are popped.
     */
    enum ResourcePackPopKind {
        ALL,
        ONE
    }

    record ResourcePackPopTarget(ResourcePackPopKind kind, Optional<UUID> id) {
    }

    /**
     * An empty id gives ALL with an empty id. A present id gives ONE and keeps it, so the
     * orElseThrow below never throws.
     */
    static ResourcePackPopTarget planResourcePackPop(Optional<UUID> id) {
        if (id.isEmpty()) {
            return new ResourcePackPopTarget(ResourcePackPopKind.ALL, Optional.empty());
        }
        return new ResourcePackPopTarget(ResourcePackPopKind.ONE, id);
    }

    static void handleCustomPayload(ReplayGamePacketHandler self, ClientboundCustomPayloadPacket packet) {
        // The payload is remembered before it is forwarded, so the replay server already holds it
        // when the packet goes on.
        if (packet.payload() instanceof AdvancedAddEntityPayload advancedAddEntityPayload) {
            self.replayServer.rememberAdvancedAddEntityPayload(advancedAddEntityPayload);
        }

        self.forward(packet);
    }

    static void handleResourcePackPush(ReplayGamePacketHandler self, ClientboundResourcePackPushPacket packet) {
        // Pack pushes are not forwarded. They are only recorded on the replay server.
        self.replayServer.pushRemotePack(packet.id(), packet.url(), packet.hash());
    }

    /**
     * The policy applied when an exception escapes an individual sub-packet handler of a
     * bundle: the failure is logged and the remaining sub-packets are still handled.
     */
    enum BundleFailurePolicy {
        CONTINUE_REMAINING_SUB_PACKETS
    }

    /**
     * This is the only policy, and it matches what handleBundlePacket does.
     */
    static BundleFailurePolicy bundleFailurePolicy() {
        return BundleFailurePolicy.CONTINUE_REMAINING_SUB_PACKETS;
    }

    static void handleBundlePacket(ReplayGamePacketHandler self, ClientboundBundlePacket packet) {
        for (Packet<? super ClientGamePacketListener> subPacket : packet.subPackets()) {
            try {
                // Sub-packets go back through the same handler, so each one uses its normal
                // handling, including unsupported-packet exceptions.
                subPacket.handle(self);
            } catch (Throwable t) {
                FlashReplay.LOGGER.warn(
                        "ReplayGamePacketHandler: bundle sub-packet {} threw; continuing with remaining sub-packets.",
                        subPacket.getClass().getSimpleName(), t);
            }
        }
    }

    static void handleResourcePackPop(ReplayGamePacketHandler self, ClientboundResourcePackPopPacket packet) {
        ResourcePackPopTarget target = planResourcePackPop(packet.id());
        if (target.kind() == ResourcePackPopKind.ALL) {
            self.replayServer.popAllRemotePacks();
        } else {
            self.replayServer.popRemotePack(target.id().orElseThrow());
        }
    }
}
