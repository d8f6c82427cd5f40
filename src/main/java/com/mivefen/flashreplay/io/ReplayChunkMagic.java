package com.mivefen.flashreplay.io;

/**
 * The 4-byte big-endian magic at the start of every replay chunk file. Chunks with the current
 * magic carry a VarInt stream format version right after it; legacy chunks go straight on to the
 * action name table and are read as stream format 1.
 */
public final class ReplayChunkMagic {
    /** "FRC2": current chunks, followed by a VarInt stream format version. */
    public static final int CURRENT = 0x46524332;
    /** "FRC1": legacy chunks without a format version. */
    public static final int LEGACY = 0x46524331;

    private ReplayChunkMagic() {
    }

    public static boolean isKnown(int magic) {
        return magic == CURRENT || magic == LEGACY;
    }

    public static boolean isCurrent(int magic) {
        return magic == CURRENT;
    }

    /**
     * Accepts versions 1 up to the version this build writes; anything else throws, since the
     * frame layout of an unknown version cannot be read.
     */
    public static void validateFormatVersion(int formatVersion) {
        if (formatVersion < 1 || formatVersion > ReplayStreamFormatPolicy.CURRENT_STREAM_FORMAT_VERSION) {
            throw new IllegalStateException("Unsupported replay stream format v" + formatVersion
                    + " (this reader supports v1 to v" + ReplayStreamFormatPolicy.CURRENT_STREAM_FORMAT_VERSION + ")");
        }
    }
}
