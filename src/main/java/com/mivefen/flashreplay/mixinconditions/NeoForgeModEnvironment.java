/*
 * Answers ModEnvironment queries from NeoForge's FML loading state through one shared instance.
 * Version bounds are compared with Maven's DefaultArtifactVersion and Restriction.
 */
package com.mivefen.flashreplay.mixinconditions;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.Restriction;

final class NeoForgeModEnvironment implements ModEnvironment {

    static final NeoForgeModEnvironment INSTANCE = new NeoForgeModEnvironment();

    private NeoForgeModEnvironment() {}

    @Override
    public boolean isDevelopmentEnvironment() {
        return !FMLLoader.getCurrent().isProduction();
    }

    @Override
    public String modVersion(String modId) {
        IModFileInfo modFile = LoadingModList.get().getModFileById(modId);
        // An unknown id, or a mod file that declares no mods, reports the mod as absent.
        if (modFile == null || modFile.getMods().isEmpty()) {
            return null;
        }
        // The requested mod's declared version, so each mod in one file reports its own version.
        for (IModInfo mod : modFile.getMods()) {
            // One file can declare several mods, so only the entry with a matching id counts; if
            // none matches, the result is still null.
            if (modId.equals(mod.getModId())) {
                return mod.getVersion().toString();
            }
        }
        return null;
    }

    @Override
    public boolean isVersionWithin(
            String actualVersion,
            String minVersion,
            String maxVersion,
            boolean minInclusive,
            boolean maxInclusive
    ) {
        DefaultArtifactVersion actual = new DefaultArtifactVersion(actualVersion);
        DefaultArtifactVersion min = minVersion == null ? null : new DefaultArtifactVersion(minVersion);
        DefaultArtifactVersion max = maxVersion == null ? null : new DefaultArtifactVersion(maxVersion);
        // Inverted bounds throw instead of returning false, so min 2.0 with max 1.0 fails loudly.
        if (min != null && max != null && ((ArtifactVersion) min).compareTo(max) > 0) {
            throw new IllegalArgumentException(
                    "minVersion (" + minVersion + ") is greater than maxVersion (" + maxVersion + ")"
            );
        }
        // A null bound leaves that side open: actual 1.5 with inclusive min 1.0 and no max is
        // within range.
        return new Restriction(min, minInclusive, max, maxInclusive).containsVersion(actual);
    }

    @Override
    public String loaderName() {
        return "NeoForge";
    }
}
