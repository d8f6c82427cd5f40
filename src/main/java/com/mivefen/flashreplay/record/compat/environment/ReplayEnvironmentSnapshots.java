/*
 * Produces the two snapshots the preflight compares: one from a recording's stored metadata and
 * one from the running game, mod loader and registries. The recorded path skips malformed JSON
 * pieces. The runtime path guards each section separately, so a failure in one leaves only that
 * section empty or zero.
 */
package com.mivefen.flashreplay.record.compat.environment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivefen.flashreplay.RegistryMetaHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Builds {@link ReplayEnvironmentSnapshot} from metadata JSON or the live game.
 */
public final class ReplayEnvironmentSnapshots {
    private ReplayEnvironmentSnapshots() {
    }

    public static ReplayEnvironmentSnapshot fromRecordedMetadata(
            JsonObject environment,
            Map<String, ? extends Set<String>> namespacesForRegistries,
            int dataVersion,
            int protocolVersion
    ) {
        Map<String, String> mods = new LinkedHashMap<>();
        // Expects mods as an array of objects with an id and an optional version; elements that
        // are not objects or lack a primitive id are skipped.
        if (environment != null && environment.get("mods") instanceof JsonArray modsArray) {
            for (JsonElement element : modsArray) {
                if (!(element instanceof JsonObject mod)) {
                    continue;
                }
                if (mod.has("id") && mod.get("id").isJsonPrimitive()) {
                    // A missing or non-primitive version is stored as an empty string, which the
                    // report compares like any other version.
                    String version = mod.has("version") && mod.get("version").isJsonPrimitive()
                            ? mod.get("version").getAsString()
                            : "";
                    // A repeated id overwrites the earlier version while keeping its original
                    // position.
                    mods.put(mod.get("id").getAsString(), version);
                }
            }
        }

        List<String> resourcePacks = new ArrayList<>();
        if (environment != null && environment.get("resourcePacks") instanceof JsonArray packsArray) {
            for (JsonElement element : packsArray) {
                if (element != null && element.isJsonPrimitive()) {
                    resourcePacks.add(element.getAsString());
                }
            }
        }

        // Namespaces from all registries are merged into one set, so which registry a namespace
        // came from is not kept; a null map or null set is skipped.
        Set<String> namespaces = new LinkedHashSet<>();
        if (namespacesForRegistries != null) {
            for (Set<String> registryNamespaces : namespacesForRegistries.values()) {
                if (registryNamespaces != null) {
                    namespaces.addAll(registryNamespaces);
                }
            }
        }

        return new ReplayEnvironmentSnapshot(mods, resourcePacks, namespaces, dataVersion, protocolVersion);
    }

    public static ReplayEnvironmentSnapshot fromCurrentRuntime() {
        Map<String, String> mods = new LinkedHashMap<>();
        // Any Throwable here is swallowed, leaving whatever mods were gathered before the failure,
        // possibly none.
        try {
            for (IModInfo modInfo : ModList.get().getMods()) {
                mods.put(modInfo.getModId(), modInfo.getVersion().toString());
            }
        } catch (Throwable ignored) {
        }

        List<String> resourcePacks = new ArrayList<>();
        try {
            resourcePacks.addAll(Minecraft.getInstance().getResourcePackRepository().getSelectedIds());
        } catch (Throwable ignored) {
        }

        Set<String> namespaces = new LinkedHashSet<>();
        try {
            for (Set<String> registryNamespaces : RegistryMetaHelper.calculateNamespacesForRegistries().values()) {
                namespaces.addAll(registryNamespaces);
            }
        } catch (Throwable ignored) {
        }

        // If reading fails, a value stays 0, and compare then reports a version change against the
        // recorded value unless that is also 0.
        int dataVersion = 0;
        int protocolVersion = 0;
        try {
            dataVersion = SharedConstants.getCurrentVersion().dataVersion().version();
            protocolVersion = SharedConstants.getProtocolVersion();
        } catch (Throwable ignored) {
        }

        return new ReplayEnvironmentSnapshot(mods, resourcePacks, namespaces, dataVersion, protocolVersion);
    }
}
