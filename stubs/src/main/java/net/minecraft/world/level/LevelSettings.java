// Stand-in for Minecraft's LevelSettings (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.gamerules.GameRules;

public record LevelSettings(
        String levelName,
        GameType gameType,
        boolean hardcore,
        Difficulty difficulty,
        boolean allowCommands,
        GameRules gameRules,
        WorldDataConfiguration dataConfiguration
) {
}
