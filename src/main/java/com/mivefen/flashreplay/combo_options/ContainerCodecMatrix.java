/*
 * Records which video and audio codecs each output container accepts, and checks a container/codec
 * selection against that table and against the encoders available. put fills both tables once in
 * the static block and normalizes names by trimming and lower-casing. Every lookup normalizes its
 * input the same way, so 'MP4 ' matches 'mp4'. validate runs its checks in a fixed order and
 * returns the first failure as a Result with a user-facing reason.
 */
package com.mivefen.flashreplay.combo_options;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ContainerCodecMatrix {
    public static final String CONTAINER_MP4 = "mp4";
    public static final String CONTAINER_MKV = "mkv";
    public static final String CONTAINER_MOV = "mov";
    public static final String CONTAINER_WEBM = "webm";
    public static final String CONTAINER_AVI = "avi";
    public static final String CONTAINER_GIF = "gif";
    public static final String CONTAINER_WEBP = "webp";
    public static final String CONTAINER_PNG = "png";

    public static final String VIDEO_H264 = "h264";
    public static final String VIDEO_HEVC = "hevc";
    public static final String VIDEO_AV1 = "av1";
    public static final String VIDEO_VP9 = "vp9";
    public static final String VIDEO_VP8 = "vp8";
    public static final String VIDEO_PRORES = "prores";
    public static final String VIDEO_QTRLE = "qtrle";
    public static final String VIDEO_WEBP = "webp";
    public static final String VIDEO_GIF = "gif";
    public static final String VIDEO_PNG = "png";

    public static final String AUDIO_AAC = "aac";
    public static final String AUDIO_MP3 = "mp3";
    public static final String AUDIO_OPUS = "opus";
    public static final String AUDIO_VORBIS = "vorbis";
    public static final String AUDIO_FLAC = "flac";
    public static final String AUDIO_PCM_S16LE = "pcm_s16le";
    public static final String AUDIO_AC3 = "ac3";

    /**
     * Keyed by normalized container name. Each set keeps its declared codec order, which is the
     * order shown in 'Allowed:' messages.
     */
    private static final Map<String, Set<String>> CONTAINER_VIDEO = new LinkedHashMap<>();
    private static final Map<String, Set<String>> CONTAINER_AUDIO = new LinkedHashMap<>();

    static {
        put(CONTAINER_VIDEO, CONTAINER_MP4, VIDEO_H264, VIDEO_HEVC, VIDEO_AV1);
        put(CONTAINER_AUDIO, CONTAINER_MP4, AUDIO_AAC, AUDIO_MP3, AUDIO_OPUS, AUDIO_AC3);

        put(CONTAINER_VIDEO, CONTAINER_MOV, VIDEO_H264, VIDEO_HEVC, VIDEO_AV1, VIDEO_PRORES, VIDEO_QTRLE);
        put(CONTAINER_AUDIO, CONTAINER_MOV, AUDIO_AAC, AUDIO_MP3, AUDIO_AC3);

        put(CONTAINER_VIDEO, CONTAINER_MKV, VIDEO_H264, VIDEO_HEVC, VIDEO_AV1, VIDEO_VP9, VIDEO_VP8, VIDEO_PRORES);
        put(CONTAINER_AUDIO, CONTAINER_MKV, AUDIO_AAC, AUDIO_MP3, AUDIO_OPUS, AUDIO_VORBIS, AUDIO_FLAC, AUDIO_AC3);

        put(CONTAINER_VIDEO, CONTAINER_WEBM, VIDEO_VP9, VIDEO_VP8, VIDEO_AV1);
        put(CONTAINER_AUDIO, CONTAINER_WEBM, AUDIO_OPUS, AUDIO_VORBIS);

        put(CONTAINER_VIDEO, CONTAINER_AVI, VIDEO_H264, VIDEO_HEVC);
        put(CONTAINER_AUDIO, CONTAINER_AVI, AUDIO_AAC, AUDIO_MP3, AUDIO_PCM_S16LE, AUDIO_AC3);

        // Image formats get empty audio sets, so no audio codec is legal in them.
        put(CONTAINER_VIDEO, CONTAINER_GIF, VIDEO_GIF);
        put(CONTAINER_AUDIO, CONTAINER_GIF);

        put(CONTAINER_VIDEO, CONTAINER_WEBP, VIDEO_WEBP);
        put(CONTAINER_AUDIO, CONTAINER_WEBP);

        put(CONTAINER_VIDEO, CONTAINER_PNG, VIDEO_PNG);
        put(CONTAINER_AUDIO, CONTAINER_PNG);
    }

    private ContainerCodecMatrix() {
    }

    private static void put(Map<String, Set<String>> table, String container, String... names) {
        Set<String> set = new LinkedHashSet<>();
        for (String name : names) {
            set.add(normalize(name));
        }
        table.put(normalize(container), set);
    }

    /**
     * Null becomes the empty string, which validate treats as nothing selected.
     */
    private static String normalize(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Only the video table is consulted; every container is registered in both tables.
     */
    public static boolean isKnownContainer(String containerName) {
        return CONTAINER_VIDEO.containsKey(normalize(containerName));
    }

    public static boolean isImageSequence(String containerName) {
        String c = normalize(containerName);
        return c.equals(CONTAINER_GIF) || c.equals(CONTAINER_WEBP) || c.equals(CONTAINER_PNG);
    }

    /**
     * Returns a fresh mutable copy in declared order, or an immutable empty set for an unknown
     * container.
     */
    public static Set<String> legalVideoCodecs(String containerName) {
        Set<String> set = CONTAINER_VIDEO.get(normalize(containerName));
        return set == null ? Set.of() : new LinkedHashSet<>(set);
    }

    public static Set<String> legalAudioCodecs(String containerName) {
        Set<String> set = CONTAINER_AUDIO.get(normalize(containerName));
        return set == null ? Set.of() : new LinkedHashSet<>(set);
    }

    public static boolean isVideoCodecLegal(String containerName, String videoCodecName) {
        return CONTAINER_VIDEO.getOrDefault(normalize(containerName), Set.of()).contains(normalize(videoCodecName));
    }

    public static boolean isAudioCodecLegal(String containerName, String audioCodecName) {
        return CONTAINER_AUDIO.getOrDefault(normalize(containerName), Set.of()).contains(normalize(audioCodecName));
    }

    /**
     * Checks run in this order: container, video legality, video availability, then audio only
     * when an audio codec is named. The first failure is returned. Example: container 'MP4' with
     * video 'vp9' is rejected with 'Allowed: h264, hevc, av1.'. An empty audio name means no audio
     * track and passes.
     */
    public static Result validate(String containerName,
                                  String videoCodecName,
                                  String audioCodecName,
                                  Set<String> availableVideoEncoders,
                                  Set<String> availableAudioEncoders) {
        String container = normalize(containerName);
        String video = normalize(videoCodecName);
        String audio = normalize(audioCodecName);

        if (container.isEmpty()) {
            return Result.reject("No output container selected.");
        }
        // The message quotes the container name as given, not normalized.
        if (!isKnownContainer(container)) {
            return Result.reject("Unknown output container '" + containerName + "'.");
        }

        if (video.isEmpty()) {
            return Result.reject("No video codec selected.");
        }
        if (!isVideoCodecLegal(container, video)) {
            return Result.reject("Video codec '" + video + "' is not allowed in the '" + container + "' container. "
                + "Allowed: " + display(legalVideoCodecs(container)) + ".");
        }
        // Each availability entry is normalized and compared with the codec name, and a null set
        // rejects.
        if (!contains(availableVideoEncoders, video)) {
            return Result.reject("Your ffmpeg build has no encoder for video codec '" + video + "'.");
        }

        boolean wantsAudio = !audio.isEmpty();
        if (wantsAudio) {
            // Image formats are checked before legality, so the message says there is no audio
            // track instead of listing an empty allowed set.
            if (isImageSequence(container)) {
                return Result.reject("The '" + container + "' format has no audio track; remove the audio codec.");
            }
            if (!isAudioCodecLegal(container, audio)) {
                return Result.reject("Audio codec '" + audio + "' is not allowed in the '" + container + "' container. "
                    + "Allowed: " + display(legalAudioCodecs(container)) + ".");
            }
            if (!contains(availableAudioEncoders, audio)) {
                return Result.reject("Your ffmpeg build has no encoder for audio codec '" + audio + "'.");
            }
        }

        return Result.pass();
    }

    /**
     * Scans linearly so entries differing in case or spacing still match; name has already been
     * normalized by the caller.
     */
    private static boolean contains(Set<String> available, String name) {
        if (available == null) {
            return false;
        }
        for (String candidate : available) {
            if (normalize(candidate).equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String display(Set<String> names) {
        return names.isEmpty() ? "(none)" : String.join(", ", names);
    }

    /**
     * The outcome of validate; a pass carries an empty reason.
     */
    public static final class Result {
        private final boolean ok;
        private final String reason;

        private Result(boolean ok, String reason) {
            this.ok = ok;
            this.reason = reason;
        }

        static Result pass() {
            return new Result(true, "");
        }

        static Result reject(String reason) {
            return new Result(false, reason);
        }

        public boolean ok() {
            return ok;
        }

        public String reason() {
            return reason;
        }

        @Override
        public String toString() {
            return ok ? "Result[ok]" : "Result[rejected: " + reason + "]";
        }
    }
}
