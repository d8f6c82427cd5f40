// Stand-in for Minecraft's PlayerTeam (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public class PlayerTeam {
    private final String name;
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Component getPlayerPrefix() {
        return playerPrefix;
    }

    public Component getPlayerSuffix() {
        return playerSuffix;
    }
}
