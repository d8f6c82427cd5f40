// Stand-in for Minecraft's GameRules (host; not rebuilt): only the rules FlashReplay names, with their
// vanilla defaults; values are really kept per instance.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;

public class GameRules {
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", true);
    public static final GameRule<Boolean> ENTITY_DROPS = new GameRule<>("entity_drops", true);
    public static final GameRule<Integer> FIRE_SPREAD_RADIUS_AROUND_PLAYER = new GameRule<>("fire_spread_radius_around_player", 128);
    public static final GameRule<Boolean> RAIDS = new GameRule<>("raids", true);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("random_tick_speed", 3);
    public static final GameRule<Boolean> SHOW_ADVANCEMENT_MESSAGES = new GameRule<>("show_advancement_messages", true);
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", true);
    public static final GameRule<Boolean> SPAWN_PATROLS = new GameRule<>("spawn_patrols", true);
    public static final GameRule<Boolean> SPAWN_WANDERING_TRADERS = new GameRule<>("spawn_wandering_traders", true);
    public static final GameRule<Boolean> SPAWN_WARDENS = new GameRule<>("spawn_wardens", true);
    public static final GameRule<Boolean> SPREAD_VINES = new GameRule<>("spread_vines", true);

    /**
     * Stored but never read here; in the game these flags decide which rules are available.
     */
    private final FeatureFlagSet enabledFeatures;
    private final Map<GameRule<?>, Object> values = new HashMap<>();

    public GameRules(FeatureFlagSet enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }

    /**
     * Ignores the server argument, which the game's set uses to report the change.
     */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        values.put(rule, value);
    }
}
