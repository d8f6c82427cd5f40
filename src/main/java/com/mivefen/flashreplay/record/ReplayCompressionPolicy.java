/*
 * Gates ZSTD chunk compression on the metadata format version, with a boolean check and a throwing
 * variant built on it.
 */
package com.mivefen.flashreplay.record;

/**
 * Decides whether a replay metadata format version allows ZSTD chunk compression. Chunks currently use
 * zip-deflate.
 */
public final class ReplayCompressionPolicy {
    public static final String CURRENT_CHUNK_COMPRESSION = "zip-deflate";
    public static final int MIN_ZSTD_CHUNK_FORMAT_VERSION = 2;

    private ReplayCompressionPolicy() {
    }

    public static boolean supportsZstdChunks(int metadataFormatVersion) {
        // Versions 0 and 1 return false; 2 and above return true.
        return metadataFormatVersion >= MIN_ZSTD_CHUNK_FORMAT_VERSION;
    }

    /**
     * Throws IllegalStateException for callers that must stop rather than branch when the version
     * is below 2.
     */
    public static void requireZstdChunkSupport(int metadataFormatVersion) {
        if (!supportsZstdChunks(metadataFormatVersion)) {
            throw new IllegalStateException("ZSTD chunk compression requires replay metadata format v2 or " +
                    "newer; current v" + metadataFormatVersion + " uses zip-deflate");
        }
    }
}
