package com.mivefen.flashreplay.actor.performance;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Global animation library — {@code .franim} files in the shared data
 * directory. A {@code .franim} contains a clip's JSON.
 *
 * <p>Writes are atomic; filenames are slugified display names with collision
 * suffixes. Malformed files are skipped when listing, and deletion only
 * accepts plain names without path separators.
 */
public final class GlobalAnimationLibrary {
    public static final String EXTENSION = ".franim";

    private GlobalAnimationLibrary() {
    }

    public static Path directory() {
        return FlashReplay.getDataDirectory().resolve("animations");
    }

    /** Saves a clip, returning the filename. Only overwrites a file holding the same clip id. */
    public static String save(ActorPerformanceClip clip) throws IOException {
        Files.createDirectories(directory());
        String base = slugify(clip.name());
        String fileName = base + EXTENSION;
        // Suffixes start at 2, so a second "My Clip" is saved as my-clip-2.franim.
        int n = 2;
        // A file holding the same clip id is overwritten, so re-saving keeps its filename. A file
        // with a different or unreadable id moves the search to the next suffix.
        while (Files.exists(directory().resolve(fileName))
                && !sameClipId(directory().resolve(fileName), clip.id())) {
            fileName = base + "-" + n + EXTENSION;
            n++;
        }
        DurableFiles.writeTextAtomically(directory().resolve(fileName), clip.toJson().toString());
        return fileName;
    }

    private static boolean sameClipId(Path path, String clipId) {
        // An empty id never matches, so an id-less clip never overwrites an existing file.
        if (clipId == null || clipId.isEmpty()) {
            return false;
        }
        try {
            // Any failure counts as "different clip": unreadable file, a non-object root, or an id
            // that Gson cannot read as a string.
            JsonObject json = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            return json.has("id") && clipId.equals(json.get("id").getAsString());
        } catch (Exception ignored) {
            return false;
        }
    }

    public record Entry(String fileName, ActorPerformanceClip clip) {
    }

    /** Valid {@code .franim} files only, sorted by filename; malformed skipped. */
    public static List<Entry> list() {
        List<Entry> out = new ArrayList<>();
        Path dir = directory();
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            // Paths share one directory, so sorting by path orders by filename.
            stream.filter(p -> p.getFileName().toString().endsWith(EXTENSION))
                    .sorted()
                    .forEach(p -> {
                        // Each file is caught on its own so that one bad file does not hide the
                        // rest.
                        try {
                            JsonObject json = JsonParser.parseString(
                                    Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
                            out.add(new Entry(p.getFileName().toString(), ActorPerformanceClip.fromJson(json)));
                        } catch (Exception e) {
                            FlashReplay.LOGGER.warn("[Flash Replay] Skipping malformed animation {}: {}",
                                    p.getFileName(), e.toString());
                        }
                    });
        } catch (IOException e) {
            FlashReplay.LOGGER.warn("[Flash Replay] Could not list animation library", e);
        }
        return out;
    }

    /** Deletes a library file. Returns success. */
    public static boolean delete(String fileName) {
        if (fileName.contains("/") || fileName.contains("\\")) {
            return false; // no path traversal
        }
        try {
            return Files.deleteIfExists(directory().resolve(fileName));
        } catch (IOException e) {
            FlashReplay.LOGGER.warn("[Flash Replay] Could not delete animation {}", fileName, e);
            return false;
        }
    }

    public static String slugify(String name) {
        // Locale.ROOT avoids locale-specific case mapping. Every run of other characters,
        // including non-ASCII letters, becomes one dash, so "My Clip #1!" becomes "my-clip-1-".
        String slug = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        // Stripping the edge dashes turns "my-clip-1-" into "my-clip-1".
        slug = slug.replaceAll("(^-+|-+$)", "");
        // A name with no ASCII letters or digits still gets a usable filename.
        return slug.isEmpty() ? "animation" : slug;
    }
}
