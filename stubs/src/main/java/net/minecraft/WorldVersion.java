// Stand-in for Minecraft's WorldVersion (host; not rebuilt): the game version's name and data version.
package net.minecraft;

public interface WorldVersion {
    String name();

    DataVersion dataVersion();

    int protocolVersion();

    record DataVersion(int version, String series) {
    }

    record Simple(String name, DataVersion dataVersion, int protocolVersion) implements WorldVersion {
    }
}
