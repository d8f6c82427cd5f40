package com.mivefen.flashreplay;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeSet;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Lists which mods add entries to which registries, so a replay can be checked against the
 * environment that opens it.
 */
public final class RegistryMetaHelper {

    private static final String VANILLA_NAMESPACE = "minecraft";

    private RegistryMetaHelper() {
    }

    /**
     * Maps each built-in registry id to the non-vanilla namespaces of its entries, sorted by name.
     * Registries that hold only vanilla entries are left out, so an unmodded game gives an empty
     * map.
     */
    public static LinkedHashMap<String, LinkedHashSet<String>> calculateNamespacesForRegistries() {
        LinkedHashMap<String, LinkedHashSet<String>> namespacesForRegistries = new LinkedHashMap<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            TreeSet<String> namespaces = new TreeSet<>();
            for (Identifier key : registry.keySet()) {
                if (!VANILLA_NAMESPACE.equals(key.getNamespace())) {
                    namespaces.add(key.getNamespace());
                }
            }
            if (!namespaces.isEmpty()) {
                namespacesForRegistries.put(registry.key().identifier().toString(), new LinkedHashSet<>(namespaces));
            }
        }
        return namespacesForRegistries;
    }
}
