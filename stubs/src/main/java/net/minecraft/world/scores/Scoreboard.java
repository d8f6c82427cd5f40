// Stand-in for Minecraft's Scoreboard (host; not rebuilt): only the members FlashReplay calls and its mixin targets.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * teamsByPlayer and displayObjectives are never filled here, so getPlayersTeam and
 * getDisplayObjective always return null, unlike Minecraft, where adding players to teams and
 * setting display slots fills them.
 */
public class Scoreboard {
    private final Object2ObjectMap<String, Objective> objectivesByName = new Object2ObjectOpenHashMap<>();
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName,
                                  ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, NumberFormat numberFormat) {
        if (objectivesByName.containsKey(name)) {
            throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        }
        Objective objective = new Objective(this, name, criteria, displayName, renderType, displayAutoUpdate, numberFormat);
        objectivesByName.put(name, objective);
        return objective;
    }

    public void removeObjective(Objective objective) {
        objectivesByName.remove(objective.getName());
        displayObjectives.values().removeIf(displayed -> displayed == objective);
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayObjectives.get(slot);
    }

    public PlayerTeam getPlayersTeam(String playerName) {
        return teamsByPlayer.get(playerName);
    }
}
