/*
 * Reads icon file bytes under a 1,048,576-byte cap. read rejects a file whose reported size
 * exceeds the cap. readCapped then enforces the cap on the bytes actually read, so a file that
 * grows after the size check still fails.
 */
package com.mivefen.flashreplay.screen.select_replay;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

final class ReplayIconBytes {
    static final int MAX_ICON_BYTES = 1024 * 1024;

    private ReplayIconBytes() {
    }

    static byte[] read(Path iconPath) throws IOException {
        long size = Files.size(iconPath);
        if (size > MAX_ICON_BYTES) {
            throw new IconTooLargeException(iconPath, size);
        }

        try (InputStream inputStream = Files.newInputStream(iconPath)) {
            return readCapped(inputStream, iconPath);
        }
    }

    static byte[] readCapped(InputStream inputStream, Path iconPath) throws IOException {
        // One byte past the limit is enough to detect an oversized stream.
        byte[] bytes = inputStream.readNBytes(MAX_ICON_BYTES + 1);
        if (bytes.length > MAX_ICON_BYTES) {
            // The reported size here is the count read, 1,048,577, not the file's full size.
            throw new IconTooLargeException(iconPath, bytes.length);
        }
        return bytes;
    }

    static final class IconTooLargeException extends IOException {
        IconTooLargeException(Path iconPath, long size) {
            super("Replay icon is too large: " + iconPath + " (" + size + " bytes)");
        }
    }
}
