/*
 * Runs ffmpeg with -encoders and parses each encoder row into per-codec lists of video and audio
 * encoders, each tagged HARDWARE, SOFTWARE or DEFER. probe runs the process and hands its text to
 * parse, and parse also accepts captured output directly. After parsing, each codec's list is
 * ordered software, then hardware, then deferred. probeEncoderStatus is separate: it test-encodes
 * one frame to tell whether a single encoder opens on this machine.
 */
package com.mivefen.flashreplay.combo_options;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CliFfmpegCodecDiscovery {
    static final String TIER_HARDWARE = "HARDWARE";
    static final String TIER_SOFTWARE = "SOFTWARE";
    static final String TIER_DEFER = "DEFER";

    /**
     * An encoder whose lower-cased name contains any of these substrings is HARDWARE, whatever its
     * experimental flag; for example h264_nvenc matches and libx264 does not.
     */
    private static final List<String> HARDWARE_MARKERS = List.of(
        "_nvenc",
        "_qsv",
        "_amf",
        "_videotoolbox",
        "_vaapi",
        "_v4l2m2m",
        "_mf",
        "_mediacodec",
        "_omx",
        "_cuvid"
    );

    // Encoders that need an explicit hwupload filter chain; they are left out entirely.
    private static final List<String> HWUPLOAD_ONLY_MARKERS = List.of(
        "_vaapi",
        "_vulkan",
        "_v4l2m2m"
    );

    /**
     * PROBE_TIMEOUT_MS bounds the wait for -encoders after its output has been read,
     * PROBE_OUTPUT_CAP caps that read at 1 MiB, and PROBE_OPEN_TIMEOUT_MS bounds each
     * single-encoder test.
     */
    private static final long PROBE_TIMEOUT_MS = 15_000L;
    private static final int PROBE_OUTPUT_CAP = 1024 * 1024;
    static final long PROBE_OPEN_TIMEOUT_MS = 4_000L;
    static final long PROBE_OPEN_BUDGET_MS = 12_000L;

    /**
     * Matches one listing row: a leading space, the type letter V, A or S, five flag columns
     * holding a letter or a dot, a space, the name, then the description. Group 4 is the X column,
     * read as experimental.
     */
    private static final Pattern ENCODER_LINE =
        Pattern.compile("^ ([VAS])([F.])([S.])([X.])([B.])([D.]) (\\S+)\\s*(.*)$");
    /**
     * Takes the codec from a '(codec h264)' fragment in the description.
     */
    private static final Pattern CODEC_SUFFIX = Pattern.compile("\\(codec ([^)]+)\\)");

    /**
     * Keyed by codec in order of first appearance in the listing.
     */
    private final Map<String, List<Encoder>> videoByCodec;
    private final Map<String, List<Encoder>> audioByCodec;

    public record Encoder(String name, String tier) {
    }

    private CliFfmpegCodecDiscovery(Map<String, List<Encoder>> videoByCodec, Map<String, List<Encoder>> audioByCodec) {
        this.videoByCodec = videoByCodec;
        this.audioByCodec = audioByCodec;
    }

    public static CliFfmpegCodecDiscovery probe(Path ffmpeg) throws IOException {
        return parse(runEncoders(ffmpeg));
    }

    /**
     * Encodes one 64x64 black frame from the lavfi colour source into the null muxer, so success
     * means the encoder opened and produced a frame without writing a file.
     */
    static List<String> buildProbeCommand(Path ffmpeg, String encoderName) {
        return List.of(ffmpeg.toString(), "-hide_banner", "-v", "error",
            "-f", "lavfi", "-i", "color=c=black:s=64x64:d=1",
            "-frames:v", "1", "-c:v", encoderName, "-f", "null", "-");
    }

    /**
     * Both streams are discarded so the child cannot stall on a full pipe. Exit 0 gives WORKING
     * and any other exit gives BROKEN. A start failure, an interrupt, or running past
     * PROBE_OPEN_TIMEOUT_MS gives UNKNOWN instead.
     */
    static EncoderAvailability.Status probeEncoderStatus(Path ffmpeg, String encoderName) {
        Process process = null;
        try {
            process = new ProcessBuilder(buildProbeCommand(ffmpeg, encoderName))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            if (!process.waitFor(PROBE_OPEN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                return EncoderAvailability.Status.UNKNOWN;
            }
            return process.exitValue() == 0 ? EncoderAvailability.Status.WORKING : EncoderAvailability.Status.BROKEN;
        } catch (IOException ignored) {
            return EncoderAvailability.Status.UNKNOWN;
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
            return EncoderAvailability.Status.UNKNOWN;
        } finally {
            // Kills a process left running after a timeout or interrupt.
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * Null input yields an instance with no codecs rather than an error.
     */
    public static CliFfmpegCodecDiscovery parse(String encodersOutput) {
        Map<String, List<Encoder>> video = new LinkedHashMap<>();
        Map<String, List<Encoder>> audio = new LinkedHashMap<>();

        if (encodersOutput == null) {
            return new CliFfmpegCodecDiscovery(video, audio);
        }

        // The -1 limit keeps trailing empty pieces. The carriage return is stripped so that CRLF
        // output still satisfies the pattern's end anchor.
        for (String raw : encodersOutput.split("\n", -1)) {
            String line = raw.endsWith("\r") ? raw.substring(0, raw.length() - 1) : raw;
            Matcher m = ENCODER_LINE.matcher(line);
            if (!m.matches()) {
                continue;
            }

            String type = m.group(1);
            boolean experimental = "X".equals(m.group(4));
            String name = m.group(7);
            String desc = m.group(8);

            // Skips legend rows whose name column is '=' and drops hwupload-only encoders before
            // they are tiered.
            if ("=".equals(name) || isHwUploadOnly(name)) {
                continue;
            }

            // Example: libx264 with a description ending '(codec h264)' is filed under h264.
            // Without that fragment, an encoder is filed under its own name.
            String codec = codecOf(name, desc);
            String tier = tierOf(name, experimental);

            // Subtitle rows (S) map to null and are skipped.
            Map<String, List<Encoder>> target = switch (type) {
                case "V" -> video;
                case "A" -> audio;
                default -> null;
            };
            if (target == null) {
                continue;
            }
            target.computeIfAbsent(codec, k -> new ArrayList<>()).add(new Encoder(name, tier));
        }

        // List.sort is stable, so encoders of equal tier keep ffmpeg's listing order.
        sortByTier(video);
        sortByTier(audio);
        return new CliFfmpegCodecDiscovery(video, audio);
    }

    /**
     * Returns the list held by this instance, not a copy, so callers should treat it as read-only.
     * An unknown codec gives an empty immutable list.
     */
    public List<Encoder> videoEncoders(String codecName) {
        return videoByCodec.getOrDefault(codecName, List.of());
    }

    public List<Encoder> audioEncoders(String codecName) {
        return audioByCodec.getOrDefault(codecName, List.of());
    }

    /**
     * One row per encoder, going codec by codec in discovery order and in tier order within each
     * codec.
     */
    public List<EncoderAvailability.Row> videoRows() {
        List<EncoderAvailability.Row> rows = new ArrayList<>();
        videoByCodec.forEach((codec, encoders) -> {
            for (Encoder e : encoders) {
                rows.add(new EncoderAvailability.Row(e.name(), codec, e.tier()));
            }
        });
        return rows;
    }

    public String[] videoEncoderNames(String codecName) {
        return namesOf(videoEncoders(codecName));
    }

    public String[] videoEncoderTiers(String codecName) {
        return tiersOf(videoEncoders(codecName));
    }

    public String[] audioEncoderNames(String codecName) {
        return namesOf(audioEncoders(codecName));
    }

    /**
     * Set.copyOf gives an unmodifiable set that does not keep the map's insertion order.
     */
    public Set<String> videoCodecNames() {
        return Set.copyOf(videoByCodec.keySet());
    }

    public Set<String> audioCodecNames() {
        return Set.copyOf(audioByCodec.keySet());
    }

    private static String codecOf(String encoderName, String desc) {
        if (desc != null) {
            Matcher m = CODEC_SUFFIX.matcher(desc);
            if (m.find()) {
                return m.group(1).trim();
            }
        }
        return encoderName;
    }

    /**
     * Markers are checked before the experimental flag, so an experimental hardware encoder stays
     * HARDWARE. Only non-hardware experimental encoders become DEFER.
     */
    private static String tierOf(String encoderName, boolean experimental) {
        String lower = encoderName.toLowerCase(Locale.ROOT);
        for (String marker : HARDWARE_MARKERS) {
            if (lower.contains(marker)) {
                return TIER_HARDWARE;
            }
        }
        return experimental ? TIER_DEFER : TIER_SOFTWARE;
    }

    private static boolean isHwUploadOnly(String encoderName) {
        String lower = encoderName.toLowerCase(Locale.ROOT);
        for (String marker : HWUPLOAD_ONLY_MARKERS) {
            if (lower.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * SOFTWARE sorts first and HARDWARE second; DEFER or any other value sorts last.
     */
    private static int tierRank(String tier) {
        if (TIER_SOFTWARE.equals(tier)) {
            return 0;
        }
        if (TIER_HARDWARE.equals(tier)) {
            return 1;
        }
        return 2;
    }

    private static void sortByTier(Map<String, List<Encoder>> byCodec) {
        for (List<Encoder> encoders : byCodec.values()) {
            encoders.sort((a, b) -> Integer.compare(tierRank(a.tier()), tierRank(b.tier())));
        }
    }

    private static String[] namesOf(List<Encoder> encoders) {
        String[] out = new String[encoders.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = encoders.get(i).name();
        }
        return out;
    }

    private static String[] tiersOf(List<Encoder> encoders) {
        String[] out = new String[encoders.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = encoders.get(i).tier();
        }
        return out;
    }

    /**
     * stderr is merged into stdout and read up to the cap before waiting, so one read drains both
     * streams. A timeout or a non-zero exit throws IOException. An interrupt is rethrown as
     * IOException with the interrupt flag restored.
     */
    private static String runEncoders(Path ffmpeg) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(
            ffmpeg.toString(), "-hide_banner", "-encoders"
        ).redirectErrorStream(true);

        Process process = null;
        try {
            process = pb.start();
            String out;
            try (InputStream in = process.getInputStream()) {
                out = new String(in.readNBytes(PROBE_OUTPUT_CAP), StandardCharsets.UTF_8);
            }
            if (!process.waitFor(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new IOException("ffmpeg -encoders timed out");
            }
            if (process.exitValue() != 0) {
                throw new IOException("ffmpeg -encoders exited " + process.exitValue());
            }
            return out;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted running ffmpeg -encoders", e);
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

}
