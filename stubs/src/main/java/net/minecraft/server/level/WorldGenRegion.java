// Stand-in for Minecraft's WorldGenRegion (host; not rebuilt): the area of a level a generation step works on.
package net.minecraft.server.level;

public class WorldGenRegion {
    private final ServerLevel level;

    public WorldGenRegion(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }
}
