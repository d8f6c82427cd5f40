package com.mivefen.flashreplay.actor;

import com.mivefen.flashreplay.actor.preset.ActorAppearanceCatalog;

import java.nio.file.Path;
import java.util.List;

/**
 * The skins in the local skin folder, by name. This is the appearance catalog's local-folder
 * listing.
 */
public final class SkinCatalog {
    private SkinCatalog() {
    }

    public record Entry(String name, String path) {
    }

    public static List<Entry> list(Path folder) {
        return ActorAppearanceCatalog.ofLocalFolder(folder).list().stream()
                .map(entry -> new Entry(entry.displayName(), entry.skinPath()))
                .toList();
    }
}
