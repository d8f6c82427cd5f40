// Stand-in for Minecraft's PlayerTeam (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Prefix, suffix and colour stay at their defaults here because this stub has no setters.
 */
public class PlayerTeam extends Team {
    private final String name;
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();
    private ChatFormatting color = ChatFormatting.RESET;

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

    public ChatFormatting getColor() {
        return color;
    }
}
