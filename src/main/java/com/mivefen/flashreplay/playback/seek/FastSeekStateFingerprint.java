/*
 * Builds a comparable summary of a keyframe payload. fromEncodedPayload decodes bytes with
 * KeyframePayloadCodec and passes them to fromPayload. fromPayload hashes each non-empty section
 * with SHA-256 into lowercase hex, decodes the source manifest into a set, and converts blob
 * fingerprint bytes to hex. The compact constructor copies every collection and rejects null map
 * keys or values and blank store keys. Accessors hand out fresh copies, so two records with the
 * same content compare equal and neither can be altered from outside.
 */
package com.mivefen.flashreplay.playback.seek;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Deterministic fingerprint of restorable keyframe bytes.
 *
 * <p>Holds SHA-256 hashes of the non-empty sections of a decoded
 * {@link KeyframePayloadV1} and the hex form of its external blob
 * fingerprints.</p>
 */
public record FastSeekStateFingerprint(
        int payloadFormatVersion,
        KeyframeSnapshotOrigin snapshotOrigin,
        EnumSet<KeyframeSnapshotSource> snapshotSources,
        Map<PayloadSection, String> payloadSectionHashes,
        Map<String, String> blobFingerprintsByStoreKey
) {
    /**
     * Each section carries a fixed report key naming the payload field it hashes.
     */
    public enum PayloadSection {
        SERVER_SNAPSHOT("payload.serverSnapshot"),
        CUSTOM_PACKETS_IN_SNAPSHOT("payload.customPacketsInSnapshot"),
        BOSS_EVENTS("payload.bossEvents"),
        TAB_LIST("payload.tabList"),
        REGISTRY_SNAPSHOT("payload.registrySnapshot"),
        SNAPSHOT_SOURCE_MANIFEST("payload.snapshotSourceManifest");

        private final String reportKey;

        PayloadSection(String reportKey) {
            this.reportKey = reportKey;
        }

        public String reportKey() {
            return reportKey;
        }
    }

    /**
     * Runs for both fromPayload and direct construction, so the same normalisation applies however
     * a fingerprint is made.
     */
    public FastSeekStateFingerprint {
        snapshotOrigin = Objects.requireNonNull(snapshotOrigin, "snapshotOrigin");
        // A null source set becomes an empty one, so equality never depends on null versus empty.
        snapshotSources = snapshotSources == null
                ? EnumSet.noneOf(KeyframeSnapshotSource.class)
                : EnumSet.copyOf(snapshotSources);
        payloadSectionHashes = copyPayloadHashes(payloadSectionHashes);
        blobFingerprintsByStoreKey = copyBlobFingerprintHex(blobFingerprintsByStoreKey);
    }

    public static FastSeekStateFingerprint fromPayload(
            KeyframePayloadV1 payload,
            Map<String, byte[]> blobFingerprintsByStoreKey
    ) {
        Objects.requireNonNull(payload, "payload");
        EnumMap<PayloadSection, String> payloadHashes = new EnumMap<>(PayloadSection.class);
        addSectionHash(payloadHashes, PayloadSection.SERVER_SNAPSHOT, payload.serverSnapshotRaw());
        addSectionHash(payloadHashes, PayloadSection.CUSTOM_PACKETS_IN_SNAPSHOT, payload.customPacketsInSnapshotRaw());
        addSectionHash(payloadHashes, PayloadSection.BOSS_EVENTS, payload.bossEventsRaw());
        addSectionHash(payloadHashes, PayloadSection.TAB_LIST, payload.tabListRaw());
        addSectionHash(payloadHashes, PayloadSection.REGISTRY_SNAPSHOT, payload.registrySnapshotRaw());
        addSectionHash(payloadHashes, PayloadSection.SNAPSHOT_SOURCE_MANIFEST, payload.snapshotSourceManifestRaw());
        // An empty manifest maps straight to an empty set without calling the decoder.
        EnumSet<KeyframeSnapshotSource> sources = payload.snapshotSourceManifestRaw().length == 0
                ? EnumSet.noneOf(KeyframeSnapshotSource.class)
                : KeyframeSnapshotSourceManifest.decode(payload.snapshotSourceManifestRaw());
        // Values built from a payload always carry format version 1.
        return new FastSeekStateFingerprint(
                1,
                payload.snapshotOrigin(),
                sources,
                payloadHashes,
                blobFingerprintBytesToHex(blobFingerprintsByStoreKey)
        );
    }

    public static FastSeekStateFingerprint fromEncodedPayload(
            byte[] encodedPayload,
            Map<String, byte[]> blobFingerprintsByStoreKey
    ) {
        return fromPayload(KeyframePayloadCodec.decode(encodedPayload), blobFingerprintsByStoreKey);
    }

    /**
     * Returns a copy because EnumSet is mutable and the record's own set must not change.
     */
    public EnumSet<KeyframeSnapshotSource> snapshotSources() {
        return EnumSet.copyOf(snapshotSources);
    }

    public Map<PayloadSection, String> payloadSectionHashes() {
        return Map.copyOf(payloadSectionHashes);
    }

    public Map<String, String> blobFingerprintsByStoreKey() {
        return Map.copyOf(blobFingerprintsByStoreKey);
    }

    private static void addSectionHash(
            EnumMap<PayloadSection, String> target,
            PayloadSection section,
            byte[] payload
    ) {
        // Empty sections are omitted, not hashed, so an empty section and a section that was never
        // set produce the same map.
        if (payload.length > 0) {
            target.put(section, sha256Hex(payload));
        }
    }

    private static Map<PayloadSection, String> copyPayloadHashes(Map<PayloadSection, String> hashes) {
        EnumMap<PayloadSection, String> copy = new EnumMap<>(PayloadSection.class);
        if (hashes != null) {
            for (Map.Entry<PayloadSection, String> entry : hashes.entrySet()) {
                copy.put(
                        Objects.requireNonNull(entry.getKey(), "payload section"),
                        Objects.requireNonNull(entry.getValue(), "payload section hash")
                );
            }
        }
        // The result is unmodifiable; null keys or values fail earlier with NullPointerException.
        return Map.copyOf(copy);
    }

    private static Map<String, String> blobFingerprintBytesToHex(Map<String, byte[]> fingerprints) {
        // Each fingerprint array is converted to hex here; the constructor then re-copies the map
        // and checks every key again.
        TreeMap<String, String> copy = new TreeMap<>();
        if (fingerprints != null) {
            for (Map.Entry<String, byte[]> entry : fingerprints.entrySet()) {
                String storeKey = requireStoreKey(entry.getKey());
                byte[] fingerprint = Objects.requireNonNull(entry.getValue(), "blob fingerprint");
                copy.put(storeKey, hex(fingerprint));
            }
        }
        return copy;
    }

    private static Map<String, String> copyBlobFingerprintHex(Map<String, String> fingerprints) {
        TreeMap<String, String> copy = new TreeMap<>();
        if (fingerprints != null) {
            for (Map.Entry<String, String> entry : fingerprints.entrySet()) {
                copy.put(
                        requireStoreKey(entry.getKey()),
                        Objects.requireNonNull(entry.getValue(), "blob fingerprint hash")
                );
            }
        }
        return Map.copyOf(copy);
    }

    /**
     * Null or whitespace-only store keys throw IllegalArgumentException.
     */
    private static String requireStoreKey(String storeKey) {
        if (storeKey == null || storeKey.isBlank()) {
            throw new IllegalArgumentException("Fast seek blob fingerprint store key must not be blank");
        }
        return storeKey;
    }

    private static String sha256Hex(byte[] payload) {
        try {
            // SHA-256 is required of every Java platform, so the IllegalStateException path is not
            // expected in practice.
            return hex(MessageDigest.getInstance("SHA-256").digest(payload));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 digest unavailable", e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // The shift is masked with 0xF to discard sign extension. For example, byte 0xAF (int
            // -81) yields nibbles 0xA and 0xF, giving lowercase "af".
            builder.append(Character.forDigit((value >>> 4) & 0xF, 16));
            builder.append(Character.forDigit(value & 0xF, 16));
        }
        return builder.toString();
    }
}
