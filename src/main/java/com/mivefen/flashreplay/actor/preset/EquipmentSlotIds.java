package com.mivefen.flashreplay.actor.preset;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Canonical ids for the equipment slots used by the preset system.
 *
 * <ul>
 *   <li>{@link #HUMANOID_SLOTS} — the vanilla humanoid slots: {head, chest, legs, feet, mainhand,
 *       offhand}.</li>
 *   <li>{@link #BODY} / {@link #SADDLE} — further vanilla worn slots.</li>
 *   <li>Curios — {@code curio:<runtimeSlotName>:<index>}, one id per concrete slot.</li>
 * </ul>
 */
public final class EquipmentSlotIds {

    public static final String MAINHAND = "mainhand";
    public static final String OFFHAND = "offhand";
    public static final String HEAD = "head";
    public static final String CHEST = "chest";
    public static final String LEGS = "legs";
    public static final String FEET = "feet";
    /**
     * BODY and SADDLE have no inventory index in HumanoidEquipmentAdapter. There, get returns
     * empty for them and set ignores them.
     */
    public static final String BODY = "body";
    public static final String SADDLE = "saddle";

    public static final String CURIO_PREFIX = "curio:";

    /** The six vanilla humanoid slots, in a stable order. */
    public static final List<String> HUMANOID_SLOTS = List.of(
            HEAD, CHEST, LEGS, FEET, MAINHAND, OFFHAND);

    /** Every vanilla (non-Curios) slot id. */
    public static final Set<String> KNOWN_VANILLA_SLOTS = Set.of(
            MAINHAND, OFFHAND, HEAD, CHEST, LEGS, FEET, BODY, SADDLE);

    private EquipmentSlotIds() {
    }

    /** Normalises a slot id to its trimmed lowercase form. */
    public static String normalize(String slotId) {
        return slotId == null ? "" : slotId.trim().toLowerCase(Locale.ROOT);
    }

    /** @return true when the (normalised) id is a Curios slot id. */
    public static boolean isCurioSlot(String slotId) {
        return normalize(slotId).startsWith(CURIO_PREFIX);
    }

    /** Builds a canonical Curios slot id for a runtime slot name and one of its indexes. */
    public static String curioSlot(String runtimeSlotName, int index) {
        String name = runtimeSlotName == null ? "" : runtimeSlotName.trim();
        // A negative index is clamped to 0, and the name is trimmed but keeps its case. For
        // example, curioSlot(" ring ", -2) gives "curio:ring:0".
        return CURIO_PREFIX + name + ":" + Math.max(0, index);
    }

    /**
     * Parses a Curios slot id into its runtime slot name + index, or {@code null} when the id is
     * not a well-formed Curios id.
     */
    public static CurioRef parseCurioSlot(String slotId) {
        String normalized = normalize(slotId);
        if (!normalized.startsWith(CURIO_PREFIX)) {
            return null;
        }
        // The prefix test is case-insensitive, but the name is cut from the trimmed id, so it
        // keeps the caller's case.
        String body = slotId.trim().substring(CURIO_PREFIX.length());
        // The split happens at the last colon, so names containing colons survive: "curio:a:b:3"
        // parses as ("a:b", 3). "curio::0" and "curio:ring:" have no name or no index and return
        // null.
        int lastColon = body.lastIndexOf(':');
        if (lastColon <= 0 || lastColon == body.length() - 1) {
            return null;
        }
        String name = body.substring(0, lastColon);
        try {
            int index = Integer.parseInt(body.substring(lastColon + 1));
            // Negative indexes are rejected here, so callers only need to check the upper bound.
            return index < 0 ? null : new CurioRef(name, index);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Immutable reference to a single Curios worn slot. */
    public record CurioRef(String runtimeSlotName, int index) {
    }
}
