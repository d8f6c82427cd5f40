/*
 * Builds the HUD layer rows that replay visuals offers for toggling, and records non-vanilla GUI
 * layers as they are seen. A fixed, ordered table of six vanilla layers plus a wider set of known
 * vanilla event layer ids decides what counts as vanilla. observeGuiLayer adds every other id to a
 * shared sorted set. rows combines the vanilla table, the observed ids and two entity overlay
 * entries, and reads each row's visibility from the given ReplayVisuals. Observed ids stay for the
 * life of the class unless resetForTests clears them.
 */
package com.mivefen.flashreplay.visuals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import net.minecraft.resources.Identifier;

public final class InterfaceLayerRegistry {
    /**
     * The map keeps insertion order, so the order of the put calls below sets the order of the
     * vanilla rows.
     */
    private static final Map<String, VanillaLayer> VANILLA_LAYERS = createVanillaLayers();
    /**
     * These ids only keep vanilla layers out of the observed set and produce no rows;
     * "minecraft:chat" and "minecraft:hotbar" also appear in the vanilla table.
     */
    private static final Set<String> KNOWN_VANILLA_EVENT_LAYERS = Set.of("minecraft:camera_overlays", "minecraft:crosshair", "minecraft:hotbar", "minecraft:jump_meter", "minecraft:experience_bar", "minecraft:player_health", "minecraft:armor_level", "minecraft:food_level", "minecraft:vehicle_health", "minecraft:air_level", "minecraft:selected_item_name", "minecraft:spectator_tooltip", "minecraft:experience_level", "minecraft:effects", "minecraft:boss_overlay", "minecraft:sleep_overlay", "minecraft:demo_overlay", "minecraft:debug_overlay", "minecraft:scoreboard_sidebar", "minecraft:overlay_message", "minecraft:title", "minecraft:chat", "minecraft:tab_list", "minecraft:subtitle_overlay", "minecraft:saving_indicator");
    /**
     * The skip-list set keeps ids sorted and free of duplicates, and its iterator does not throw
     * ConcurrentModificationException if layers are observed while rows is iterating.
     */
    private static final Set<String> OBSERVED_GUI_LAYERS = new ConcurrentSkipListSet<>();

    private InterfaceLayerRegistry() {}

    /**
     * The key is the Identifier's string form, so observing the same layer repeatedly leaves a
     * single entry.
     */
    public static void observeGuiLayer(Identifier layerId) {
        Objects.requireNonNull(layerId, "layerId");
        String id = layerId.toString();
        // Vanilla ids are dropped here so they never show up a second time as mod rows.
        if (isVanillaLayer(id)) return;
        OBSERVED_GUI_LAYERS.add(id);
    }

    /**
     * Exact string match against either the vanilla table or the event id set.
     */
    public static boolean isVanillaLayer(String layerId) {
        Objects.requireNonNull(layerId, "layerId");
        return VANILLA_LAYERS.containsKey(layerId) || KNOWN_VANILLA_EVENT_LAYERS.contains(layerId);
    }

    public static List<LayerRow> rows(ReplayVisuals visuals) {
        Objects.requireNonNull(visuals, "visuals");
        // The two extra slots hold the fixed entity overlay rows added at the end.
        List<LayerRow> rows = new ArrayList<>(VANILLA_LAYERS.size() + OBSERVED_GUI_LAYERS.size() + 2);
        for (VanillaLayer layer : VANILLA_LAYERS.values()) {
            rows.add(new LayerRow(layer.id(), layer.label(), LayerGroup.VANILLA_HUD, "minecraft", true, true, vanillaLayerVisible(visuals, layer.id())));
        }
        for (String id : OBSERVED_GUI_LAYERS) {
            String namespace = namespace(id);
            // Observed rows are labelled from their id, e.g. "journeymap:mini_map" becomes
            // "JourneyMap: Mini Map", and use the namespace as the source mod id.
            rows.add(new LayerRow(id, labelFor(id), LayerGroup.MOD_HUD, namespace, false, true, visuals.isCustomInterfaceLayerVisible(id)));
        }
        rows.add(new LayerRow("flashreplay:entity_nametags", "Entity Name Tags", LayerGroup.ENTITY_OVERLAY, "minecraft", false, true, visuals.renderNametags));
        rows.add(new LayerRow("flashreplay:below_name_values", "Below-name Values", LayerGroup.ENTITY_OVERLAY, "minecraft", false, true, visuals.renderBelowName));
        // Returns an unmodifiable snapshot, so layers observed later show up only on the next
        // call.
        return List.copyOf(rows);
    }

