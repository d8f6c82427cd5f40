/*
 * Hashes and sizes a replay chunk in one pass. The byte-array and path entry points both feed a
 * private stream analyzer, which wraps the input in a SHA-256 digesting stream, reads the header
 * through it, then drains the rest while counting bytes. The header's declared snapshot size is
 * then checked against the bytes that follow the header.
 */
package com.mivefen.flashreplay.record;

import com.mivefen.flashreplay.io.ReplayReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Computes the payload manifest of a replay chunk: its size, SHA-256 (lower-case hex) and the
 * size of the snapshot its header declares. A chunk whose header cannot be read, or whose snapshot
 * runs past its end, throws.
 */
public final class ReplayChunkAnalyzer {
    private ReplayChunkAnalyzer() {
    }

    /**
     * hasSnapshot is true only when snapshotByteSize is above zero.
     */
    public record PayloadInfo(long byteSize, String sha256, boolean hasSnapshot, int snapshotByteSize) {
    }

    public static PayloadInfo analyze(byte[] chunkBytes) {
        try {
            return analyze(new ByteArrayInputStream(chunkBytes));
        } catch (IOException e) {
            // Reading from a byte array cannot fail on I/O, so an IOException here comes from
            // header parsing or the snapshot check. It is rethrown unchecked.
            throw new UncheckedIOException("Invalid replay chunk: " + e.getMessage(), e);
        }
    }

    public static PayloadInfo analyze(Path chunkFile) throws IOException {
        try (InputStream input = Files.newInputStream(chunkFile)) {
            return analyze(input);
        }
    }

    public static String sha256Utf8(String text) {
        return HexFormat.of().formatHex(sha256().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static PayloadInfo analyze(InputStream input) throws IOException {
        MessageDigest digest = sha256();
        DigestInputStream digesting = new DigestInputStream(input, digest);
        ReplayReader.Header header = ReplayReader.readHeader(digesting);
        // The count starts at the header's own length, because readHeader has already consumed
        // those bytes through the digest.
        long size = header.headerBytes();
        byte[] scratch = new byte[8192];
        int read;
        while ((read = digesting.read(scratch)) > 0) {
            size += read;
        }
        // For example, with a 16-byte header in a 116-byte chunk, a snapshot of up to 100 bytes
        // passes and 101 throws.
        if (header.snapshotSize() > size - header.headerBytes()) {
            throw new IOException("Replay snapshot size " + header.snapshotSize() + " runs past the chunk end");
        }
        return new PayloadInfo(size, HexFormat.of().formatHex(digest.digest()),
                header.snapshotSize() > 0, header.snapshotSize());
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
