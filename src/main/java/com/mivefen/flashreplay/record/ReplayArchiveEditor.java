/*
 * Renames a replay by rewriting its zip. Every entry is copied into a sibling part file, and
 * metadata.json is parsed, given the new name and re-serialized. The part file is then checked by
 * the health classifier, synced to disk and moved over the original, and the parent directory is
 * synced. The original is therefore replaced only by an archive that passed validation. A failure
 * at any of these steps deletes the part file and rethrows.
 */
package com.mivefen.flashreplay.record;

import com.google.gson.JsonObject;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ReplayArchiveEditor {
    /**
     * A 16 MiB cap on metadata.json, checked against the entry's declared size and against the
     * bytes actually read.
     */
    static final int MAX_METADATA_JSON_BYTES = 16 * 1024 * 1024;

    private ReplayArchiveEditor() {
    }

    public static void renameReplay(Path replayPath, String replayName) throws IOException {
        Path partFile = DurableFiles.partPath(replayPath);
        boolean wroteMetadata = false;

        // CREATE_NEW makes opening fail if the part file already exists, instead of writing over
        // it.
        try (ZipFile sourceZip = new ZipFile(replayPath.toFile());
             BufferedOutputStream output = new BufferedOutputStream(Files.newOutputStream(
                     partFile,
                     StandardOpenOption.CREATE_NEW,
                     StandardOpenOption.WRITE));
             ZipOutputStream zipOut = new ZipOutputStream(output)) {
            zipOut.setLevel(Deflater.BEST_SPEED);

            Enumeration<? extends ZipEntry> entries = sourceZip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry sourceEntry = entries.nextElement();
                // The new entry carries over only the name and modification time, so size, CRC and
                // method are recomputed by the stream at BEST_SPEED instead of being copied from
                // the source.
                ZipEntry targetEntry = new ZipEntry(sourceEntry.getName());
                targetEntry.setTime(sourceEntry.getTime());
                zipOut.putNextEntry(targetEntry);

                // Only an entry named exactly metadata.json is rewritten. Directory entries are
                // written with no data, and every other entry is streamed through unchanged.
                if ("metadata.json".equals(sourceEntry.getName())) {
                    ReplayMetadata metadata = readMetadata(sourceZip, sourceEntry);
                    metadata.name = replayName;
                    zipOut.write(FlashReplayGson.PRETTY.toJson(metadata.toJson())
                            .getBytes(StandardCharsets.UTF_8));
                    wroteMetadata = true;
                } else if (!sourceEntry.isDirectory()) {
                    try (InputStream input = sourceZip.getInputStream(sourceEntry)) {
                        input.transferTo(zipOut);
                    }
                }

                zipOut.closeEntry();
            }
        } catch (IOException | RuntimeException failure) {
            deletePartial(partFile);
            throw failure;
        }

        // Whether metadata.json exists is known only after every entry has been copied, so a
        // missing file is rejected here and the part file is removed.
        if (!wroteMetadata) {
            deletePartial(partFile);
            throw new IOException("Replay archive is missing metadata.json");
        }
        // The order matters. The finished archive is validated, its bytes are flushed to disk, it
        // replaces the original, and then the directory is synced so the move itself persists.
        try {
            validateEditedArchive(partFile);
            DurableFiles.fsyncFile(partFile);
            DurableFiles.moveReplacing(partFile, replayPath);
            DurableFiles.fsyncParent(replayPath);
        } catch (IOException | RuntimeException failure) {
            deletePartial(partFile);
            throw failure;
        }
    }

    private static ReplayMetadata readMetadata(ZipFile sourceZip, ZipEntry sourceEntry) throws IOException {
        try (InputStream input = sourceZip.getInputStream(sourceEntry)) {
            String metadataJson = readMetadataJsonCapped(input, sourceEntry);
            JsonObject metadataObject = FlashReplayGson.COMPRESSED.fromJson(metadataJson, JsonObject.class);
            ReplayMetadata metadata = ReplayMetadata.fromJson(metadataObject);
            if (metadata == null) {
                throw new IOException("Replay metadata is invalid");
            }
            return metadata;
        }
    }

    /**
     * The declared-size check rejects early when the header claims too much; an unknown size of -1
     * passes it. Reading one byte past the cap then catches an oversized stream whatever the
     * header says. Reading 16 MiB + 1 bytes means too large, while exactly 16 MiB is accepted.
     */
    static String readMetadataJsonCapped(InputStream input, ZipEntry sourceEntry) throws IOException {
        long declaredSize = sourceEntry.getSize();
        if (declaredSize > MAX_METADATA_JSON_BYTES) {
            throw new IOException("metadata.json is too large: " + declaredSize
                    + " bytes (max " + MAX_METADATA_JSON_BYTES + ")");
        }
        byte[] bytes = input.readNBytes(MAX_METADATA_JSON_BYTES + 1);
        if (bytes.length > MAX_METADATA_JSON_BYTES) {
            throw new IOException("metadata.json is too large: more than "
                    + MAX_METADATA_JSON_BYTES + " bytes");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Only DAMAGED, UNSUPPORTED and MISSING_SOURCE reject the edit; any other state the classifier
     * reports lets the edit proceed.
     */
    private static void validateEditedArchive(Path archive) throws IOException {
        ReplayHealthReport healthReport = ReplayHealthClassifier.classify(archive);
        if (healthReport.state() == ReplayHealthState.DAMAGED
                || healthReport.state() == ReplayHealthState.UNSUPPORTED
                || healthReport.state() == ReplayHealthState.MISSING_SOURCE) {
            throw new IOException("Edited replay archive failed health validation: "
                    + healthReport.state() + " " + String.join("; ", healthReport.problems()));
        }
    }

    /**
     * Errors are swallowed here, so the exception that triggered the cleanup still reaches the
     * caller.
     */
    private static void deletePartial(Path partFile) {
        try {
            Files.deleteIfExists(partFile);
        } catch (IOException ignored) {
        }
    }
}
