// Stand-in for Minecraft's SharedConstants (host; not rebuilt): the version the stand-in host reports.
package net.minecraft;

public class SharedConstants {
    public static final int TICKS_PER_SECOND = 20;
    private static final WorldVersion CURRENT_VERSION = new WorldVersion.Simple("1.21.11", new WorldVersion.DataVersion(4671, "main"), 774);

    public static WorldVersion getCurrentVersion() {
        return CURRENT_VERSION;
    }

    public static int getProtocolVersion() {
        return CURRENT_VERSION.protocolVersion();
    }
}
