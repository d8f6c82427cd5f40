package com.mivefen.flashreplay.combo_options;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable, pure-data availability snapshot for every discovered video encoder.
 * Each encoder is {@link Status#WORKING}, {@link Status#BROKEN}, or
 * {@link Status#UNKNOWN}; broken entries carry a translation <em>key</em> (never rendered text) so
 * this type stays headless-unit-testable.
 *
 * <p>An encoder whose probe gave no answer is {@link Status#UNKNOWN} and still counts as working;
 * only a probed failure becomes {@link Status#BROKEN}. Non-hardware encoders are
 * {@link Status#WORKING} without a probe.
 */
public final class EncoderAvailability {
    private static final String REASON_KEY_PREFIX = "flashreplay.encoder.reason.";

    /**
     * Health of one encoder as known (or not known) to the snapshot. {@code UNKNOWN} is treated
     * like {@code WORKING} by {@link #isWorking(String)}.
     */
    public enum Status {
        WORKING,
        BROKEN,
        UNKNOWN
    }

    /**
     * One discovered encoder's snapshot row.
     *
     * @param name the FFmpeg encoder identifier ({@code h264_nvenc}, {@code aac}, ...)
     * @param codecName the owning codec ({@code h264}, {@code hevc}, ...)
     * @param tier the encoder's tier name
     * @param status the encoder's {@link Status}
     * @param reasonKey the untranslated translation key explaining a {@code BROKEN} encoder;
     * {@code null} for {@code WORKING}/{@code UNKNOWN}
     */
    public record Entry(String name, String codecName, String tier, Status status, @Nullable String reasonKey) {
        @Nullable
        public String reasonKey() {
            return this.reasonKey;
        }
    }

    /**
     * The discovered ordering of one encoder (name, codec, tier) — the input to
     * {@link #from(List, Function)}, which adds the probed status.
     */
    public record Row(String name, String codecName, String tier) {
    }

    private final List<Entry> entries;
    private final Map<String, Entry> byName;

    private EncoderAvailability(List<Entry> entries) {
        // Copying keeps the snapshot independent of later changes to the caller's list;
        // List.copyOf also rejects null elements.
        this.entries = List.copyOf(entries);
        Map<String, Entry> index = new LinkedHashMap<>();
        for (Entry e : this.entries) {
            // With duplicate names the first (most preferred) row wins for lookups, while
            // entries() still lists every row.
            index.putIfAbsent(e.name(), e);
        }
        this.byName = index;
    }

    /** All entries in discovery (preference) order, broken or not. */
    public List<Entry> entries() {
        return this.entries;
    }

    /** Status of the encoder by name, or {@link Status#UNKNOWN} when it was never discovered. */
    public Status statusOf(String encoderName) {
        Entry e = this.byName.get(encoderName);
        // A name that was never discovered reads as UNKNOWN, so isWorking returns true for it.
        return e == null ? Status.UNKNOWN : e.status();
    }

    /** True unless the encoder is {@link Status#BROKEN}. Unknown encoders count as working. */
    public boolean isWorking(String encoderName) {
        return this.statusOf(encoderName) != Status.BROKEN;
    }

    /** The untranslated reason key for a broken encoder, or {@code null} for any other status. */
    @Nullable
    public String reasonKey(String encoderName) {
        Entry e = this.byName.get(encoderName);
        return e == null ? null : e.reasonKey();
    }

    /**
     * The first encoder for {@code codecName} that is not {@link Status#BROKEN}, in discovery
     * (preference) order. {@code null} when there is no such encoder.
     */
    @Nullable
    public String firstWorkingEncoder(String codecName) {
        for (Entry e : this.entries) {
            // UNKNOWN entries qualify here; only a probed BROKEN entry is skipped.
            if (e.codecName().equals(codecName) && e.status() != Status.BROKEN) {
                return e.name();
            }
        }
        return null;
    }

    /** The non-broken encoders for {@code codecName}, in discovery order. */
    public List<String> workingEncoders(String codecName) {
        List<String> out = new ArrayList<>();
        for (Entry e : this.entries) {
            if (e.codecName().equals(codecName) && e.status() != Status.BROKEN) {
                out.add(e.name());
            }
        }
        return out;
    }

    /**
     * Builds a snapshot from the discovered {@link Row rows} plus a per-encoder probe result.
     * {@code HARDWARE} tier rows take their status from {@code hardwareStatus} (a {@code null}
     * result becomes {@code UNKNOWN}, a {@code BROKEN} one gets a reason key from
     * {@link #reasonKeyFor(String)}); every other row is {@link Status#WORKING} with no probe.
     *
     * @param rows the discovered encoders in preference order
     * @param hardwareStatus returns {@code WORKING}/{@code BROKEN}/{@code UNKNOWN} for a hardware
     *        encoder name
     */
    public static EncoderAvailability from(List<Row> rows,
                                           java.util.function.Function<String, Status> hardwareStatus) {
        List<Entry> out = new ArrayList<>(rows.size());
        for (Row r : rows) {
            String reasonKey = null;
            Status status;
            // Exact, case-sensitive match: only the "HARDWARE" tier consults the probe, and every
            // other tier is WORKING.
            if ("HARDWARE".equals(r.tier())) {
                Status probed = hardwareStatus.apply(r.name());
                // A null probe answer becomes UNKNOWN, so no Entry ever carries a null status.
                status = probed == null ? Status.UNKNOWN : probed;
                if (status == Status.BROKEN) {
                    // Only BROKEN gets a reason key; WORKING and UNKNOWN keep null.
                    reasonKey = reasonKeyFor(r.name());
                }
            } else {
                status = Status.WORKING;
            }
            out.add(new Entry(r.name(), r.codecName(), r.tier(), status, reasonKey));
        }
        return new EncoderAvailability(out);
    }

    /** An empty snapshot (nothing discovered/probed) — every status is {@link Status#UNKNOWN}. */
    public static EncoderAvailability empty() {
        return new EncoderAvailability(List.of());
    }

    /**
     * The per-vendor reason translation key for a broken hardware encoder name (AMF first,
     * then NVENC/CUVID, then QSV, then a generic runtime-missing fallback).
     */
    static String reasonKeyFor(String encoderName) {
        // Locale.ROOT keeps the lowercasing independent of the default locale, e.g. "H264_AMF"
        // becomes "h264_amf" even under a Turkish locale.
        String n = encoderName.toLowerCase(Locale.ROOT);
        // First match wins, so test order matters: "hevc_nvenc" gives
        // "flashreplay.encoder.reason.nvenc_driver_missing", and an unmatched name falls through
        // to hw_runtime_missing.
        if (n.contains("_amf")) {
            return REASON_KEY_PREFIX + "amf_runtime_missing";
        }
        if (n.contains("_nvenc") || n.contains("_cuvid")) {
            return REASON_KEY_PREFIX + "nvenc_driver_missing";
        }
        if (n.contains("_qsv")) {
            return REASON_KEY_PREFIX + "qsv_missing";
        }
        return REASON_KEY_PREFIX + "hw_runtime_missing";
    }
}
