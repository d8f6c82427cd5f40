// Stand-in for Minecraft's GameType (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    public static final GameType DEFAULT_MODE = SURVIVAL;

    public int getId() {
        return ordinal();
    }

    public static GameType byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : DEFAULT_MODE;
    }

    public boolean isSurvival() {
        return this == SURVIVAL || this == ADVENTURE;
    }

}
