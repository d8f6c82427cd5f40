// Stand-in for NeoForge SPI's IModFileInfo (host; not rebuilt): one mod file and the mods it declares.
package net.neoforged.neoforgespi.language;

import java.util.List;

public interface IModFileInfo {
    List<IModInfo> getMods();

    String versionString();
}
