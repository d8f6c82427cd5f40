/*
 * Snapshots Distant Horizons cache folders into a recording, writes them into its zip, and copies
 * them back out for replay. prepareForArchive copies each live cache folder from the metadata's
 * source map to distant_horizons/<safe name> and rewrites the snapshot map; writeArchiveEntries
 * must run afterwards to zip those files. materializeForReplay copies each recorded snapshot from
 * the archive root into a per-dimension folder and records the result in the metadata. Every
 * stored relative path is checked to stay under distant_horizons before it is resolved.
 */
package com.mivefen.flashreplay.compat;

import com.mivefen.flashreplay.record.ReplayMetadata;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DistantHorizonsCacheSnapshot {
    /**
     * Top folder in both the record folder and the zip; stored paths are accepted only if equal to
     * it or beneath it.
     */
    public static final String SNAPSHOT_ROOT = "distant_horizons";
    private static final Logger LOGGER = LoggerFactory.getLogger(DistantHorizonsCacheSnapshot.class);
    private static final int HASH_CHARS = 12;
    /**
     * Caps the sanitized part, so a folder name is at most 72 + 1 + 12 = 85 characters.
     */
    private static final int MAX_SAFE_NAME_CHARS = 72;

    private DistantHorizonsCacheSnapshot() {
    }

    /**
     * For example "minecraft:overworld" yields distant_horizons/minecraft_overworld- followed by
     * 12 hex digits.
     */
    public static String snapshotRelativePath(String dimensionName) {
        return SNAPSHOT_ROOT + "/" + safeDimensionFolder(dimensionName);
    }

    public static void prepareForArchive(Path recordFolder, ReplayMetadata metadata) {
        Objects.requireNonNull(recordFolder, "recordFolder");
        Objects.requireNonNull(metadata, "metadata");

        LinkedHashMap<String, String> nextSnapshotPaths = new LinkedHashMap<>();
        // A sorted copy gives a stable order; an existing entry is kept only if its path passes
        // the safety check and still names a directory.
        for (Map.Entry<String, String> existing : new TreeMap<>(metadata.distantHorizonSnapshotPaths).entrySet()) {
            Optional<Path> existingPath = resolveArchiveRelative(recordFolder, existing.getValue());
            if (existingPath.isPresent() && Files.isDirectory(existingPath.get())) {
                nextSnapshotPaths.put(existing.getKey(), existing.getValue().replace('\\', '/'));
            }
        }

        for (Map.Entry<String, File> entry : new TreeMap<>(metadata.distantHorizonPaths).entrySet()) {
            String dimensionName = entry.getKey();
            File sourceFile = entry.getValue();
            // Null or non-directory sources are skipped, leaving any kept snapshot for that
            // dimension in place.
            if (sourceFile == null) {
                continue;
            }
            Path source = sourceFile.toPath();
            if (!Files.isDirectory(source)) {
                continue;
            }
            String relativePath = snapshotRelativePath(dimensionName);
            Optional<Path> targetPath = resolveArchiveRelative(recordFolder, relativePath);
            if (targetPath.isEmpty()) {
                continue;
            }
            Path target = targetPath.get();
            try {
                // If the source already is the target folder, deleting the target would delete the
                // source, so the folder is recorded as it stands.
                if (sameRealPath(source, target)) {
                    nextSnapshotPaths.put(dimensionName, relativePath);
                    continue;
                }
                // Clearing first keeps files that vanished from the source out of the snapshot.
                deleteRecursively(target);
                copyDirectory(source, target);
                nextSnapshotPaths.put(dimensionName, relativePath);
            } catch (IOException e) {
                LOGGER.warn("Unable to snapshot Distant Horizons cache for dimension {} from {}", dimensionName, source, e);
                // A failed copy removes the partial folder and also drops any snapshot kept for
                // this dimension in the first pass.
                deleteRecursively(target);
                nextSnapshotPaths.remove(dimensionName);
            }
        }

        metadata.distantHorizonSnapshotPaths.clear();
        metadata.distantHorizonSnapshotPaths.putAll(nextSnapshotPaths);
        // Dimensions with a snapshot lose their live source path; failed ones keep it.
        for (String dimensionName : nextSnapshotPaths.keySet()) {
            metadata.distantHorizonPaths.remove(dimensionName);
        }
    }

    /**
     * Unsafe or non-directory entries and failed copies are left out, so the returned map and the
     * metadata's materialized map may hold fewer dimensions than the snapshot map.
     */
    public static Map<String, File> materializeForReplay(Path archiveRoot, Path materializedRoot, ReplayMetadata metadata) {
        Objects.requireNonNull(archiveRoot, "archiveRoot");
        Objects.requireNonNull(materializedRoot, "materializedRoot");
        Objects.requireNonNull(metadata, "metadata");

        LinkedHashMap<String, File> materialized = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : new TreeMap<>(metadata.distantHorizonSnapshotPaths).entrySet()) {
            Optional<Path> sourcePath = resolveArchiveRelative(archiveRoot, entry.getValue());
            if (sourcePath.isEmpty() || !Files.isDirectory(sourcePath.get())) {
                continue;
            }
            // The folder name is derived again from the dimension key rather than the stored path,
            // so it stays inside materializedRoot.
            Path target = materializedRoot.resolve(safeDimensionFolder(entry.getKey()));
            try {
                deleteRecursively(target);
                copyDirectory(sourcePath.get(), target);
                materialized.put(entry.getKey(), target.toFile());
            } catch (IOException e) {
                LOGGER.warn("Unable to materialize Distant Horizons replay snapshot for dimension {} from {}",
                        entry.getKey(), entry.getValue(), e);
                deleteRecursively(target);
            }
        }
        metadata.materializedDistantHorizonPaths.clear();
        metadata.materializedDistantHorizonPaths.putAll(materialized);
        return materialized;
    }

    /**
     * Adds one entry per regular file below the snapshot root, skipping symbolic links and sorted
     * by relative path for a repeatable order; without the root it adds nothing.
     */
    public static void writeArchiveEntries(Path recordFolder, ZipOutputStream zipOut) throws IOException {
        Path snapshotRoot = recordFolder.resolve(SNAPSHOT_ROOT);
        if (!Files.isDirectory(snapshotRoot)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(snapshotRoot)) {
            for (Path path : stream
                    .filter(path1 -> Files.isRegularFile(path1, LinkOption.NOFOLLOW_LINKS))
                    .sorted(Comparator.comparing(p -> snapshotRoot.relativize(p).toString()))
                    .toList()) {
                String entryName = SNAPSHOT_ROOT + "/" + toArchiveName(snapshotRoot.relativize(path));
                ZipEntry zipEntry = new ZipEntry(entryName);
                zipOut.putNextEntry(zipEntry);
                Files.copy(path, zipOut);
                zipOut.closeEntry();
            }
        }
    }

    /**
     * Lowercases the name, maps each disallowed character to '_', collapses runs, trims leading
     * and trailing '.', '_' and '-', then appends a hash of the unmodified name, so "A:B" and
     * "a/b" sanitize alike but get different suffixes.
     */
    static String safeDimensionFolder(String dimensionName) {
        String source = dimensionName == null || dimensionName.isBlank() ? "unknown" : dimensionName;
        StringBuilder safe = new StringBuilder();
        boolean previousUnderscore = false;
        for (int i = 0; i < source.length(); i++) {
            char c = Character.toLowerCase(source.charAt(i));
            boolean allowed = (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '.'
                    || c == '_'
                    || c == '-';
            // A literal '_' also counts toward a run, so "a::b" and "a_:b" both become "a_b".
            char next = allowed ? c : '_';
            if (next == '_') {
                if (!previousUnderscore) {
                    safe.append(next);
                }
                previousUnderscore = true;
            } else {
                safe.append(next);
                previousUnderscore = false;
            }
        }
        String base = safe.toString();
        while (base.startsWith(".") || base.startsWith("_") || base.startsWith("-")) {
            base = base.substring(1);
        }
        while (base.endsWith(".") || base.endsWith("_") || base.endsWith("-")) {
            base = base.substring(0, base.length() - 1);
        }
        // A name made only of trimmed characters, such as "::", falls back to "dimension".
        if (base.isBlank() || ".".equals(base) || "..".equals(base)) {
            base = "dimension";
        }
        // Truncation comes after trimming, so the kept part may end in '.', '_' or '-'.
        if (base.length() > MAX_SAFE_NAME_CHARS) {
            base = base.substring(0, MAX_SAFE_NAME_CHARS);
        }
        return base + "-" + shortHash(source);
    }

    /**
     * Resolves one segment at a time so paths stored with either slash work on any platform;
     * rejected paths give empty.
     */
    private static Optional<Path> resolveArchiveRelative(Path root, String relativePath) {
        if (!isSafeArchiveRelativePath(relativePath)) {
            return Optional.empty();
        }
        Path resolved = root;
        for (String segment : relativePath.replace('\\', '/').split("/")) {
            resolved = resolved.resolve(segment);
        }
        return Optional.of(resolved.normalize());
    }

    private static boolean isSafeArchiveRelativePath(String relativePath) {
        if (relativePath == null || relativePath.isBlank() || relativePath.indexOf(0) >= 0) {
            return false;
        }
        String normalized = relativePath.replace('\\', '/');
        // Leading slashes, doubled slashes and '.' or '..' segments are refused, so
        // "distant_horizons/../x" fails.
        if (normalized.startsWith("/") || normalized.contains("//")) {
            return false;
        }
        for (String segment : normalized.split("/")) {
            if (segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
                return false;
            }
        }
        return normalized.equals(SNAPSHOT_ROOT) || normalized.startsWith(SNAPSHOT_ROOT + "/");
    }

    /**
     * Only regular files are copied, overwriting existing ones; linked directories are skipped
     * with their subtree.
     */
    private static void copyDirectory(Path source, Path target) throws IOException {
        Files.createDirectories(target);
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                if (attrs.isSymbolicLink()) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // Paths are rebuilt from string segments because source and target may belong to
                // different file-system providers, and resolving a Path from another provider
                // throws.
                Files.createDirectories(resolveRelativeAcrossFileSystems(target, source.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                if (!attrs.isRegularFile() || attrs.isSymbolicLink()) {
                    return FileVisitResult.CONTINUE;
                }
                Path destination = resolveRelativeAcrossFileSystems(target, source.relativize(file));
                Files.createDirectories(destination.getParent());
                Files.copy(file, destination, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * A missing path or a failed real-path lookup returns false, so the caller falls through to
     * delete and copy.
     */
    private static boolean sameRealPath(Path first, Path second) {
        try {
            return Files.exists(first)
                    && Files.exists(second)
                    && first.toRealPath().equals(second.toRealPath());
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Reverse order deletes children before their parent; an IOException is only logged and can
     * leave part of the tree behind.
     */
    private static void deleteRecursively(Path path) {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(path)) {
            for (Path entry : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(entry);
            }
        } catch (IOException e) {
            LOGGER.warn("Unable to delete Distant Horizons cache snapshot path {}", path, e);
        }
    }

    private static String toArchiveName(Path relativePath) {
        return relativePath.toString().replace('\\', '/');
    }

    private static Path resolveRelativeAcrossFileSystems(Path root, Path relativePath) {
        Path resolved = root;
        for (Path segment : relativePath) {
            resolved = resolved.resolve(segment.toString());
        }
        return resolved;
    }

    /**
     * Writes two lowercase hex digits per digest byte of the UTF-8 input, stopping after six bytes
     * to give 12 digits.
     */
    private static String shortHash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(HASH_CHARS);
            for (byte b : bytes) {
                if (hex.length() >= HASH_CHARS) {
                    break;
                }
                hex.append(Character.forDigit((b >>> 4) & 0x0F, 16));
                hex.append(Character.forDigit(b & 0x0F, 16));
            }
            return hex.substring(0, HASH_CHARS);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }
}
