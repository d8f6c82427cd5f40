/*
 * Builds the replay editor's timeline audio overview from the scene's audio keyframe tracks. Audio
 * keyframes become candidates sorted by clamped tick, then by track index. The server overload
 * sends every candidate to the replay server's audio index and maps the snapshot status to an
 * overview. The local overloads use only the earliest candidate and read its buffer through an
 * AudioProvider; while the buffer is absent they request a load and return an analyzing state, so
 * a waveform appears only on a later call. Replay metadata that lists a voice chat mod turns a "no
 * audio" result into "unsupported".
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.AudioKeyframe;
import com.mivefen.flashreplay.keyframe.types.AudioKeyframeType;
import com.mivefen.flashreplay.nativelib.FfmpegCliProvisioner;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.sound.FlashReplayAudioBuffer;
import com.mivefen.flashreplay.sound.FlashReplayAudioManager;
import com.mivefen.flashreplay.sound.index.ReplayAudioIndexRequest;
import com.mivefen.flashreplay.sound.index.ReplayAudioIndexService;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TimelineAudioOverviewResolver {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimelineAudioOverviewResolver.class);
    /**
     * Bin count used when the caller passes none; the server overload also sends it with the index
     * request.
     */
    private static final int DEFAULT_WAVEFORM_BINS = 192;
    /**
     * Key attached to every successful waveform result from the local path.
     */
    private static final String IMPORTED_AUDIO_KEY = "flashreplay.timeline.master.imported_audio";
    private static final String SIMPLE_VOICE_CHAT_MOD_ID = "voicechat";
    private static final String PLASMO_VOICE_MOD_ID = "plasmovoice";
    /**
     * Reads buffers already held by FlashReplayAudioManager and starts a load only once the ffmpeg
     * CLI provisioner reports ready.
     */
    private static final AudioProvider DEFAULT_PROVIDER = new AudioProvider() {
        @Override
        public @Nullable FlashReplayAudioBuffer getBufferIfPresent(Path path) {
            return FlashReplayAudioManager.getBufferIfPresent(path);
        }

        @Override
        public void requestBufferAsync(Path path) {
            FfmpegCliProvisioner cli = FfmpegCliProvisioner.get();
            // With no provisioner nothing is requested; when it is not ready, provisioning starts
            // and this call skips the load, so a later call that still finds no buffer asks again.
            if (cli == null) return;
            if (!cli.isReady()) {
                cli.ensureReadyAsync();
                return;
            }
            FlashReplayAudioManager.requestBufferAsync(path);
        }
    };

    private TimelineAudioOverviewResolver() {
    }

    /**
     * Uses the default bin count and provider and never reports unsupported audio.
     */
    static ReplayAudioOverview fromScene(EditorScene scene, int totalTicks) {
        return fromScene(scene, totalTicks, DEFAULT_WAVEFORM_BINS, DEFAULT_PROVIDER);
    }

    /**
     * The metadata only decides whether a scene without audio keyframes shows "unsupported"
     * instead of "no audio".
     */
    static ReplayAudioOverview fromScene(EditorScene scene, int totalTicks, @Nullable ReplayMetadata metadata) {
        return fromScene(scene, totalTicks, DEFAULT_WAVEFORM_BINS, DEFAULT_PROVIDER, hasUnsupportedReplayAudio(metadata));
    }

    /**
     * Unlike the local overloads, this sends every audio keyframe, not just the first, and leaves
     * decoding to the server's index.
     */
    static ReplayAudioOverview fromScene(EditorScene scene, int totalTicks, ReplayServer replayServer) {
        Objects.requireNonNull(replayServer, "replayServer");
        List<ReplayAudioIndexRequest.ImportedTrack> tracks = new ArrayList<>();
        for (AudioCandidate candidate : allAudioCandidates(scene, totalTicks)) {
            Path path = candidate.keyframe().path;
            // A null path becomes an empty path so the track is still sent; the local path reports
            // a missing path as a failure instead.
            if (path == null) {
                path = Path.of("");
            }
            // The id joins the track index and clamped tick, e.g. track 2 at tick 40 gives
            // "imported-2-40".
            tracks.add(new ReplayAudioIndexRequest.ImportedTrack(
                    "imported-" + candidate.trackIndex() + "-" + candidate.tick(),
                    candidate.tick(),
                    path
            ));
        }
        ReplayAudioIndexService.Snapshot snapshot = replayServer.requestAudioIndex(tracks, DEFAULT_WAVEFORM_BINS);
        return switch (snapshot.status()) {
            case READY -> ReplayAudioOverview.fromIndex(snapshot.index());
            // Idle and loading both show as analyzing, since neither has an index yet.
            case LOADING, IDLE -> ReplayAudioOverview.analyzing("flashreplay.timeline.audio.analyzing");
            // The first server warning is shown, or a generic message when there are none.
            case FAILED -> ReplayAudioOverview.failed(
                    "flashreplay.timeline.audio.failed",
                    snapshot.warnings().isEmpty() ? "Audio index failed" : snapshot.warnings().getFirst()
            );
        };
    }

    static ReplayAudioOverview fromScene(
            EditorScene scene,
            int totalTicks,
            int waveformBins,
            AudioProvider provider
    ) {
        return fromScene(scene, totalTicks, waveformBins, provider, false);
    }

    static ReplayAudioOverview fromScene(
            EditorScene scene,
            int totalTicks,
            int waveformBins,
            AudioProvider provider,
            boolean unsupportedReplayAudio
    ) {
        AudioProvider resolvedProvider = Objects.requireNonNull(provider, "provider");
        AudioCandidate candidate = firstAudioCandidate(scene, totalTicks);
        if (candidate == null) {
            // Either the caller's flag or the provider can mark missing audio as unsupported.
            return unsupportedReplayAudio || resolvedProvider.hasUnsupportedReplayAudio()
                    ? ReplayAudioOverview.unsupported("flashreplay.timeline.audio.unsupported")
                    : ReplayAudioOverview.noAudio("flashreplay.timeline.audio.no_recorded_audio");
        }

        Path path = candidate.keyframe().path;
        // A blank path is treated the same as a missing one.
        if (path == null || path.toString().isBlank()) {
            return ReplayAudioOverview.failedAt(candidate.tick(), "flashreplay.timeline.audio.failed", "Missing audio path");
        }

        final FlashReplayAudioBuffer buffer;
        try {
            // Exceptions from either provider call are logged and reported as a failure at the
            // candidate's tick rather than propagated.
            buffer = resolvedProvider.getBufferIfPresent(path);
            if (buffer == null) {
                resolvedProvider.requestBufferAsync(path);
                return ReplayAudioOverview.analyzingAt(candidate.tick(), "flashreplay.timeline.audio.analyzing");
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Failed to resolve timeline audio overview for {}", path, e);
            return ReplayAudioOverview.failedAt(candidate.tick(), "flashreplay.timeline.audio.failed", failureWarning(e));
        }

        // Compared by identity against the shared EMPTY buffer, which marks audio that could not
        // be loaded.
        if (buffer == FlashReplayAudioBuffer.EMPTY) {
            return ReplayAudioOverview.failedAt(candidate.tick(), "flashreplay.timeline.audio.failed", path.toString());
        }

        // Seconds to ticks at 20 ticks per second
        int durationTicks = clampDurationTicks(
                candidate.tick(),
                totalTicks,
                Math.round(buffer.durationInSeconds() * 20f)
        );
        // Zero results when the keyframe starts at or past totalTicks, or when the audio is under
        // half a tick long. For example, 3.5 s rounds to 70 ticks, and a start at tick 100 with
        // 150 total ticks clamps that to 50.
        if (durationTicks <= 0) {
            return ReplayAudioOverview.failedAt(candidate.tick(), "flashreplay.timeline.audio.failed", path.toString());
        }
        // A negative bin count is passed on as zero.
        byte[] bins = buffer.getAveragedWaveform(Math.max(0, waveformBins));
        if (!ReplayAudioOverview.hasWaveformBins(bins)) {
            return ReplayAudioOverview.failedAt(candidate.tick(), "flashreplay.timeline.audio.failed", path.toString());
        }
        return ReplayAudioOverview.waveformAt(bins, candidate.tick(), durationTicks, IMPORTED_AUDIO_KEY);
    }

    /**
     * Scans the environment's "mods" array for an id matching either voice chat mod. Non-object
     * entries and ids that are missing or not primitives are skipped; missing metadata, a missing
     * environment or a missing array gives false.
     */
    static boolean hasUnsupportedReplayAudio(@Nullable ReplayMetadata metadata) {
        if (metadata == null || metadata.environment == null) return false;
        JsonElement modsElement = metadata.environment.get("mods");
        if (modsElement == null || !modsElement.isJsonArray()) return false;
        for (JsonElement modElement : modsElement.getAsJsonArray()) {
            if (!modElement.isJsonObject()) continue;
            JsonObject mod = modElement.getAsJsonObject();
            JsonElement idElement = mod.get("id");
            if (idElement == null || !idElement.isJsonPrimitive()) continue;
            // A numeric id is read as its string form, so it never matches either mod id.
            String modId = idElement.getAsString();
            if (SIMPLE_VOICE_CHAT_MOD_ID.equals(modId) || PLASMO_VOICE_MOD_ID.equals(modId)) {
                return true;
            }
        }
        return false;
    }

    private static @Nullable AudioCandidate firstAudioCandidate(EditorScene scene, int totalTicks) {
        List<AudioCandidate> candidates = allAudioCandidates(scene, totalTicks);
        return candidates.isEmpty() ? null : candidates.getFirst();
    }

    /**
     * Only tracks whose type is the audio keyframe type and whose values are AudioKeyframe
     * instances count; a null scene gives an empty list.
     */
    private static List<AudioCandidate> allAudioCandidates(EditorScene scene, int totalTicks) {
        if (scene == null) return List.of();
        List<AudioCandidate> candidates = new ArrayList<>();
        for (int trackIndex = 0; trackIndex < scene.keyframeTracks.size(); trackIndex++) {
            KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
            if (track == null || track.keyframeType != AudioKeyframeType.INSTANCE) continue;
            for (Map.Entry<Integer, Keyframe> entry : track.keyframesByTick.entrySet()) {
                if (!(entry.getValue() instanceof AudioKeyframe audioKeyframe)) continue;
                // For example, -5 becomes 0, and 300 becomes 200 when totalTicks is 200.
                int tick = clampTick(entry.getKey(), totalTicks);
                candidates.add(new AudioCandidate(trackIndex, tick, audioKeyframe));
            }
        }
        // Sorting by tick and then by track index makes the local path's "first" candidate
        // independent of track order, and the server path's track list is ordered the same way.
        candidates.sort(Comparator.comparingInt(AudioCandidate::tick)
                .thenComparingInt(AudioCandidate::trackIndex));
        // Returns an unmodifiable list, so callers cannot change the candidates.
        return List.copyOf(candidates);
    }

    private static int clampTick(@Nullable Integer tick, int totalTicks) {
        if (tick == null || tick < 0) return 0;
        return Math.min(tick, Math.max(0, totalTicks));
    }

    private static int clampDurationTicks(int startTick, int totalTicks, int durationTicks) {
        // A negative total counts as zero; for example, totalTicks 150 and startTick 100 leave 50
        // ticks.
        int remainingTicks = Math.max(0, Math.max(0, totalTicks) - startTick);
        return Math.min(Math.max(0, durationTicks), remainingTicks);
    }

    /**
     * Falls back to the exception's simple class name so the overview always carries a non-blank
     * reason.
     */
    private static String failureWarning(RuntimeException e) {
        String message = e.getMessage();
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }

    /**
     * Lets the local path read buffers and request loads without depending directly on
     * FlashReplayAudioManager.
     */
    interface AudioProvider {
        @Nullable FlashReplayAudioBuffer getBufferIfPresent(Path path);
        void requestBufferAsync(Path path);

        default boolean hasUnsupportedReplayAudio() {
            return false;
        }
    }

    /**
     * The track index is kept for ordering ties and for the server track id.
     */
    private record AudioCandidate(int trackIndex, int tick, AudioKeyframe keyframe) {
    }
}
