/*
 * Builds an immutable list of skin entries, sorted by name, from bundled defaults and the PNG
 * files in one folder, and pairs each skin with a cape image found beside it. ofLocalFolder puts
 * the bundled entries into a map keyed by lower-cased name first, then lets scanned entries
 * overwrite them. It sorts the result and passes it to the private constructor. scanLocal picks
 * the skin files and asks matchingCape for each one's cape. findByName then searches that fixed
 * list.
 */
package com.mivefen.flashreplay.actor.preset;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Source-neutral list of appearances an Actor preset can pick a skin/cape
 * from.  The local-folder factory scans a folder of skin images.
 */
public final class ActorAppearanceCatalog {

    public record AppearanceEntry(
            String displayName,
            String skinPath,
            Optional<String> capePath
    ) {
        /**
         * Null fields become an empty string or an empty Optional, so key() and the isBlank checks
         * below never receive null.
         */
        public AppearanceEntry {
            displayName = displayName == null ? "" : displayName;
            skinPath = skinPath == null ? "" : skinPath;
            capePath = capePath == null ? Optional.empty() : capePath;
        }
    }

    private final List<AppearanceEntry> entries;

    private ActorAppearanceCatalog(List<AppearanceEntry> entries) {
        // List.copyOf yields an unmodifiable list, so list() can hand it out directly without
        // callers changing the catalog.
        this.entries = List.copyOf(entries);
    }

    public static ActorAppearanceCatalog ofLocalFolder(@Nullable Path skinFolder) {
        return ofLocalFolder(skinFolder, List.of());
    }

    /**
     * Local-folder scan + optional bundled defaults.  Bundled entries are merged
     * with the local scan.  Duplicate display names (case-insensitive) are
     * de-duped in favour of the local-folder entry.  The result is sorted by
     * display name, ignoring case.
     */
    public static ActorAppearanceCatalog ofLocalFolder(@Nullable Path skinFolder, List<AppearanceEntry> bundled) {
        // Insertion order matters: bundled entries go in before scanned ones, and the sort keeps
        // that order for names that compare equal.
        Map<String, AppearanceEntry> byName = new LinkedHashMap<>();
        if (bundled != null) {
            for (AppearanceEntry entry : bundled) {
                if (entry != null && !entry.displayName().isBlank()) {
                    // putIfAbsent makes the first bundled entry win among bundled duplicates; null
                    // entries and blank names are dropped.
                    byName.putIfAbsent(key(entry.displayName()), entry);
                }
            }
        }
        for (AppearanceEntry entry : scanLocal(skinFolder)) {
            // put overwrites, so a bundled "Steve" and a local "steve.png" share the key "steve"
            // and the local entry is kept.
            byName.put(key(entry.displayName()), entry);
        }
        List<AppearanceEntry> merged = new ArrayList<>(byName.values());
        // Both bundled and scanned entries end up in one case-insensitive alphabetical order, e.g.
        // "alex" before "Steve".
        merged.sort((a, b) -> a.displayName().compareToIgnoreCase(b.displayName()));
        return new ActorAppearanceCatalog(merged);
    }

    /**
     * Locale.ROOT keeps keys independent of the machine's default locale, which can change how
     * letters such as 'I' lower-case.
     */
    private static String key(String displayName) {
        return displayName.toLowerCase(Locale.ROOT);
    }

    public List<AppearanceEntry> list() {
        return entries;
    }

    public int size() {
        return entries.size();
    }

    public Optional<AppearanceEntry> findByName(@Nullable String displayName) {
        // Null or blank input matches nothing.
        if (displayName == null || displayName.isBlank()) return Optional.empty();
        // An exact match is tried first; only if none exists does the second pass accept a
        // case-insensitive one.
        for (AppearanceEntry entry : entries) {
            if (entry.displayName().equals(displayName)) return Optional.of(entry);
        }
        for (AppearanceEntry entry : entries) {
            if (entry.displayName().equalsIgnoreCase(displayName)) return Optional.of(entry);
        }
        return Optional.empty();
    }

    private static List<AppearanceEntry> scanLocal(@Nullable Path folder) {
        List<AppearanceEntry> out = new ArrayList<>();
        // A missing path or a non-directory gives no scanned entries, so the catalog then holds
        // only bundled ones.
        if (folder == null || !Files.isDirectory(folder)) return out;
        try (Stream<Path> files = Files.list(folder)) {
            files
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                    // Cape images belong to their skin's entry, not entries of their own.
                    .filter(p -> {
                        // Files ending in "_cape.png" or ".cape.png" (any case) are left for
                        // matchingCape.
                        String lower = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        return !lower.endsWith("_cape.png") && !lower.endsWith(".cape.png");
                    })
                    .forEach(p -> {
                        String fileName = p.getFileName().toString();
                        // Only the last four characters are cut off, so the name keeps its case:
                        // "Steve.PNG" becomes "Steve".
                        String name = fileName.substring(0, fileName.length() - ".png".length());
                        // Each skin triggers its own cape lookup, which may list the folder again.
                        Optional<String> cape = matchingCape(folder, name);
                        out.add(new AppearanceEntry(name, p.toAbsolutePath().toString(), cape));
                    });
        } catch (IOException e) {
            // A listing failure returns the entries gathered before it.
            return out;
        }
        return out;
    }

    /**
     * "_cape.png" is tried before ".cape.png"; the first suffix that yields a file decides the
     * cape.
     */
    private static Optional<String> matchingCape(Path folder, String skinName) {
        // Accept either `<name>_cape.png` or `<name>.cape.png`.
        for (String suffix : new String[]{"_cape.png", ".cape.png"}) {
            Path cape = folder.resolve(skinName + suffix);
            if (Files.isRegularFile(cape)) {
                return Optional.of(cape.toAbsolutePath().toString());
            }
            // The extension may differ in case, as the skin scan accepts any case.
            try (Stream<Path> files = Files.list(folder)) {
                // Fallback for extension case: the skin name must match exactly, and only the rest
                // is compared lower-cased, e.g. "Steve_CAPE.png" matches skin "Steve".
                Optional<String> found = files
                        .filter(Files::isRegularFile)
                        .filter(p -> {
                            String n = p.getFileName().toString();
                            return n.startsWith(skinName)
                                    && n.substring(skinName.length()).toLowerCase(Locale.ROOT).equals(suffix);
                        })
                        .map(p -> p.toAbsolutePath().toString())
                        .findFirst();
                if (found.isPresent()) return found;
            } catch (IOException e) {
                // A listing failure ends the lookup with no cape, even if the second suffix was
                // not yet tried.
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
}
