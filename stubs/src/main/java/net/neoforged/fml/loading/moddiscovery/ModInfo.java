// Stand-in for FML's ModInfo (host; not rebuilt): a mod id and version as the launcher declares them, in a file of its own.
package net.neoforged.fml.loading.moddiscovery;

import java.util.List;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class ModInfo implements IModInfo {
    private final String modId;
    private final String displayName;
    private final ArtifactVersion version;
    private final IModFileInfo owningFile;

    public ModInfo(String modId, String displayName, String version) {
        this.modId = modId;
        this.displayName = displayName;
        this.version = new DefaultArtifactVersion(version);
        ModInfo self = this;
        // Each mod gets a file of its own that lists only that mod; in FML the owning file comes
        // from the mod jar and can declare several mods.
        this.owningFile = new IModFileInfo() {
            @Override
            public List<IModInfo> getMods() {
                return List.of(self);
            }

            @Override
            public String versionString() {
                return version;
            }
        };
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArtifactVersion getVersion() {
        return version;
    }

    @Override
    public IModFileInfo getOwningFile() {
        return owningFile;
    }

    @Override
    public String toString() {
        return modId + "@" + version;
    }
}
