package com.mivefen.flashreplay.combo_options;

import com.mivefen.flashreplay.nativelib.FfmpegCliProvisioner;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazy, memoized access to the CLI-encoder catalog, keyed to the provisioner's
 * current binary. A change of the resolved binary triggers a fresh probe.
 * A failed probe degrades to empty.
 */
final class CliCodecDiscoveryAccess {
    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/cli-codec-discovery-access");

    private static @Nullable CliFfmpegCodecDiscovery cached;
    private static @Nullable Path probedBinary;
    /**
     * Volatile so availability() can read it without the lock; writes happen only in synchronized
     * methods.
     */
    private static volatile @Nullable EncoderAvailability cachedAvailability;
    private static @Nullable Path availabilityProbedBinary;

    private CliCodecDiscoveryAccess() {}

    static synchronized Optional<CliFfmpegCodecDiscovery> discovery() {
        FfmpegCliProvisioner provisioner = FfmpegCliProvisioner.get();
        if (provisioner == null || !provisioner.isReady()) {
            // Starts provisioning and returns empty at once; callers must ask again later.
            if (provisioner != null) provisioner.ensureReadyAsync();
            return Optional.empty();
        }
        Path binary = provisioner.resolvedBinary().orElse(null);
        if (binary == null) return Optional.empty();
        // The memo is reused only for the same binary path; a different path triggers a new probe.
        if (cached != null && binary.equals(probedBinary)) return Optional.of(cached);
        try {
            CliFfmpegCodecDiscovery discovery = CliFfmpegCodecDiscovery.probe(binary);
            cached = discovery;
            probedBinary = binary;
            return Optional.of(discovery);
        } catch (Exception e) {
            LOG.warn("[FR-FFMPEG-CLI] ffmpeg -encoders probe failed ({}); "
                    + "codec discovery degraded to empty", binary, e);
            return Optional.empty();
        }
    }

    /** Never null; {@link EncoderAvailability#empty()} until {@link #warmAvailability()} has run. */
    static EncoderAvailability availability() {
        EncoderAvailability cached = cachedAvailability;
        return cached != null ? cached : EncoderAvailability.empty();
    }

    /**
     * Builds the availability map, probing each advertised HARDWARE encoder
     * within a time budget. Keyed to the resolved binary; a no-op when the CLI
     * is absent or already warmed.
     */
    static synchronized void warmAvailability() {
        Optional<CliFfmpegCodecDiscovery> discovery = discovery();
        if (discovery.isEmpty()) return;
        // Set by the discovery() call just above, so it names the binary behind that catalog.
        Path binary = probedBinary;
        if (binary == null) return;
        if (cachedAvailability != null && binary.equals(availabilityProbedBinary)) return;
        cachedAvailability = buildAvailability(binary, discovery.get().videoRows());
        availabilityProbedBinary = binary;
    }

    private static EncoderAvailability buildAvailability(Path binary, List<EncoderAvailability.Row> rows) {
        // Only HARDWARE rows get a measured verdict. The wall clock is capped;
        // unprobed engines surface as UNKNOWN.
        Map<String, EncoderAvailability.Status> hardwareVerdict = new HashMap<>();
        // Probe in the codec-preference order rather than discovery's order.
        List<EncoderAvailability.Row> probeOrder = new ArrayList<>(rows);
        // List.sort is stable, so rows of the same codec keep discovery order; unknown codecs go
        // last.
        probeOrder.sort(Comparator.comparingInt(
            row -> codecPreferenceIndex(row.codecName())));
        long budgetStartNanos = System.nanoTime();
        for (EncoderAvailability.Row row : probeOrder) {
            // Each hardware encoder name is probed at most once, even if it appears in several
            // rows.
            if (!"HARDWARE".equals(row.tier())
                    || hardwareVerdict.containsKey(row.name())) {
                continue;
            }
            long elapsedMs = (System.nanoTime() - budgetStartNanos) / 1_000_000L;
            // The budget is checked before each probe, so one started just under 12,000 ms can run
            // past it; all remaining rows stay UNKNOWN.
            if (elapsedMs >= CliFfmpegCodecDiscovery.PROBE_OPEN_BUDGET_MS) break;
            hardwareVerdict.put(row.name(),
                CliFfmpegCodecDiscovery.probeEncoderStatus(binary, row.name()));
        }
        // Any name without a measured verdict, including non-hardware rows, gets UNKNOWN from this
        // lookup.
        return EncoderAvailability.from(rows, name -> hardwareVerdict.getOrDefault(
            name, EncoderAvailability.Status.UNKNOWN));
    }

    /** Index of the codec in {@link VideoCodec} declaration order;
     * unknown codec names sort last. */
    private static int codecPreferenceIndex(String codecName) {
        VideoCodec[] codecs = VideoCodec.values();
        for (int i = 0; i < codecs.length; i++) {
            if (codecs[i].codecName().equals(codecName)) return i;
        }
        // Integer.MAX_VALUE sorts last; comparingInt compares without subtraction, so this cannot
        // overflow.
        return Integer.MAX_VALUE;
    }

    /** Drop the memo so the next query probes afresh. */
    static synchronized void invalidate() {
        // Clears both memo pairs, so the next call probes again even if the binary is unchanged.
        cached = null;
        probedBinary = null;
        cachedAvailability = null;
        availabilityProbedBinary = null;
    }

    /** Test seam — alias for {@link #invalidate()}. */
    static synchronized void resetForTesting() {
        invalidate();
    }
}
