// Stand-in for Minecraft's Team (host; not rebuilt): the base type of PlayerTeam, with no members FlashReplay calls.
package net.minecraft.world.scores;

public abstract class Team {
}
