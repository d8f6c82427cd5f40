/*
 * Builds an audio index for a replay and reuses a cached copy when the inputs are unchanged. build
 * first fingerprints the imported audio files and the archive chunks, then tries the cache, and
 * only on a miss does the real work. That work decodes imported tracks into PCM layers and scans
 * archive chunks for voice frames and game packets. The voice map and the sound-activity array are
 * shared state that processFrame fills during scanReplay and that build then turns into layers.
 * Failures in a single track, chunk, frame or packet become capped warnings, while thread
 * interruption is always turned back into an exception and propagated.
 */
package com.mivefen.flashreplay.sound.index;

import com.mivefen.flashreplay.packet.ReplayVoiceChatSound;
import com.mivefen.flashreplay.sound.AudioWaveformAnalysis;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.SharedConstants;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public final class ReplayAudioIndexBuilder implements ReplayAudioIndexService.Builder {
    /**
     * Sample rate handed to the envelope accumulator with every voice frame's samples, so sample
     * counts can be converted into time.
     */
    private static final int VOICE_SAMPLE_RATE = 48_000;
    /**
     * Cap applied by addWarning: once 64 warnings are held, later ones are silently dropped so a
     * badly damaged replay cannot produce an unbounded list.
     */
    private static final int MAX_WARNINGS = 64;

    private static final Identifier SIMPLE_VOICE = Identifier.fromNamespaceAndPath(
            "flashreplay",
            "action/simple_voice_chat_sound_optional"
    );
    private static final Identifier PLASMO_VOICE = Identifier.fromNamespaceAndPath(
            "flashreplay",
            "action/plasmo_voice_sound/optional"
    );
    private static final Identifier GAME_PACKET = Identifier.fromNamespaceAndPath(
            "flashreplay",
            "action/game_packet"
    );
    /**
     * Filter passed to the stream scanner, so only frames with one of these three action names
     * ever reach processFrame.
     */
    private static final Set<Identifier> INDEXED_ACTIONS = Set.of(
            SIMPLE_VOICE,
            PLASMO_VOICE,
            GAME_PACKET
    );

    private final ReplayAudioIndexCacheStore cacheStore;
    private final PacketClassifier packetClassifier;
    private final ImportedAudioDecoder importedAudioDecoder;

    /**
     * Uses AudioWaveformAnalysis as the decoder; a null analysis result becomes a null
     * DecodedImportedAudio, which appendImportedLayers reports as undecodable.
     */
    public ReplayAudioIndexBuilder(ReplayAudioIndexCacheStore cacheStore, PacketClassifier packetClassifier) {
        this(cacheStore, packetClassifier, (path, bins) -> {
            AudioWaveformAnalysis.Result result = AudioWaveformAnalysis.analyze(path, bins);
            return result == null ? null : new DecodedImportedAudio(
                    result.waveformBins(),
                    result.durationSeconds()
            );
        });
    }

    /**
     * Package-private so a different decoder can be supplied; every collaborator must be non-null
     * or construction fails immediately.
     */
    ReplayAudioIndexBuilder(
            ReplayAudioIndexCacheStore cacheStore,
            PacketClassifier packetClassifier,
            ImportedAudioDecoder importedAudioDecoder
    ) {
        this.cacheStore = Objects.requireNonNull(cacheStore, "cacheStore");
        this.packetClassifier = Objects.requireNonNull(packetClassifier, "packetClassifier");
        this.importedAudioDecoder = Objects.requireNonNull(importedAudioDecoder, "importedAudioDecoder");
    }

    @Override
    public ReplayAudioIndex build(ReplayAudioIndexRequest request) throws Exception {
        ensureNotInterrupted();
        List<String> warnings = new ArrayList<>();
        List<ReplayAudioIndexFingerprint.ImportedTrack> importedFingerprints =
                fingerprintImportedTracks(request.importedTracks(), warnings);
        List<ReplayAudioIndexFingerprint.Chunk> chunkFingerprints =
                fingerprintLegacyChunks(request.replayArchive(), request.chunks(), warnings);
        ReplayAudioIndexFingerprint fingerprint = new ReplayAudioIndexFingerprint(
                ReplayAudioIndexFingerprint.CURRENT_SCHEMA_VERSION,
                request.replayId(),
                request.totalTicks(),
                request.waveformBins(),
                chunkFingerprints,
                importedFingerprints
        );

        // The fingerprint counts as complete only when every chunk and track has a real hash.
        // Hashes are blank when legacy chunk hashing failed, and they are "missing" when a file or
        // entry could not be read. With an incomplete fingerprint the cache is neither read nor
        // written, so an index built from unreadable inputs is never reused.
        boolean fingerprintComplete = chunkFingerprints.stream().allMatch(chunk ->
                !chunk.sha256().isBlank() && !"missing".equals(chunk.sha256()))
                && importedFingerprints.stream().allMatch(track ->
                !track.sha256().isBlank() && !"missing".equals(track.sha256()));
        if (fingerprintComplete) {
            Optional<ReplayAudioIndex> cached = cacheStore.load(fingerprint);
            if (cached.isPresent()) return cached.orElseThrow();
        }

        List<ReplayAudioIndex.PcmLayer> layers = new ArrayList<>();
        // Imported layers are added first; the returned flag is false if any track failed and
        // later blocks the cache save.
        boolean importedTracksComplete = appendImportedLayers(request, layers, warnings);

        // One counter per waveform bin, incremented by processFrame for each game packet
        // classified as a sound event.
        int[] soundActivity = new int[request.waveformBins()];
        // One accumulator per (voice plugin, speaker) pair, created lazily by processFrame on that
        // speaker's first frame.
        Map<VoiceKey, PcmEnvelopeAccumulator> voice = new LinkedHashMap<>();
        scanReplay(request, voice, soundActivity, warnings);
        appendVoiceLayers(voice, layers);

        // Sorting by start tick, then by source enum order, then by id gives a deterministic layer
        // order however the layers were collected.
        layers.sort(Comparator
                .comparingInt(ReplayAudioIndex.PcmLayer::startTick)
                .thenComparing(layer -> layer.source().ordinal())
                .thenComparing(ReplayAudioIndex.PcmLayer::id));
        ReplayAudioIndex index = new ReplayAudioIndex(
                request.totalTicks(),
                layers,
                new ReplayAudioIndex.SoundActivity(soundActivity),
                warnings
        );
        // Saving requires both a complete fingerprint and every imported track decoded, so a
        // partial index is not stored under a key that would later match.
        if (fingerprintComplete && importedTracksComplete) {
            try {
                cacheStore.save(fingerprint, index);
            } catch (IOException cacheFailure) {
                addWarning(warnings, "Audio index cache write failed: " + cacheFailure.getMessage());
                // The index is rebuilt so that the cache-failure warning appears in the returned
                // result even if the ReplayAudioIndex constructor keeps its own copy of the list.
                index = new ReplayAudioIndex(
                        request.totalTicks(),
                        layers,
                        new ReplayAudioIndex.SoundActivity(soundActivity),
                        warnings
                );
            }
        }
        return index;
    }

    /**
     * Returns true only if every imported track produced a layer; any decode failure or thrown
     * error makes it false without stopping the remaining tracks.
     */
    private boolean appendImportedLayers(
            ReplayAudioIndexRequest request,
            List<ReplayAudioIndex.PcmLayer> layers,
            List<String> warnings
    ) throws InterruptedException {
        boolean complete = true;
        for (ReplayAudioIndexRequest.ImportedTrack track : request.importedTracks()) {
            ensureNotInterrupted();
            try {
                DecodedImportedAudio decoded = importedAudioDecoder.decode(track.path(), request.waveformBins());
                // A null result, an empty bin array or a non-positive duration all count as
                // undecodable; no layer is added for that track.
                if (decoded == null || decoded.waveformBins().length == 0 || decoded.durationSeconds() <= 0F) {
                    addWarning(warnings, "Imported audio could not be decoded: " + track.path());
                    complete = false;
                    continue;
                }
                // The length is the decoded seconds converted to ticks and rounded, with a minimum
                // of 1, then clipped to the ticks left after the start. For example, with 100
                // ticks remaining and a decoded length of 200 ticks the layer lasts 100 ticks. A
                // track starting at or after totalTicks gets 0.
                int durationTicks = Math.min(
                        Math.max(0, request.totalTicks() - track.startTick()),
                        Math.max(1, Math.round(decoded.durationSeconds() * SharedConstants.TICKS_PER_SECOND))
                );
                layers.add(new ReplayAudioIndex.PcmLayer(
                        track.id(),
                        ReplayAudioIndex.PcmSource.IMPORTED,
                        track.startTick(),
                        durationTicks,
                        decoded.waveformBins(),
                        track.path().getFileName().toString()
                ));
            } catch (Throwable failure) {
                rethrowIfInterrupted(failure);
                addWarning(warnings, "Imported audio failed: " + track.path() + " (" + message(failure) + ")");
                complete = false;
            }
        }
        return complete;
    }

    private void scanReplay(
            ReplayAudioIndexRequest request,
            Map<VoiceKey, PcmEnvelopeAccumulator> voice,
            int[] soundActivity,
            List<String> warnings
    ) throws InterruptedException {
        // Running start tick of the current chunk. Chunk-local frame ticks are offset by it; with
        // chunks of 600 and 400 ticks, local tick 10 in the second chunk becomes tick 610.
        int chunkStart = 0;
        try (ZipFile zip = new ZipFile(request.replayArchive().toFile())) {
            for (ReplayAudioIndexFingerprint.Chunk chunk : request.chunks()) {
                ensureNotInterrupted();
                ZipEntry entry = findEntry(zip, chunk.name());
                int baseTick = chunkStart;
                // The offset advances before the missing-entry check, so a missing chunk still
                // occupies its time span and later chunks keep the correct ticks.
                chunkStart += chunk.durationTicks();
                if (entry == null) {
                    addWarning(warnings, "Replay audio chunk is missing: " + chunk.name());
                    continue;
                }
                try (InputStream input = zip.getInputStream(entry)) {
                    // processFrame signals interruption as InterruptedIOException; the catch below
                    // converts it back to InterruptedException through rethrowIfInterrupted.
                    ReplayAudioActionStreamScanner.scan(input, INDEXED_ACTIONS, (localTick, actionName, body) ->
                            processFrame(request, baseTick + localTick, actionName, body, voice, soundActivity, warnings));
                } catch (Throwable malformed) {
                    rethrowIfInterrupted(malformed);
                    addWarning(warnings, "Replay audio chunk failed: " + chunk.name()
                            + " (" + message(malformed) + ")");
                }
            }
        } catch (IOException archiveFailure) {
            rethrowIfInterrupted(archiveFailure);
            addWarning(warnings, "Replay audio archive failed: " + message(archiveFailure));
        }
    }

    /**
     * Routes each frame by action name. Voice frames feed per-speaker accumulators and game
     * packets feed the activity histogram; any other name is ignored.
     */
    private void processFrame(
            ReplayAudioIndexRequest request,
            int tick,
            Identifier actionName,
            byte[] body,
            Map<VoiceKey, PcmEnvelopeAccumulator> voice,
            int[] soundActivity,
            List<String> warnings
    ) throws IOException {
        checkInterruptedIo();
        if (SIMPLE_VOICE.equals(actionName) || PLASMO_VOICE.equals(actionName)) {
            try {
                // Wraps the body bytes in a buffer for the codec; the buffer is released in the
                // finally block whether decoding succeeds or throws.
                FriendlyByteBuf buffer = new FriendlyByteBuf(
                        Unpooled.wrappedBuffer(body)
                );
                ReplayVoiceChatSound sound;
                try {
                    sound = ReplayVoiceChatSound.STREAM_CODEC.decode(buffer);
                } finally {
                    buffer.release();
                }
                ReplayAudioIndex.PcmSource source = SIMPLE_VOICE.equals(actionName)
                        ? ReplayAudioIndex.PcmSource.SIMPLE_VOICE_CHAT
                        : ReplayAudioIndex.PcmSource.PLASMO_VOICE;
                // The key combines the plugin and the speaker UUID, so the same speaker heard
                // through both plugins produces two separate layers.
                VoiceKey key = new VoiceKey(source, sound.source());
                voice.computeIfAbsent(key, ignored -> new PcmEnvelopeAccumulator(
                        request.totalTicks(),
                        request.waveformBins()
                )).addFrame(tick, sound.samples(), VOICE_SAMPLE_RATE);
            } catch (Throwable malformedVoice) {
                // A bad voice frame is logged as a warning and skipped; only interruption escapes,
                // and it escapes as InterruptedIOException.
                rethrowIfInterruptedIo(malformedVoice);
                addWarning(warnings, "Malformed voice frame at tick " + tick + ": " + message(malformedVoice));
            }
            return;
        }

        if (!GAME_PACKET.equals(actionName)) return;
        try {
            if (packetClassifier.isSoundPacket(body)) {
                int bin = tickToBin(tick, request.totalTicks(), soundActivity.length);
                // Saturating increment: a bin already at Integer.MAX_VALUE stays there instead of
                // wrapping negative.
                if (soundActivity[bin] < Integer.MAX_VALUE) soundActivity[bin]++;
            }
        } catch (Throwable malformedPacket) {
            rethrowIfInterruptedIo(malformedPacket);
            addWarning(warnings, "Sound-event packet could not be classified at tick " + tick
                    + ": " + message(malformedPacket));
        }
    }

    /**
     * Voice entries are ordered by stableId, so layers are added in a stable order instead of the
     * order in which speakers were first heard. Each accumulator is finished exactly here, and
     * empty envelopes are dropped.
     */
    private static void appendVoiceLayers(
            Map<VoiceKey, PcmEnvelopeAccumulator> voice,
            List<ReplayAudioIndex.PcmLayer> layers
    ) {
        voice.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(VoiceKey::stableId)))
                .forEach(entry -> {
                    PcmEnvelopeAccumulator.Envelope envelope = entry.getValue().finish();
                    if (envelope.isEmpty()) return;
                    VoiceKey key = entry.getKey();
                    layers.add(new ReplayAudioIndex.PcmLayer(
                            key.stableId(),
                            key.source(),
                            envelope.startTick(),
                            envelope.durationTicks(),
                            envelope.bins(),
                            key.label()
                    ));
                });
    }

    /**
     * Each path is made absolute and normalized so one file reached through different relative
     * paths fingerprints the same way. Size, modification time and a full-content SHA-256 are
     * recorded.
     */
    private static List<ReplayAudioIndexFingerprint.ImportedTrack> fingerprintImportedTracks(
            List<ReplayAudioIndexRequest.ImportedTrack> tracks,
            List<String> warnings
    ) throws InterruptedException {
        List<ReplayAudioIndexFingerprint.ImportedTrack> fingerprints = new ArrayList<>();
        for (ReplayAudioIndexRequest.ImportedTrack track : tracks) {
            ensureNotInterrupted();
            Path normalized = track.path().toAbsolutePath().normalize();
            try {
                BasicFileAttributes attributes = Files.readAttributes(normalized, BasicFileAttributes.class);
                fingerprints.add(new ReplayAudioIndexFingerprint.ImportedTrack(
                        track.id(),
                        track.startTick(),
                        normalized.toString(),
                        attributes.size(),
                        attributes.lastModifiedTime().toMillis(),
                        sha256(normalized)
                ));
            } catch (IOException missing) {
                rethrowIfInterrupted(missing);
                addWarning(warnings, "Imported audio fingerprint failed: " + normalized
                        + " (" + message(missing) + ")");
                fingerprints.add(new ReplayAudioIndexFingerprint.ImportedTrack(
                        track.id(),
                        track.startTick(),
                        normalized.toString(),
                        -1L,
                        -1L,
                        "missing"
                ));
            }
        }
        return List.copyOf(fingerprints);
    }

    /**
     * Chunks that already carry a hash are passed through unchanged; any others are hashed from
     * their archive entry. When every chunk already has a hash, the archive is not opened at all.
     */
    private static List<ReplayAudioIndexFingerprint.Chunk> fingerprintLegacyChunks(
            Path archive,
            List<ReplayAudioIndexFingerprint.Chunk> chunks,
            List<String> warnings
    ) throws InterruptedException {
        if (chunks.stream().allMatch(chunk -> chunk.sha256() != null && !chunk.sha256().isBlank())) {
            return chunks;
        }
        List<ReplayAudioIndexFingerprint.Chunk> resolved = new ArrayList<>();
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            for (ReplayAudioIndexFingerprint.Chunk chunk : chunks) {
                ensureNotInterrupted();
                if (chunk.sha256() != null && !chunk.sha256().isBlank()) {
                    resolved.add(chunk);
                    continue;
                }
                ZipEntry entry = findEntry(zip, chunk.name());
                if (entry == null) {
                    // An absent entry gets the "missing" hash, which makes the fingerprint
                    // incomplete and disables caching.
                    resolved.add(new ReplayAudioIndexFingerprint.Chunk(
                            chunk.name(),
                            chunk.durationTicks(),
                            chunk.byteSize(),
                            "missing"
                    ));
                    continue;
                }
                try (InputStream input = zip.getInputStream(entry)) {
                    // The size recorded is the entry's uncompressed size from the zip metadata.
                    // ZipEntry reports -1 when that size is unknown, which the Chunk constructor
                    // also allows.
                    resolved.add(new ReplayAudioIndexFingerprint.Chunk(
                            chunk.name(),
                            chunk.durationTicks(),
                            entry.getSize(),
                            sha256(input)
                    ));
                }
            }
        } catch (IOException failure) {
            rethrowIfInterrupted(failure);
            addWarning(warnings, "Legacy replay chunk fingerprint failed: " + message(failure));
            return chunks;
        }
        return List.copyOf(resolved);
    }

    // Entries may be stored with or without a leading slash; try both forms.
    private static ZipEntry findEntry(ZipFile zip, String name) {
        ZipEntry entry = zip.getEntry(name);
        return entry != null ? entry : zip.getEntry(name.startsWith("/") ? name.substring(1) : "/" + name);
    }

    /**
     * Maps a tick proportionally onto a bin and clamps it into range. With totalTicks 1000 and 100
     * bins, tick 555 lands in bin 55, tick 1000 is clamped to 99 and negative ticks go to 0. With
     * one bin or no known length, everything goes to bin 0.
     */
    private static int tickToBin(int tick, int totalTicks, int bins) {
        if (bins <= 1 || totalTicks <= 0) return 0;
        return Math.max(0, Math.min(bins - 1, (int) Math.floor(
                (double) Math.max(0, tick) / totalTicks * bins
        )));
    }

    private static String sha256(Path path) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return sha256(input);
        }
    }

    /**
     * Streams the input in 64 KiB blocks and checks for interruption before each read, so hashing
     * a large file can be cancelled. Returns the digest as lowercase hex.
     */
    private static String sha256(InputStream input) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (DigestInputStream hashing = new DigestInputStream(input, digest)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                do {
                    checkInterruptedIo();
                    read = hashing.read(buffer);
                } while (read >= 0);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so
     * warnings never end in an empty reason.
     */
    private static String message(Throwable failure) {
        String message = failure.getMessage();
        return message != null && !message.isBlank() ? message : failure.getClass().getSimpleName();
    }

    private static void addWarning(List<String> warnings, String warning) {
        if (warnings.size() < MAX_WARNINGS) warnings.add(warning);
    }

    private static void ensureNotInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Replay audio index build interrupted");
        }
    }

    /**
     * Treats the failure as interruption if it is an interruption exception or the thread's
     * interrupt flag is set. It then re-sets the flag so callers further up still see it, and
     * throws InterruptedException.
     */
    private static void rethrowIfInterrupted(Throwable failure) throws InterruptedException {
        if (failure instanceof InterruptedException
                || failure instanceof InterruptedIOException
                || Thread.currentThread().isInterrupted()) {
            Thread.currentThread().interrupt();
            throw new InterruptedException("Replay audio index build interrupted");
        }
    }

    private static void checkInterruptedIo() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Replay audio index build interrupted");
        }
    }

    /**
     * Same test as rethrowIfInterrupted, but throws InterruptedIOException for code paths such as
     * processFrame that may only throw IOException.
     */
    private static void rethrowIfInterruptedIo(Throwable failure) throws InterruptedIOException {
        if (failure instanceof InterruptedException
                || failure instanceof InterruptedIOException
                || Thread.currentThread().isInterrupted()) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Replay audio index build interrupted");
        }
    }

    @FunctionalInterface
    public interface PacketClassifier {
        /**
         * Any exception thrown here is caught by processFrame and recorded as a warning for that
         * tick, unless it signals interruption.
         */
        boolean isSoundPacket(byte[] packetBytes) throws Exception;
    }

    @FunctionalInterface
    interface ImportedAudioDecoder {
        DecodedImportedAudio decode(Path path, int waveformBins) throws Exception;
    }

    /**
     * Copies the bins on construction and on every read, so callers cannot alter stored data. A
     * null array becomes empty and a negative duration becomes 0, and appendImportedLayers rejects
     * both.
     */
    record DecodedImportedAudio(byte[] waveformBins, float durationSeconds) {
        DecodedImportedAudio {
            waveformBins = waveformBins == null ? new byte[0] : waveformBins.clone();
            durationSeconds = Math.max(0F, durationSeconds);
        }

        @Override
        public byte[] waveformBins() {
            return waveformBins.clone();
        }
    }

    /**
     * stableId is the lowercased source name plus the speaker UUID; it serves as both the layer id
     * and the sort key in appendVoiceLayers.
     */
    private record VoiceKey(ReplayAudioIndex.PcmSource source, UUID speaker) {
        String stableId() {
            return source.name().toLowerCase(Locale.ROOT) + ":" + speaker;
        }

        String label() {
            return (source == ReplayAudioIndex.PcmSource.SIMPLE_VOICE_CHAT
                    ? "Simple Voice Chat" : "Plasmo Voice") + " - " + speaker;
        }
    }
}
