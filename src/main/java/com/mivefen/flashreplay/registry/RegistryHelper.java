/*
 * Compares two registry access snapshots one listed registry at a time, and says they match only
 * if every registry is present in both or absent from both, with the same keys and matching
 * values. equals stops at the first registry that differs. sameRegistryEntries checks presence,
 * size and key set, then walks the keys in identifier order. It passes each pair of values to
 * encodedValuesMatch, which accepts equal objects at once and otherwise compares their JSON
 * encodings.
 */
package com.mivefen.flashreplay.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public final class RegistryHelper {
    private RegistryHelper() {
    }

    public static boolean equals(RegistryAccess one, RegistryAccess two, List<RegistryDataLoader.RegistryData<?>> registries) {
        for (RegistryDataLoader.RegistryData<?> registryData : registries) {
            if (!sameRegistryEntries(one, two, registryData)) {
                return false;
            }
        }
        return true;
    }

    private static <T> boolean sameRegistryEntries(
            RegistryAccess one,
            RegistryAccess two,
            RegistryDataLoader.RegistryData<T> registryData
    ) {
        Optional<? extends Registry<T>> maybeOne = one.lookup(registryData.key());
        Optional<? extends Registry<T>> maybeTwo = two.lookup(registryData.key());
        // If either lookup is empty, the result is true only when both are empty: a registry
        // missing from both sides counts as matching, and one missing from a single side counts as
        // a difference.
        if (maybeOne.isEmpty() || maybeTwo.isEmpty()) {
            return maybeOne.isEmpty() == maybeTwo.isEmpty();
        }

        Registry<T> registryOne = maybeOne.get();
        Registry<T> registryTwo = maybeTwo.get();
        // The size check is a quick exit before the full key set comparison.
        if (registryOne.size() != registryTwo.size() || !registryOne.registryKeySet().equals(registryTwo.registryKeySet())) {
            return false;
        }

        // Each side gets its own ops built over its own access, so references inside a value are
        // encoded against the access that owns it.
        RegistryOps<?> opsOne = RegistryOps.create(JsonOps.INSTANCE, one);
        RegistryOps<?> opsTwo = RegistryOps.create(JsonOps.INSTANCE, two);
        // Sorting gives a fixed visiting order, so the first mismatch found is the same on every
        // run; getValueOrThrow is reached only for keys both registries were just shown to share.
        for (ResourceKey<T> key : sortedKeys(registryOne)) {
            T valueOne = registryOne.getValueOrThrow(key);
            T valueTwo = registryTwo.getValueOrThrow(key);
            if (!encodedValuesMatch(valueOne, valueTwo, opsOne, opsTwo, registryData.elementCodec())) {
                return false;
            }
        }
        return true;
    }

    private static <T> List<ResourceKey<T>> sortedKeys(Registry<T> registry) {
        List<ResourceKey<T>> keys = new ArrayList<>(registry.registryKeySet());
        keys.sort((left, right) -> left.identifier().compareTo(right.identifier()));
        return keys;
    }

    static <T> boolean encodedValuesMatch(
            T valueOne,
            T valueTwo,
            RegistryOps<?> opsOne,
            RegistryOps<?> opsTwo,
            Codec<T> codec
    ) {
        if (valueOne.equals(valueTwo)) {
            return true;
        }
        Optional<?> encodedOne = encode(codec, opsOne, valueOne);
        // A failed encode counts as a mismatch even when both sides fail, so two values the codec
        // cannot encode never match unless they are equal.
        if (encodedOne.isEmpty()) {
            return false;
        }
        Optional<?> encodedTwo = encode(codec, opsTwo, valueTwo);
        if (encodedTwo.isEmpty()) {
            return false;
        }
        return encodedOne.get().equals(encodedTwo.get());
    }

    private static <T> Optional<?> encode(Codec<T> codec, RegistryOps<?> ops, T value) {
        // result() is empty when the codec reports an error, so partial encodings are dropped
        // rather than compared.
        return codec.encodeStart(ops, value).result();
    }
}
