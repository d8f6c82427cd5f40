// Stand-in for Minecraft's MapId (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
    public String key() {
        return "map_" + id;
    }
}
