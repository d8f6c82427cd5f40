// Stand-in for Minecraft's LevelLoadListener (host; not rebuilt): hears of world-load progress.
package net.minecraft.server.level.progress;

public interface LevelLoadListener {
    LevelLoadListener NOOP = new LevelLoadListener() {
    };
}
