/*
 * Builds the preset library's production dependencies from the running Minecraft client. The
 * repository and the local skin folder are both rooted under the public data directory derived
 * from the game directory, while the adapters, the pose outliner and the username profile factory
 * come from plain factory calls. repository() returns null when there is no client or game
 * directory, so callers must check for that; appearanceCatalog passes a possibly null skin folder
 * on to ActorAppearanceCatalog.ofLocalFolder.
 */
package com.mivefen.flashreplay.actor.preset;

import com.mivefen.flashreplay.FlashReplayDataDirectories;
import com.mivefen.flashreplay.actor.skeleton.ActorSkeleton;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Production wiring for the actor preset library.
 */
public final class ActorStudioPresetCatalog {

    private ActorStudioPresetCatalog() {}

    @Nullable
    public static ActorPresetRepository repository() {
        // A new repository is built on every call; it holds only the folder path, so separate
        // instances point at the same files.
        Path folder = presetsFolder();
        return folder == null ? null : new ActorPresetRepository(folder);
    }

    public static ActorEquipmentAdapterRegistry adapters() {
        return ActorEquipmentAdapterRegistry.defaults();
    }

    /** Appearance catalog: bundled skins plus skins from the local skin folder. */
    public static ActorAppearanceCatalog appearanceCatalog() {
        Path skinFolder = skinFolder();
        List<ActorAppearanceCatalog.AppearanceEntry> bundled = List.of();
        try {
            // Any Throwable from the bridge, including linkage errors, leaves the bundled list
            // empty.
            bundled = NpcStudioBundledSkinBridge.bundledAppearances(Minecraft.getInstance());
        } catch (Throwable ignored) {
            // bundled skins are optional; fall back to the local folder only
        }
        return ActorAppearanceCatalog.ofLocalFolder(skinFolder, bundled);
    }

    public static ActorPoseOutlinerModel poseOutliner(ActorSkeleton skeleton,
                                                      String modelId,
                                                      Map<String, String> parentOverrides) {
        return ActorPoseOutlinerModel.from(skeleton, modelId, parentOverrides);
    }

    /**
     * Offline username skin factory: derives a stable offline-mode UUID from the username and
     * builds a GameProfile locally.
     */
    public static AppearanceData.UsernameProfileFactory usernameProfiles() {
        return username -> {
            if (username == null || username.isBlank()) {
                return null;
            }
            // Uses a name-based (MD5, version 3) UUID of "OfflinePlayer:" followed by the exact
            // username, so the same name always gives the same UUID, while names that differ only
            // in case give different ones.
            UUID offlineId = UUID.nameUUIDFromBytes(
                    ("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
            // The profile holds only the id and name; a blank name returns null above, which
            // applyTo treats as leaving the skin unchanged.
            return new GameProfile(offlineId, username);
        };
    }

    @Nullable
    private static Path presetsFolder() {
        Path dataDir = dataDirectory();
        return dataDir == null ? null : FlashReplayDataDirectories.actorPresetsFolder(dataDir);
    }

    @Nullable
    private static Path skinFolder() {
        Path dataDir = dataDirectory();
        return dataDir == null ? null : FlashReplayDataDirectories.skinCatalogFolder(dataDir);
    }

    @Nullable
    private static Path dataDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client or game directory, every derived folder is null.
        if (minecraft == null || minecraft.gameDirectory == null) {
            return null;
        }
        return FlashReplayDataDirectories.publicDataDirectory(minecraft.gameDirectory.toPath());
    }
}
