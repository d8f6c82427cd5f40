package com.mivefen.flashreplay.capture;

import com.mivefen.flashreplay.record.IgnoredPacketSet;
import com.mivefen.flashreplay.record.Recorder;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/// Decides which recorded-client packets and events feed the local replay capture backend.
///
/// Events are recorded only while a recorder is present and unpaused.
public final class RecordedClientCapturePolicy {
    /**
     * Static helpers only.
     */
    private RecordedClientCapturePolicy() {}

    /// Returns true when a recorded-client event may be written to the active recorder.
    public static boolean shouldCaptureRecorderEvent(boolean recorderActive, boolean recorderPaused) {
        return recorderActive && !recorderPaused;
    }

    /// Returns true when a predicted client block needs to be synthesized for a recorded client.
    public static boolean shouldCapturePredictedBlockUpdate(
        boolean blockPredictionActive,
        boolean recorderActive,
        boolean recorderPaused) {
        return blockPredictionActive && shouldCaptureRecorderEvent(recorderActive, recorderPaused);
    }

    /// Returns true when a sound initiated by the local player may be captured.
    public static boolean shouldCaptureLocalPlayerSound(
        boolean soundIsFromLocalPlayer,
        boolean recorderActive,
        boolean recorderPaused) {
        return soundIsFromLocalPlayer && shouldCaptureRecorderEvent(recorderActive, recorderPaused);
    }

    /// Returns the protocol for a play or configuration client packet listener, or empty for any
    /// other listener.
    public static Optional<ConnectionProtocol> recordedClientPacketProtocol(PacketListener listener) {
        // Play is checked first, so a listener implementing both interfaces maps to PLAY.
        if (listener instanceof ClientGamePacketListener) {
            return Optional.of(ConnectionProtocol.PLAY);
        }
        if (listener instanceof ClientConfigurationPacketListener) {
            return Optional.of(ConnectionProtocol.CONFIGURATION);
        }
        return Optional.empty();
    }

    /// Returns true when replay mutation filtering should suppress a packet before it is recorded.
    public static boolean shouldDropFilteredReplayPacket(
        boolean replayMutationFilterEnabled,
        boolean packetIsIgnoredInReplay) {
        return replayMutationFilterEnabled && packetIsIgnoredInReplay;
    }

    /// Checks the packet against the set of packets ignored in replay.
    public static boolean shouldDropFilteredReplayPacket(
        boolean replayMutationFilterEnabled,
        Packet<?> packet) {
        // The ignored-packet lookup runs even when filtering is disabled.
        return shouldDropFilteredReplayPacket(
            replayMutationFilterEnabled,
            IgnoredPacketSet.isIgnoredInReplay(packet));
    }

    /// Passes the connection's registry access to the recorder, if one is present.
    public static void applyConfigurationRegistryAccess(
            @Nullable Recorder recorder,
            Supplier<RegistryAccess> registryAccess) {
        // The supplier is called only when a recorder exists.
        if (recorder == null) {
            return;
        }
        recorder.setRegistryAccess(registryAccess.get());
    }

    /// Records a received packet asynchronously when its listener is a play or configuration
    /// client listener; packets for other listeners are not recorded.
    public static void captureReceivedPacket(
            @Nullable Recorder recorder,
            Packet<?> packet,
            PacketListener listener) {
        if (recorder == null) {
            return;
        }
        // Only the listener type decides here. This method makes no pause check, and the protocol
        // tags the packet for the recorder.
        recordedClientPacketProtocol(listener).ifPresent(protocol ->
            recorder.writePacketAsync(packet, protocol));
    }

    /// Records a predicted block change as a block update packet.
    public static void capturePredictedBlockUpdate(
            @Nullable Recorder recorder,
            boolean blockPredictionActive,
            BlockPos pos,
            BlockState state) {
        // False whenever recorder is null, so the dereference below is reached only with a
        // recorder.
        if (!shouldCapturePredictedBlockUpdate(blockPredictionActive, recorder != null, isRecorderPaused(recorder))) {
            return;
        }
        // The write is asynchronous and a BlockPos may be mutable and reused by the caller. The
        // immutable copy keeps the queued packet's position fixed.
        recorder.writePacketAsync(new ClientboundBlockUpdatePacket(pos.immutable(), state), ConnectionProtocol.PLAY);
    }

