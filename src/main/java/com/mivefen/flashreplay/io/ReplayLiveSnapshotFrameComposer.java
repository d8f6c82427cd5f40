/*
 * Builds one byte array of replay snapshot frames by encoding packet lists with the supplied
 * codecs through ReplaySnapshotFrameEncoder and concatenating the results. The order is fixed:
 * configuration packets, then game packets meant to come before the local player, then a
 * local-player creation frame, then the remaining game packets. The shorter overload supplies no
 * pre-player packets and no snapshot, so all of its game packets follow the configuration block. A
 * null or empty list, or a null snapshot, adds no bytes.
 */
package com.mivefen.flashreplay.io;

import com.mivefen.flashreplay.action.ActionConfigurationPacket;
import com.mivefen.flashreplay.action.ActionCreateLocalPlayer;
import com.mivefen.flashreplay.action.ActionGamePacket;
import com.mivefen.flashreplay.playback.seek.KeyframeLocalPlayerSnapshot;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayOutputStream;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

/**
 * Composes snapshot frames: configuration packets first, then game packets,
 * optionally split around a local player creation frame. Empty packet lists produce no frames.
 */
public final class ReplayLiveSnapshotFrameComposer {
    private ReplayLiveSnapshotFrameComposer() {}

    /**
     * Routes gamePackets into the post-player slot; with a null snapshot this gives the same
     * output as putting them in the pre-player slot.
     */
    public static byte[] compose(ReplayReader reader,
                                 RegistryAccess registries,
                                 StreamCodec<ByteBuf, Packet<? super ClientConfigurationPacketListener>> configCodec,
                                 List<? extends Packet<? super ClientConfigurationPacketListener>> configurationPackets,
                                 StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gameCodec,
                                 List<? extends Packet<? super ClientGamePacketListener>> gamePackets) {
        return compose(reader, registries, configCodec, configurationPackets, gameCodec,
            List.of(), null, gamePackets);
    }

    public static byte[] compose(ReplayReader reader,
                                 RegistryAccess registries,
                                 StreamCodec<ByteBuf, Packet<? super ClientConfigurationPacketListener>> configCodec,
                                 List<? extends Packet<? super ClientConfigurationPacketListener>> configurationPackets,
                                 StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gameCodec,
                                 List<? extends Packet<? super ClientGamePacketListener>> preLocalPlayerGamePackets,
                                 KeyframeLocalPlayerSnapshot localPlayerSnapshot,
                                 List<? extends Packet<? super ClientGamePacketListener>> postLocalPlayerGamePackets) {
        // ByteArrayOutputStream grows as blocks are appended, and its writeBytes does not throw
        // IOException.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (configurationPackets != null && !configurationPackets.isEmpty()) {
            // Each packet becomes a lambda that captures it and runs configCodec.encode only when
            // the encoder calls it with a buffer. All configuration packets go into a single
            // encode call.
            output.writeBytes(ReplaySnapshotFrameEncoder.encode(reader, registries, ActionConfigurationPacket.INSTANCE,
                configurationPackets.stream()
                    .<ReplaySnapshotFrameEncoder.BodyWriter>map(packet -> b -> configCodec.encode(b, packet))
                    .toList()));
        }
        // The order of these four writes is the order of the frames in the output. Swapping them
        // would move the player creation relative to the game packets.
        writeGameFrames(output, reader, registries, gameCodec, preLocalPlayerGamePackets);
        if (localPlayerSnapshot != null) {
            // The snapshot's writeTo serves as the only body writer, so the creation frame carries
            // just the snapshot's own bytes.
            output.writeBytes(ReplaySnapshotFrameEncoder.encode(reader, registries,
                ActionCreateLocalPlayer.INSTANCE, List.of(localPlayerSnapshot::writeTo)));
        }
        writeGameFrames(output, reader, registries, gameCodec, postLocalPlayerGamePackets);
        // Returns an empty array when every list is null or empty and no snapshot is given.
        return output.toByteArray();
    }

    private static void writeGameFrames(ByteArrayOutputStream output,
                                        ReplayReader reader,
                                        RegistryAccess registries,
                                        StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gameCodec,
                                        List<? extends Packet<? super ClientGamePacketListener>> gamePackets) {
        // Skipping null and empty lists keeps an empty game-packet block out of the output.
        if (gamePackets != null && !gamePackets.isEmpty()) {
            output.writeBytes(ReplaySnapshotFrameEncoder.encode(reader, registries, ActionGamePacket.INSTANCE,
                gamePackets.stream()
                    .<ReplaySnapshotFrameEncoder.BodyWriter>map(packet -> b -> gameCodec.encode(b, packet))
                    .toList()));
        }
    }
}
