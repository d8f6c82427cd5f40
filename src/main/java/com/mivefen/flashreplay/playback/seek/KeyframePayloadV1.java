/*
 * Holds one keyframe's opaque byte sections plus an origin tag, normalising every input so that no
 * section is ever null. The two shorter constructors supply UNKNOWN for the origin and/or null for
 * the manifest, and the compact constructor turns those nulls into UNKNOWN and the shared empty
 * array. The public accessors return fresh clones. readRestoreSections and the package-private raw
 * accessors hand out the stored arrays themselves, so writes through them change this payload.
 */
package com.mivefen.flashreplay.playback.seek;

/**
 * Keyframe payload made of opaque byte sections plus the snapshot origin.
 * Sections are defensively copied in and out; null or empty sections become a
 * shared empty array.
 */
public record KeyframePayloadV1(KeyframeSnapshotOrigin snapshotOrigin,
                                byte[] serverSnapshot,
                                byte[] customPacketsInSnapshot,
                                byte[] bossEvents,
                                byte[] tabList,
                                byte[] registrySnapshot,
                                byte[] snapshotSourceManifest) {
    /**
     * Null and zero-length inputs all end up as this one instance. A zero-length array has no
     * elements to change, so sharing it is harmless.
     */
    private static final byte[] EMPTY = new byte[0];

    /**
     * Five-section form: the origin becomes UNKNOWN, which KeyframeRestorePayloadGuard rejects,
     * and the manifest is stored as the empty array.
     */
    public KeyframePayloadV1(byte[] serverSnapshot,
                             byte[] customPacketsInSnapshot,
                             byte[] bossEvents,
                             byte[] tabList,
                             byte[] registrySnapshot) {
        this(KeyframeSnapshotOrigin.UNKNOWN,
                serverSnapshot,
                customPacketsInSnapshot,
                bossEvents,
                tabList,
                registrySnapshot,
                null);
    }

    /**
     * Same as the canonical constructor without a manifest; snapshotSourceManifest ends up as the
     * empty array.
     */
    public KeyframePayloadV1(KeyframeSnapshotOrigin snapshotOrigin,
                             byte[] serverSnapshot,
                             byte[] customPacketsInSnapshot,
                             byte[] bossEvents,
                             byte[] tabList,
                             byte[] registrySnapshot) {
        this(snapshotOrigin,
                serverSnapshot,
                customPacketsInSnapshot,
                bossEvents,
                tabList,
                registrySnapshot,
                null);
    }

    /**
     * Compact constructor: reassigning the parameters here changes what gets stored in the fields,
     * so callers never see a null origin or section.
     */
    public KeyframePayloadV1 {
        snapshotOrigin = snapshotOrigin == null ? KeyframeSnapshotOrigin.UNKNOWN : snapshotOrigin;
        serverSnapshot = copyOrEmpty(serverSnapshot);
        customPacketsInSnapshot = copyOrEmpty(customPacketsInSnapshot);
        bossEvents = copyOrEmpty(bossEvents);
        tabList = copyOrEmpty(tabList);
        registrySnapshot = copyOrEmpty(registrySnapshot);
        snapshotSourceManifest = copyOrEmpty(snapshotSourceManifest);
    }

    public static KeyframePayloadV1 empty() {
        // Six arguments select the origin-first constructor. The null origin becomes UNKNOWN and
        // every section becomes the empty array.
        return new KeyframePayloadV1(null, null, null, null, null, null);
    }

    /**
     * Hands the restore sections to the reader without cloning; the registry
     * snapshot and source manifest are not passed.
     */
    public void readRestoreSections(RestoreSections reader) {
        // Sections arrive in the same order as the RestoreSections parameters.
        reader.accept(serverSnapshot,
                customPacketsInSnapshot,
                bossEvents,
                tabList);
    }

    public byte[] serverSnapshot() {
        // Each call allocates a full copy, so cost grows with section size.
        return serverSnapshot.clone();
    }

    public byte[] customPacketsInSnapshot() {
        return customPacketsInSnapshot.clone();
    }

    public byte[] bossEvents() {
        return bossEvents.clone();
    }

    public byte[] tabList() {
        return tabList.clone();
    }

    public byte[] registrySnapshot() {
        return registrySnapshot.clone();
    }

    public byte[] snapshotSourceManifest() {
        return snapshotSourceManifest.clone();
    }

    // Package-private raw accessors let in-package callers inspect section
    // identity without cloning.
    byte[] serverSnapshotRaw() { return serverSnapshot; }
    byte[] customPacketsInSnapshotRaw() { return customPacketsInSnapshot; }
    byte[] bossEventsRaw() { return bossEvents; }
    byte[] tabListRaw() { return tabList; }
    byte[] registrySnapshotRaw() { return registrySnapshot; }
    byte[] snapshotSourceManifestRaw() { return snapshotSourceManifest; }

    private static byte[] copyOrEmpty(byte[] value) {
        // For example, null or new byte[0] yields EMPTY, while a 3-byte array yields a new 3-byte
        // copy.
        return value == null || value.length == 0 ? EMPTY : value.clone();
    }

    /**
     * The receiver gets the stored arrays directly rather than copies.
     */
    @FunctionalInterface
    public interface RestoreSections {
        void accept(byte[] serverSnapshot,
                    byte[] customPacketsInSnapshot,
                    byte[] bossEvents,
                    byte[] tabList);
    }
}