    /// Captures a vanilla level event emitted locally by the recorded client.
    public static void captureLevelEvent(
            @Nullable Recorder recorder,
            int type,
            BlockPos pos,
            int data,
            boolean global) {
        // A true result implies a non-null, unpaused recorder.
        if (!recorderAcceptsClientEvent(recorder)) {
            return;
        }
        recorder.writeLevelEvent(type, pos, data, global);
    }

    /// Captures a positioned sound initiated by the recorded client.
    public static void captureLocalPlayerSound(
            @Nullable Recorder recorder,
            SoundEvent sound,
            SoundSource source,
            double x,
            double y,
            double z,
            float volume,
            float pitch) {
        if (!recorderAcceptsClientEvent(recorder)) {
            return;
        }
        // Each captured sound gets a fresh random seed. ThreadLocalRandom lets this run on any
        // calling thread.
        recorder.writeSound(registeredOrDirectSound(sound), source, x, y, z, volume, pitch, nextSoundSeed());
    }

    /// Captures a block-breaking sound, falling back to a variable-range sound event when the
    /// sound id is not a registered sound event.
    public static void captureBreakingSound(
            @Nullable Recorder recorder,
            SoundInstance soundInstance) {
        // Instances without a resolved sound are skipped.
        if (!recorderAcceptsClientEvent(recorder) || soundInstance.getSound() == null) {
            return;
        }
        recorder.writeSound(
                registeredOrVariableRangeSound(soundInstance.getIdentifier()),
                soundInstance.getSource(),
                soundInstance.getX(),
                soundInstance.getY(),
                soundInstance.getZ(),
                soundInstance.getVolume(),
                soundInstance.getPitch(),
                nextSoundSeed());
    }

    /// Captures an entity-bound sound when it was initiated by the recorded client's player.
    public static void captureLocalEntitySound(
            @Nullable Recorder recorder,
            @Nullable Player soundInitiator,
            @Nullable Player recordedClient,
            Entity entity,
            Holder<SoundEvent> sound,
            SoundSource source,
            float volume,
            float pitch,
            long seed) {
        // Identity comparison with the recorded player. A null initiator is never captured, even
        // when the recorded client is null too. The caller's seed is kept.
        if (!shouldCaptureLocalPlayerSound(soundInitiator != null && soundInitiator == recordedClient, recorder != null, isRecorderPaused(recorder))) {
            return;
        }
        recorder.writeEntitySound(sound, source, entity, volume, pitch, seed);
    }

    /// Captures a local positioned sound whose live sound event is available as a vanilla holder.
    public static void captureLocalPositionedSound(
            @Nullable Recorder recorder,
            @Nullable Player soundInitiator,
            @Nullable Player recordedClient,
            double x,
            double y,
            double z,
            Holder<SoundEvent> sound,
            SoundSource source,
            float volume,
            float pitch,
            long seed) {
        // Same initiator rule as for entity sounds. The vanilla holder and seed are written
        // unchanged.
        if (!shouldCaptureLocalPlayerSound(soundInitiator != null && soundInitiator == recordedClient, recorder != null, isRecorderPaused(recorder))) {
            return;
        }
        recorder.writeSound(sound, source, x, y, z, volume, pitch, seed);
    }

    private static boolean recorderAcceptsClientEvent(@Nullable Recorder recorder) {
        return shouldCaptureRecorderEvent(recorder != null, isRecorderPaused(recorder));
    }

    private static boolean isRecorderPaused(@Nullable Recorder recorder) {
        return recorder != null && recorder.isPaused();
    }

    /**
     * A registered sound is written as its registry reference. An unregistered one is embedded
     * directly so it can still be replayed.
     */
    private static Holder<SoundEvent> registeredOrDirectSound(SoundEvent sound) {
        Optional<Holder.Reference<SoundEvent>> registered = BuiltInRegistries.SOUND_EVENT.get(sound.location());
        return registered
                .map(Holder.class::cast)
                .orElseGet(() -> Holder.direct(sound));
    }

    private static Holder<SoundEvent> registeredOrVariableRangeSound(Identifier location) {
        Optional<Holder.Reference<SoundEvent>> registered = BuiltInRegistries.SOUND_EVENT.get(location);
        return registered
                .map(Holder.class::cast)
                .orElseGet(() -> Holder.direct(SoundEvent.createVariableRangeEvent(location)));
    }

    private static long nextSoundSeed() {
        return ThreadLocalRandom.current().nextLong();
    }
}