    static void resetForTests() {
        OBSERVED_GUI_LAYERS.clear();
    }

    private static Map<String, VanillaLayer> createVanillaLayers() {
        LinkedHashMap<String, VanillaLayer> layers = new LinkedHashMap<>();
        put(layers, "minecraft:chat", "Chat");
        put(layers, "minecraft:boss_bar", "Boss Bar");
        put(layers, "minecraft:title_text", "Title Text");
        put(layers, "minecraft:scoreboard", "Scoreboard");
        put(layers, "minecraft:action_bar", "Action Bar");
        put(layers, "minecraft:hotbar", "Hotbar");
        return Collections.unmodifiableMap(layers);
    }

    private static void put(Map<String, VanillaLayer> layers, String id, String label) {
        layers.put(id, new VanillaLayer(id, label));
    }

    /**
     * rows only passes ids from the vanilla table, each of which matches a case; any other id
     * counts as visible.
     */
    private static boolean vanillaLayerVisible(ReplayVisuals visuals, String id) {
        return switch (id) {
            case "minecraft:chat" -> visuals.showChat;
            case "minecraft:boss_bar" -> visuals.showBossBar;
            case "minecraft:title_text" -> visuals.showTitleText;
            case "minecraft:scoreboard" -> visuals.showScoreboard;
            case "minecraft:action_bar" -> visuals.showActionBar;
            case "minecraft:hotbar" -> visuals.showHotbar;
            default -> true;
        };
    }

    private static String labelFor(String id) {
        return labelNamespace(namespace(id)) + ": " + title(path(id));
    }

    /**
     * An id without a colon serves as both namespace and path, so "foo" is labelled "Foo: Foo".
     */
    private static String namespace(String id) {
        int split = id.indexOf(':');
        return split < 0 ? id : id.substring(0, split);
    }

    private static String path(String id) {
        int split = id.indexOf(':');
        return split < 0 ? id : id.substring(split + 1);
    }

    private static String labelNamespace(String namespace) {
        return switch (namespace) {
            case "journeymap" -> "JourneyMap";
            case "xaerominimap" -> "Xaero Minimap";
            default -> title(namespace);
        };
    }

    /**
     * Treats hyphens like underscores, drops empty words and upper-cases only the first letter of
     * each word, so "xp_bar-left" becomes "Xp Bar Left". Input made only of separators, such as
     * "__", comes back unchanged.
     */
    private static String title(String value) {
        String[] words = value.replace('-', '_').split("_");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) continue;
            if (!builder.isEmpty()) builder.append(' ');
            builder.append(word.substring(0, 1).toUpperCase(Locale.ROOT));
            if (word.length() > 1) builder.append(word.substring(1));
        }
        return builder.isEmpty() ? value : builder.toString();
    }

    public enum LayerGroup {
        VANILLA_HUD,
        MOD_HUD,
        ENTITY_OVERLAY
    }

    /**
     * Rows built by rows always have observed set to true; vanilla is true only for the six table
     * layers.
     */
    public record LayerRow(String id, String label, LayerGroup group, String sourceModId, boolean vanilla, boolean observed, boolean visible) {}

    private record VanillaLayer(String id, String label) {}
}
