/*
 * Fills a ReplayMetadata with version numbers, a writer manifest, an environment manifest of
 * loaded mods and selected resource packs, optional Bobby and Distant Horizons data, registry
 * namespaces and a world name. The Bobby lookup and the manifest lists sit in catch-all blocks, so
 * a failure there leaves that entry absent instead of aborting. The world name comes from the
 * joined server entry or the integrated server's level, with an active server companion session as
 * the fallback.
 */
package com.mivefen.flashreplay.record;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.RegistryMetaHelper;
import com.mivefen.flashreplay.compat.DistantHorizonsSupport;
import com.mivefen.flashreplay.mixin.compat.bobby.FakeChunkManagerAccessor;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.server.IntegratedServer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

final class RecorderMetadataInitializer {
    private RecorderMetadataInitializer() {
    }

    /**
     * Fills version fields, writer and environment manifests, optional compat data and the world
     * name (the client's, else the server companion session's).
     */
    static void populate(ReplayMetadata metadata) {
        metadata.dataVersion = SharedConstants.getCurrentVersion().dataVersion().version();
        metadata.protocolVersion = SharedConstants.getProtocolVersion();
        metadata.versionString = SharedConstants.getCurrentVersion().name();
        metadata.writer = writerManifest();
        metadata.environment = environmentManifest();

        // Read only when Bobby is loaded. Any Throwable, Errors included, leaves bobbyWorldName as
        // it was.
        if (FlashReplay.isBobbyLoaded) {
            try {
                String bobbyWorldName = FakeChunkManagerAccessor.flashReplay$currentWorldOrServerName(Minecraft.getInstance().getConnection());
                metadata.bobbyWorldName = bobbyWorldName;
            } catch (Throwable ignored) {
            }
        }
        if (FlashReplay.supportsDistantHorizons) {
            // Merges into the existing map, so distantHorizonPaths must already be non-null; a
            // dimension key that is already present is overwritten.
            metadata.distantHorizonPaths.putAll(DistantHorizonsSupport.getDimensionPaths());
        }
        metadata.namespacesForRegistries = RegistryMetaHelper.calculateNamespacesForRegistries();

        metadata.worldName = resolveWorldName();
        // A server companion session names the world where the client knows none.
        if (metadata.worldName == null && ServerCompanionSessionState.hasActiveSession()) {
            metadata.worldName = ServerCompanionSessionState.worldName();
        }
    }

    /**
     * Prefers the multiplayer server entry's name, then the singleplayer level name, and otherwise
     * returns null. A name equal, ignoring case, to the localized default for an unnamed server or
     * new world counts as no name, which lets the companion fallback apply. A server still named
     * with the default label therefore yields null.
     */
    private static String resolveWorldName() {
        final ServerData serverData = Minecraft.getInstance().getCurrentServer();
        if (serverData != null) {
            String worldName = serverData.name;
            if (worldName.equalsIgnoreCase(I18n.get("selectServer.defaultName"))) return null;
            return worldName;
        }
        final IntegratedServer integratedServer = Minecraft.getInstance().getSingleplayerServer();
        if (integratedServer != null) {
            String worldName = integratedServer.worldData.getLevelName();
            if (worldName.equalsIgnoreCase(I18n.get("selectWorld.newWorld"))) return null;
            return worldName;
        }
        return null;
    }

    private static JsonObject environmentManifest() {
        JsonObject environment = new JsonObject();
        // schemaVersion marks the layout of this object, apart from the top-level metadata fields.
        environment.addProperty("schemaVersion", 1);
        environment.addProperty("minecraftVersion", SharedConstants.getCurrentVersion().name());
        environment.addProperty("dataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        environment.addProperty("loader", "neoforge");

        try {
            // Each array is built in full before it is added, so a throw midway omits the whole
            // key instead of writing a partial list.
            JsonArray mods = new JsonArray();
            for (IModInfo modInfo : ModList.get().getMods()) {
                JsonObject mod = new JsonObject();
                mod.addProperty("id", modInfo.getModId());
                mod.addProperty("version", modInfo.getVersion().toString());
                mods.add(mod);
            }
            environment.add("mods", mods);
        } catch (Throwable ignored) {
        }

        try {
            JsonArray resourcePacks = new JsonArray();
            for (String packId : Minecraft.getInstance().getResourcePackRepository().getSelectedIds()) {
                resourcePacks.add(packId);
            }
            environment.add("resourcePacks", resourcePacks);
        } catch (Throwable ignored) {
        }

        return environment;
    }

    /**
     * Fixed identity fields come first. modVersion is added only when the flashreplay container is
     * found, and if ModList throws the key is simply absent.
     */
    private static JsonObject writerManifest() {
        JsonObject writer = new JsonObject();
        writer.addProperty("modId", "flashreplay");
        writer.addProperty("modName", "Flash Replay");
        writer.addProperty("minecraftVersion", SharedConstants.getCurrentVersion().name());
        writer.addProperty("loader", "neoforge");
        try {
            ModList.get()
                    .getModContainerById("flashreplay")
                    .ifPresent(container -> writer.addProperty("modVersion", container.getModInfo().getVersion().toString()));
        } catch (Throwable ignored) {
        }
        return writer;
    }
}
